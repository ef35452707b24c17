/*
 * Runs the ringing screen for both sides of a call, taking its role from the launch extras read in
 * initData. As caller it sends a push event, runs ThreadAutoConnect to the callee's UID, and waits
 * for a call response IO control from that UID. As callee it keeps the session ID of the incoming
 * connection and answers or rejects over it. Each ending path here except an accepted answer
 * writes a history entry through DatabaseManager.addHistoryToServer and then finishes the
 * activity. That entry uses callType 1 for double calls and 0 for single calls.
 */
package com.tutk.mediasdk.activity.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.tutk.IOTC.St_SInfo;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.liveview.DoubleLiveViewActivity;
import com.tutk.mediasdk.activity.liveview.SingleLiveViewActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.custom.thread.ThreadAutoConnect;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.push.DevicePushUtils;
import com.tutk.p2p.TUTKP2P;

import java.util.ArrayList;

public class WaitCallPresenter extends BasePresenter<Contract.IWaitCallActivityView> implements Contract.IWaitCallActivityPresenter {

    private String mAccountID;
    private String mCallUID;

    /**
     * Taken from the extras and handed unchanged to the live view in answer().
     */
    private ArrayList<CustomCommand.StructAccountInfo> mOtherUIDList;

    /**
     * Non-null only on the caller side, from initData until callOff or unbind stops it.
     */
    private ThreadAutoConnect mThreadAutoConnect;

    private boolean mIsDoubleCall;

    private boolean mIsCallTo;

    /**
     * Stays -1 when the extras carry no "sid"; it is only set for incoming calls.
     */
    private int mCallBySID = -1;

