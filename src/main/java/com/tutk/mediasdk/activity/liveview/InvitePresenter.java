/*
 * Runs an outgoing invite: checkAccountID validates the ID, fetches the target's UID from the
 * server, and inviteOtherAccount sends a push event and starts a ThreadAutoConnect toward that
 * UID. The invite then ends on the first of four events: an answer command from that UID, a
 * session error -22 or -23 for it, the thread's timeout, or unbind. The first three tell the
 * weakly held listener onStop and, unless the invitee accepted, post a history record; unbind
 * instead posts the record, sends an end command and disconnects. A non-null mAutoConnect marks
 * the invite as still pending, and every ending path clears it.
 */
package com.tutk.mediasdk.activity.liveview;

import android.os.SystemClock;
import android.util.ArrayMap;

import androidx.fragment.app.Fragment;

import com.tutk.IOTC.St_SInfo;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.custom.thread.ThreadAutoConnect;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.obj.GetUIDBean;
import com.tutk.mediasdk.push.DevicePushUtils;
import com.tutk.p2p.TUTKP2P;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InvitePresenter extends BasePresenter<Contract.IInviteFragmentView> implements Contract.IInviteFragmentPresenter {
    /**
     * Weak so this presenter does not keep the listener alive; every use checks both the reference
     * and its referent for null.
     */
    private WeakReference<OnInviteListener> mListenerWeakReference;
    private String mInviteAccountID;
    /**
     * UID of the current invitee; the command and session callbacks compare against it
     * case-insensitively so events from other devices are ignored.
     */
    private String mInviteUID;
    /**
     * Non-null only while an invite is pending, so unbind's cleanup runs only for an invite that
     * never ended another way.
     */
    private ThreadAutoConnect mAutoConnect;

    @Override
    public void initData() {

    }

    @Override
    public void checkAccountID(final String accountID, final String imageUrl) {
        // Accepts only exactly six characters that differ from the own ID; e.g. "12345", or one's
        // own ID, shows the error toast and nothing is sent.
        if (accountID.length() != 6 || accountID.equals(App.sSelfAccountID)) {
            getView().showToast(R.string.tips_contacts_id_error);
        } else {
            // An ID already in the connection list is refused as already in a call, without any
            // server request.
            for (ConnectInfo connectInfo : App.sConnectList) {
                if (connectInfo.mAccountID.equals(accountID)) {
                    getView().showToast(R.string.text_user_calling);
                    return;
                }
            }

            // The UID lookup runs on the IO scheduler and its callbacks are observed on the main
            // thread, so they touch the view directly.
            ServiceManager.getInstance()
                    .getUID(accountID, App.sSelfEmail, App.sToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AbstractCustomSubscribe<GetUIDBean>() {
                        @Override
                        public void onSuccess(GetUIDBean data) {
                            getView().dismissLoading();

                            inviteOtherAccount(accountID, data.getMsg().getUID(), null);
                        }

                        @Override
                        public void onResultError(ResultException exception) {
                            // A missing account gets its own message; any other error code shows
                            // the server's message text.
                            if (exception.code == ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST) {
                                getView().showToast(R.string.tips_user_not_found);
                            } else {
                                getView().showToast(exception.jsonMessage);
                            }

                            // Reports the attempt to the listener as ended without acceptance.
                            if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
                                mListenerWeakReference.get().onStop(false);
                            }
                        }

                        @Override
                        public void onServerError(Throwable e) {
                            getView().showNetWorkError();

                            if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
                                mListenerWeakReference.get().onStop(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void inviteOtherAccount(String accountID, String deviceUID, String imageUrl) {
        // onStart fires first, with the invitee's account ID, before any state is set.
        if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
            mListenerWeakReference.get().onStart(accountID);
        }

        mInviteUID = deviceUID;
        mInviteAccountID = accountID;

        // Snapshot of every current connection's device UID and account ID, handed to the connect
        // thread.
        ArrayList<CustomCommand.StructAccountInfo> list = new ArrayList<>();
        for (ConnectInfo connectInfo : App.sConnectList) {
            CustomCommand.StructAccountInfo info = new CustomCommand.StructAccountInfo();
            info.UID = connectInfo.mDeviceUID;
            info.ID = connectInfo.mAccountID;
            list.add(info);
        }

        // A push event of the DOUBLE_CALL kind goes to the invitee's UID before the connection
        // attempt starts.
        DevicePushUtils.event(mInviteUID, App.sSelfAccountID, DevicePushUtils.DOUBLE_CALL);

        // 開啟連線監聽
        mAutoConnect = new ThreadAutoConnect(mInviteUID, App.sSelfAccountID, App.sSelfUID, true, list);
        mAutoConnect.start();
        // The listener is attached after start(); only the timeout callback is implemented.
        mAutoConnect.setThreadListener(new ThreadAutoConnect.OnThreadListener() {
            @Override
            public void timeOut() {
                ((Fragment) getView()).getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().showToast(R.string.text_history_missed);
                    }
                });

                if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
                    mListenerWeakReference.get().onStop(false);
                }

                // Dropped but not stopped here; nulling it keeps unbind from posting history and
                // sending the end command a second time.
                mAutoConnect = null;

                long currentTime = System.currentTimeMillis();
                ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
                arrayMap.put(mInviteAccountID, mInviteUID);
                // Records the unanswered invite, mapping the invitee's account ID to their UID.
                DatabaseManager.addHistoryToServer(currentTime, 0L, 1, 4, arrayMap);
            }
        });
    }

    @Override
    public void receiveIOCtrlDataInfo(String uid, int avChannel, int type, byte[] data) {
        super.receiveIOCtrlDataInfo(uid, avChannel, type, data);

        // 2306 from the device being invited carries the invitee's answer; data[0] == 1 means
        // accepted.
        if (type == 2306 && uid.equalsIgnoreCase(mInviteUID)) {
            if (mAutoConnect != null) {
                // Detaching the listener before stopping keeps a late timeOut from reporting the
                // same invite again.
                mAutoConnect.setThreadListener(null);
                mAutoConnect.stopThread();
                mAutoConnect = null;
            }

            if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
                // The listener learns acceptance straight from the first data byte.
                mListenerWeakReference.get().onStop(data[0] == 1);
            }

            if (data[0] != 1) {
                ((Fragment) getView()).getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().showToast(R.string.tips_user_reject);
                    }
                });

                if (uid.equalsIgnoreCase(mInviteUID)) {
                    long currentTime = System.currentTimeMillis();
                    ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
                    arrayMap.put(mInviteAccountID, mInviteUID);
                    DatabaseManager.addHistoryToServer(currentTime, 0L, 1, 4, arrayMap);
                }
            }
        }
    }

    @Override
    public void receiveSessionCheckInfo(String uid, St_SInfo sInfo, int errorCode) {
        super.receiveSessionCheckInfo(uid, sInfo, errorCode);

        // Either session error for the invitee's UID ends the invite as not accepted and records
        // it, in the same way as a timeout.
        if ((errorCode == -22 || errorCode == -23) && uid.equalsIgnoreCase(mInviteUID)) {
            if (mAutoConnect != null) {
                mAutoConnect.setThreadListener(null);
                mAutoConnect.stopThread();
                mAutoConnect = null;
            }

            if (mListenerWeakReference != null && mListenerWeakReference.get() != null) {
                mListenerWeakReference.get().onStop(false);
            }

            long currentTime = System.currentTimeMillis();
            ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
            arrayMap.put(mInviteAccountID, mInviteUID);
            DatabaseManager.addHistoryToServer(currentTime, 0L, 1, 4, arrayMap);
        }
    }

    @Override
    public void setOnInviteListener(OnInviteListener listener) {
        // Any previous reference is cleared first, so only the newest listener is notified.
        if (mListenerWeakReference != null) {
            mListenerWeakReference.clear();
            mListenerWeakReference = null;
        }
        mListenerWeakReference = new WeakReference<>(listener);
    }

    public interface OnInviteListener {
        void onStart(String inviteID);

        void onStop(boolean isAccept);

        void closeFragment();
    }

    @Override
    protected void unbind() {
        super.unbind();

        // Still pending means no answer, timeout or session error arrived, so the invite is closed
        // here.
        if (mAutoConnect != null) {
            long currentTime = System.currentTimeMillis();
            ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
            arrayMap.put(mInviteAccountID, mInviteUID);
            DatabaseManager.addHistoryToServer(currentTime, 0L, 1, 4, arrayMap);

            // Sends command 2304 carrying the own account ID, then sleeps 200 ms on the thread
            // calling unbind before disconnecting from the invitee.
            TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(mInviteUID, 0, 2304, CustomCommand.SMsgAVIoctrlCallEnd.parseContent(App.sSelfAccountID));
            SystemClock.sleep(200L);
            TUTKP2P.TK_getInstance().TK_client_disConnect(mInviteUID);

            // Listener detached before stopping so no timeout is reported after teardown.
            mAutoConnect.setThreadListener(null);
            mAutoConnect.stopThread();
            mAutoConnect = null;
        }

        if (mListenerWeakReference != null) {
            mListenerWeakReference.clear();
            mListenerWeakReference = null;
        }
    }
}