    @Override
    public void answer() {

        //called, answer
        TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(mCallBySID, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(1, App.sSelfAccountID));

        // In answer() the choice follows mIsDoubleCall. By contrast, the caller-side accept path
        // in receiveIOCtrlDataInfo always opens DoubleLiveViewActivity.
        Intent intent;
        if (mIsDoubleCall)
            intent = new Intent(getContext(), DoubleLiveViewActivity.class);
        else
            intent = new Intent(getContext(), SingleLiveViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_double_call", mIsDoubleCall);
        bundle.putParcelableArrayList("struct_account_info_list", mOtherUIDList);
        intent.putExtras(bundle);

        getContext().startActivity(intent);

        ((Activity) getContext()).finish();

    }

    @Override
    public void callOff() {

        // The listener is cleared before stopping, so timeOut cannot run after a cancel and log a
        // second history entry or finish twice.
        if (mThreadAutoConnect != null) {
            mThreadAutoConnect.setThreadListener(null);
            mThreadAutoConnect.stopThread();
            mThreadAutoConnect = null;
        }

        long startTime = System.currentTimeMillis();

        // A single-entry map of account ID to UID, which is the shape every history call in this
        // class uses.
        ArrayMap<String, String> uidList = new ArrayMap<>(1);
        uidList.put(mAccountID, mCallUID);

        int callType;
        if (mIsDoubleCall)
            callType = 1;
        else
            callType = 0;

        int requestOrAction;
        // The caller records action 4 and the callee records 2. Caller timeouts and rejections
        // also use 4, while remote ends seen by the callee use 3.
        if (mIsCallTo)
            requestOrAction = 4;
        else
            requestOrAction = 2;

        DatabaseManager.addHistoryToServer(startTime, 0, callType, requestOrAction, uidList);

        if (mIsCallTo) {

            // With no UID, the history entry is still written but no message is sent and nothing
            // is disconnected.
            if (mCallUID == null)
                return;

            TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(mCallUID, 0, 2304, CustomCommand.SMsgAVIoctrlCallEnd.parseContent(App.sSelfAccountID));
            // Waits 200 ms between sending and disconnecting. The pause blocks whichever thread
            // called callOff.
            SystemClock.sleep(200);
            TUTKP2P.TK_getInstance().TK_client_disConnect(mCallUID);
        } else {
            // Sends 0, which the receiving code treats as not accepted, then disconnects the
            // incoming session.
            TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(mCallBySID, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(0, App.sSelfAccountID));
            SystemClock.sleep(200);
            TUTKP2P.TK_getInstance().TK_device_disConnect(mCallBySID);

            // Removes the first entry of App.sConnectList.
            App.sConnectList.remove(0);

        }

    }

    @Override
    public void cancelNotification() {

    }

    @Override
    public void initData() {

        Activity activity = (Activity) getContext();
        Bundle bundle = activity.getIntent().getExtras();

        // With no extras, no field is set and the view gets neither a name nor the answer button.
        if (bundle != null) {

            mOtherUIDList = bundle.getParcelableArrayList("struct_account_info_list");
            mAccountID = bundle.getString("account_id");
            mCallUID = bundle.getString("call_uid");
            mCallBySID = bundle.getInt("sid", -1);
            mIsCallTo = bundle.getBoolean("is_call_to");
            mIsDoubleCall = bundle.getBoolean("is_double_call");

            String nickName = null;
            // Linear search of App.sFriendList. The first friend whose ID matches supplies the
            // picture and nickname. If none matches, the raw ID such as "123456" is shown instead.
            for (FriendInfo friendInfo : App.sFriendList) {
                if (friendInfo.mAccountID.equals(mAccountID)) {
                    getView().setImage(friendInfo.mImageUrl);
                    nickName = friendInfo.mNickName;
                    break;
                }
            }

            if (nickName == null)
                nickName = mAccountID;

            getView().showNickName(nickName);

            if (mIsCallTo) {

                //send push event to the callee
                DevicePushUtils.event(mCallUID, App.sSelfAccountID, mIsDoubleCall ? DevicePushUtils.DOUBLE_CALL : DevicePushUtils.SINGLE_CALL);

                // The final constructor argument is null. The listener below receives the timeout,
                // which logs a missed call with action 4 and closes the screen.
                mThreadAutoConnect = new ThreadAutoConnect(mCallUID, App.sSelfAccountID, App.sSelfUID, mIsDoubleCall, null);
                mThreadAutoConnect.start();
                mThreadAutoConnect.setThreadListener(new ThreadAutoConnect.OnThreadListener() {

                    @Override
                    public void timeOut() {

                        long startTime = System.currentTimeMillis();

                        ArrayMap<String, String> uidList = new ArrayMap<>(1);
                        uidList.put(mAccountID, mCallUID);

                        int callType;
                        if (mIsDoubleCall)
                            callType = 1;
                        else
                            callType = 0;

                        DatabaseManager.addHistoryToServer(startTime, 0, callType, 4, uidList);

                        getView().showFinishToast(R.string.text_history_missed);

                        ((Activity) getContext()).finish();

                    }
                });

            } else {
                getView().showCallOnButton();
            }

        }

    }

    @Override
    public void receiveIOCtrlDataInfo(String uid, int channel, int type, byte[] data) {
        // The base class handling runs first, and then only type 2306 is acted on, from any UID.
        super.receiveIOCtrlDataInfo(uid, channel, type, data);

        //call response
        if (type == 2306) {

            // Whatever the answer, the activity finishes after this block.
            CustomCommand.SMsgAVIoctrlCallResp.Struct callResp = CustomCommand.SMsgAVIoctrlCallResp.parseToStruct(data);

            // On acceptance, the code starts receiving video and audio and starts speaking. It
            // sends video only for double calls. It then opens the live view for result and sets
            // RESULT_OK, so CallActivity closes as well.
            if (callResp.answer == 1) {

                TUTKP2P.TK_getInstance().TK_client_startReceiveVideo(mCallUID, 0, false);
                TUTKP2P.TK_getInstance().TK_client_startListener(mCallUID, 0);
                if (mIsDoubleCall)
                    TUTKP2P.TK_getInstance().TK_client_startSendVideo(mCallUID, 0);
                TUTKP2P.TK_getInstance().TK_client_startSpeaking(mCallUID, 0);

                Intent intent = new Intent(getContext(), DoubleLiveViewActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("is_double_call", mIsDoubleCall);
                bundle.putBoolean("is_call_to", mIsCallTo);
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivityForResult(intent, App.INTENT_REQUEST_CALL_TO);

                ((Activity) getContext()).setResult(Activity.RESULT_OK);

            } else {

                //add history
                long startTime = System.currentTimeMillis();
                ArrayMap<String, String> uidList = new ArrayMap<>(1);
                uidList.put(mAccountID, mCallUID);

                int callType;
                if (mIsDoubleCall)
                    callType = 1;
                else
                    callType = 0;

                // A refusal is logged with action 4 and no live view is opened.
                DatabaseManager.addHistoryToServer(startTime, 0, callType, 4, uidList);

            }

            ((Activity) getContext()).finish();

        }
    }

    @Override
    public void receiveSessionCheckInfo(int sID, St_SInfo info, int errCode) {
        super.receiveSessionCheckInfo(sID, info, errCode);

        //session closed by remote or remote timeout
        if (errCode == -22 || errCode == -23) {

            // Only the session this screen is ringing on counts, and any other SID is ignored. A
            // lost caller session is logged with action 3.
            if (sID == mCallBySID) {
                long startTime = System.currentTimeMillis();

                ArrayMap<String, String> uidList = new ArrayMap<>(1);
                uidList.put(mAccountID, mCallUID);

                int callType;
                if (mIsDoubleCall)
                    callType = 1;
                else
                    callType = 0;

                DatabaseManager.addHistoryToServer(startTime, 0, callType, 3, uidList);

                ((Activity) getContext()).finish();

            }
        }

    }

    @Override
    protected void unbind() {
        super.unbind();

        // The same thread teardown as in callOff, but with no history or message, so a late
        // timeout cannot call into a released view.
        if (mThreadAutoConnect != null) {
            mThreadAutoConnect.setThreadListener(null);
            mThreadAutoConnect.stopThread();
            mThreadAutoConnect = null;
        }

    }

    @Override
    public void receiveSessionCheckInfo(String uid, St_SInfo info, int errCode) {
        super.receiveSessionCheckInfo(uid, info, errCode);

        //session closed by remote or remote timeout
        if (errCode == -22 || errCode == -23) {

            // The caller side matches the callee by UID, ignoring case, and logs the loss with
            // action 4.
            if (uid.equalsIgnoreCase(mCallUID)) {
                long startTime = System.currentTimeMillis();

                ArrayMap<String, String> uidList = new ArrayMap<>(1);
                uidList.put(mAccountID, mCallUID);

                int callType;
                if (mIsDoubleCall)
                    callType = 1;
                else
                    callType = 0;

                DatabaseManager.addHistoryToServer(startTime, 0, callType, 4, uidList);

                ((Activity) getContext()).finish();

            }
        }

    }

    @Override
    public void receiveIOCtrlDataInfo(int sID, int type, byte[] data) {
        super.receiveIOCtrlDataInfo(sID, type, data);

        // Only type 2304 is handled; other types reach just the base class.
        switch (type) {

            //call end
            case 2304:

                CustomCommand.SMsgAVIoctrlCallEnd callEnd = CustomCommand.SMsgAVIoctrlCallEnd.parseToStruct(data);

                // Acts only when the end message names the account this screen is ringing for. An
                // end from any other account is ignored.
                if (callEnd.myID.equals(mAccountID)) {

                    long startTime = System.currentTimeMillis();

                    ArrayMap<String, String> uidList = new ArrayMap<>(1);
                    uidList.put(mAccountID, mCallUID);

                    int callType;
                    if (mIsDoubleCall)
                        callType = 1;
                    else
                        callType = 0;

                    DatabaseManager.addHistoryToServer(startTime, 0, callType, 3, uidList);

                    ((Activity) getContext()).finish();

                }

                break;

        }
    }

}
