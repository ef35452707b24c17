/*
 * Runs the app's P2P call signalling. initAll sets up the TUTK media and P2P frameworks, logs this
 * device in by App.sSelfUID, registers push, starts MediaSDKService and registers a
 * LiveViewReceiver; unInitAll takes these down again. Two listeners handle framework callbacks.
 * The device-side listener is keyed by SID and handles incoming call requests and hang-ups from
 * callers. The client-side listener is keyed by device UID and handles answers and hang-ups on
 * calls this app placed. Both keep the shared App.sConnectList in step, using mByClientConnect to
 * tell incoming entries (true) from outgoing ones (false).
 */
package com.tutk.mediasdk.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.tutk.IOTC.St_AvStatus;
import com.tutk.IOTC.St_SInfo;
import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.liveview.DoubleLiveViewActivity;
import com.tutk.mediasdk.activity.liveview.SingleLiveViewActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.push.DevicePushUtils;
import com.tutk.mediasdk.push.GooglePushUtils;
import com.tutk.mediasdk.push.TPNSManager;
import com.tutk.mediasdk.receiver.LiveViewReceiver;
import com.tutk.mediasdk.service.MediaSDKService;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.mediasdk.utils.StringUtils;
import com.tutk.mediasdk.utils.ThreadPoolUtils;
import com.tutk.mediasdk.utils.WindowUtils;
import com.tutk.p2p.TUTKP2P;
import com.tutk.p2p.inner.OnP2PClientListener;
import com.tutk.p2p.inner.OnP2PDeviceListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainPresenter {

    /**
     * 上下文
     */
    private WeakReference<Context> mWeakReference;

    /**
     * 呼叫通知及网络变化广播接收器
     */
    private LiveViewReceiver mLiveViewBroadcast;

    /**
     * The context is held only through a WeakReference, so the presenter does not keep it alive.
     * Every callback casts get() to Activity to reach the UI thread, and the call-request path
     * casts it to MainActivity, so the context passed here must be that activity.
     */
    public MainPresenter(Context context) {
        mWeakReference = new WeakReference<>(context);
    }

    /**
     * 展示通知栏
     *
     * @param sid               SID
     * @param accountID         ACCOUNT ID
     * @param callUID           DEVICE UID
     * @param callType          INT
     * @param tempInviteAccount ArrayList{@link CustomCommand.StructAccountInfo}
     */
    private void showNotification(Context context, int sid, String accountID, String callUID, int callType, ArrayList<CustomCommand.StructAccountInfo> tempInviteAccount) {
        // Posts a heads-up notification for an incoming call that is not taken straight away.
        // Tapping it broadcasts "action_call_click" and dismissing it broadcasts
        // "action_call_remove". Both carry the same extras that WaitCallActivity is launched with,
        // so LiveViewReceiver can pick the call up later. Any failure is caught and printed, and
        // no notification is shown.
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // The notification id is the SID, so a second request on the same SID replaces the
            // earlier notification instead of stacking a new one.
            int id = sid;
            Bundle bundle = new Bundle();
            bundle.putString("account_id", accountID);
            bundle.putString("call_uid", callUID);
            bundle.putInt("sid", sid);
            bundle.putBoolean("is_double_call", callType == 1);
            bundle.putParcelableArrayList("struct_account_info_list", tempInviteAccount);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setAction("action_call_click");
            intent.setPackage(context.getPackageName());
            // Both PendingIntents use the SID as request code, but their actions differ, so
            // Android keeps them as two separate intents. FLAG_UPDATE_CURRENT refreshes the extras
            // if the same SID and action come again.
            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent cancelIntent = new Intent();
            cancelIntent.putExtras(bundle);
            cancelIntent.setAction("action_call_remove");
            cancelIntent.setPackage(context.getPackageName());
            // setPackage on both intents limits the broadcast to this app, which matches the
            // RECEIVER_NOT_EXPORTED registration in initAll.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 创建状态栏通知Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id "default" must match the id passed to NotificationCompat.Builder
                // below. IMPORTANCE_HIGH lets the call show as a heads-up on Android O and later.
                NotificationChannel defaultChannel = new NotificationChannel("default", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                // 设置接收消息时的指示灯
                defaultChannel.enableLights(true);
                // 设置接收消息时的指示灯颜色
                defaultChannel.setLightColor(Color.RED);
                // 显示角标
                defaultChannel.setShowBadge(true);
                // 锁屏时显示
                defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(defaultChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            String userName = StringUtils.getNickNameByID(accountID);
            // The title falls back to the raw account ID when no nickname is stored for it.
            String mTitleName = userName != null ? userName : accountID;
            // For example, callType 1 gives text_call_double, and 0 or any other value gives
            // text_call_single. The same test sets "is_double_call" in the bundle.
            String mCallType = callType == 1 ? context.getString(R.string.text_call_double) : context.getString(R.string.text_call_single);

            // 点击跳转
            builder.setContentIntent(acceptPendingIntent);
            builder.setSmallIcon(R.drawable.ic_push);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(context.getString(R.string.text_user_wait_notification, mTitleName, mCallType));
            // The delete intent fires when the user clears the notification. That sends
            // "action_call_remove" so the receiver can end the pending call.
            builder.setDeleteIntent(cancelPendingIntent);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(3);
            // The notification is posted before the timed cancel is scheduled with the same id and
            // cancelIntent.
            manager.notify(id, builder.build());
            // 20秒后自动取消通知
            ThreadPoolUtils.scheduleCancelNotificationTask(cancelIntent, id, 20 * 1000);
        } catch (Exception e) {
            // 通知创建失败
            e.printStackTrace();
        }
    }

    /**
     * Brings the whole call stack up. Debug output is switched off first. Both listeners are
     * registered before TK_init and before the login is scheduled, then push, the background
     * service and the broadcast receiver follow. unInitAll reverses this.
     */
    public void initAll() {

        // 关闭TUTKMedia调试信息
        TUTKMedia.TK_getInstance().TK_setDebug(false);

        // 关闭P2P调试信息
        TUTKP2P.TK_getInstance().TK_setDebug(false);

        // 关闭通用框架调试信息
        LogUtils.setIsDebug(false);

        // P2P框架回调,所有通信回调都通过监听回调
        TUTKP2P.TK_getInstance().TK_registerDeviceListener(mOnP2PDeviceListener);
        TUTKP2P.TK_getInstance().TK_registerClientListener(mOnP2PClientListener);

        TUTKP2P.TK_getInstance().TK_init();

        // UID登录,失败或者成功,都会有一个Toast提示
        ThreadPoolUtils.schedule(new Runnable() {
            @Override
            public void run() {
                // The login is blocking, so it runs on the pool thread with no delay, and only the
                // result is posted back to the UI thread.
                final int login = TUTKP2P.TK_getInstance().TK_device_login(App.sSelfUID, "YOUR_AUTH_KEY");
                ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A negative login result shows tips_uid_login_failed; zero or any
                        // positive value shows tips_uid_login_success. For example, -1 gives the
                        // failure toast.
                        Toast.makeText(mWeakReference.get(), login < 0 ? mWeakReference.get().getString(R.string.tips_uid_login_failed) : mWeakReference.get().getString(R.string.tips_uid_login_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, 0);

        DevicePushUtils.register(App.sSelfUID);

        GooglePushUtils.startPush();

        // The LOGIN_CALL event is sent only when a previous login UUID is recorded and differs
        // from the current TPNS serial. An empty or missing last UUID skips it.
        if (!StringUtils.isNullString(App.sLastLoginUUID) && !App.sLastLoginUUID.equals(TPNSManager.getSerial())) {
            DevicePushUtils.event(App.sSelfUID, App.sSelfAccountID, DevicePushUtils.LOGIN_CALL);
        }

        Intent intent = new Intent(mWeakReference.get(), MediaSDKService.class);
        mWeakReference.get().startService(intent);

        // 注册呼叫通知及网络变化的广播接收器
        mLiveViewBroadcast = new LiveViewReceiver();
        // One receiver handles both notification actions from showNotification and connectivity
        // changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_call_click");
        filter.addAction("action_call_remove");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 (TIRAMISU) a dynamically registered receiver must state whether it is
        // exported, so the three-argument form is used with RECEIVER_NOT_EXPORTED. Older versions
        // take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mWeakReference.get().registerReceiver(mLiveViewBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mWeakReference.get().registerReceiver(mLiveViewBroadcast, filter);
        }

        // Scans Build's declared fields for one named CPU_ABI, compared case-insensitively, and
        // logs its value. It stops at the first match, and any reflection error is ignored.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                if ("CPU_ABI".equalsIgnoreCase(field.getName())) {
                    LogUtils.debug(" load cpu = " + field.get(null).toString());
                    break;
                }
            } catch (Exception e) {
            }
        }

    }


    /**
     * Clears the shared connection and friend lists. It then unregisters both listeners before
     * disconnecting every client and device session, so those disconnects are not handled by the
     * callbacks below. After that it logs out and un-initialises the framework.
     */
    public void unInitAll() {

        App.sConnectList.clear();
        App.sFriendList.clear();

        // 取消P2P框架回调监听
        TUTKP2P.TK_getInstance().TK_unRegisterDeviceListener(mOnP2PDeviceListener);
        TUTKP2P.TK_getInstance().TK_unRegisterClientListener(mOnP2PClientListener);

        // 断开所有P2P连接
        TUTKP2P.TK_getInstance().TK_client_disConnectAll();
        TUTKP2P.TK_getInstance().TK_device_disConnectAll();

        // 设备端登出
        TUTKP2P.TK_getInstance().TK_device_logout();

        // 注销TUTK P2P框架
        TUTKP2P.TK_getInstance().TK_unInit();

        // mLiveViewBroadcast is set only by initAll, so this is skipped if initAll never ran.
        // unregisterReceiver throws if the receiver is not registered, which is caught here.
        if (mLiveViewBroadcast != null) {
            try {
                mWeakReference.get().unregisterReceiver(mLiveViewBroadcast);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * P2P设备端监听
     */
    private OnP2PDeviceListener mOnP2PDeviceListener = new OnP2PDeviceListener() {

        // Handles sessions where a remote client called this device. Entries it adds to
        // App.sConnectList have mByClientConnect set to true and are found again by mClientSID.
        @Override
        public void receiveOnLineInfo(String deviceUid, int onLineState) {
        }

        /**
         * 查看SID是否合法
         * @param sid    int
         * @param st_sInfo {@link St_SInfo}
         * @param avError 会话状态
         */
        @Override
        public void receiveSessionCheckInfo(final int sid, St_SInfo st_sInfo, int avError) {
            // 会话已断开
            if (avError == -22 || avError == -23) {
                ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                    // continueCancelNotificationTask(sid, true) reports whether a pending
                    // notification task existed for this SID; only then is the generic exit toast
                    // shown. A second toast names the user when a nickname is known for the SID.
                    @Override
                    public void run() {
                        // 结束该SID的通知,并告知用户
                        if (ThreadPoolUtils.continueCancelNotificationTask(sid, true)) {
                            Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.tips_user_someone_exit), Toast.LENGTH_SHORT).show();
                        }
                        String name = StringUtils.getNickNameBySID(sid);
                        if (name != null) {
                            Toast.makeText(mWeakReference.get(), name + mWeakReference.get().getString(R.string.tips_user_exit), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // 断开连接,SID释放
                TUTKP2P.TK_getInstance().TK_device_disConnect(sid);
                // At most one entry is removed: the first incoming entry with this SID. The break
                // ends the loop straight after the list changes, so iteration does not go on over
                // the modified list.
                for (final ConnectInfo connectInfo : App.sConnectList) {
                    // 被呼叫方的连接,按sid移除
                    if (connectInfo.mByClientConnect && connectInfo.mClientSID == sid) {
                        App.sConnectList.remove(connectInfo);
                        break;
                    }
                }
            }
        }

        // 底层收到IOCTRL数据的回调
        @Override
        public void receiveIOCtrlDataInfo(int sid, int type, byte[] data) {
            // 对方退出
            if (type == 2304) {
                ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 结束该SID的通知,并告知用户
                        if (ThreadPoolUtils.continueCancelNotificationTask(sid, true)) {
                            Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.tips_user_someone_exit), Toast.LENGTH_SHORT).show();
                        }
                        String name = StringUtils.getNickNameBySID(sid);
                        if (name != null) {
                            Toast.makeText(mWeakReference.get(), name + mWeakReference.get().getString(R.string.tips_user_exit), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // 断开连接,SID释放
                TUTKP2P.TK_getInstance().TK_device_disConnect(sid);
                // This clean-up matches the session-loss path in receiveSessionCheckInfo: the SID
                // is released, then its incoming entry is dropped.
                for (final ConnectInfo connectInfo : App.sConnectList) {
                    // 被呼叫方的连接,按sid移除
                    if (connectInfo.mByClientConnect && connectInfo.mClientSID == sid) {
                        App.sConnectList.remove(connectInfo);
                        break;
                    }
                }
            } else if (type == 2305) {
                // 呼叫请求
                CustomCommand.SMsgAVIoctrlCallReq.Struct cmd = CustomCommand.SMsgAVIoctrlCallReq.parseToStruct(data);
                // When this account's own ID equals App.sInviteAccountID, every call request is
                // refused. A history record is written, a response with answer 0 is sent, and the
                // session is closed.
                if (App.sSelfAccountID.equals(App.sInviteAccountID)) {
                    // 记录历史,回复拒绝并断开
                    long time = System.currentTimeMillis();
                    ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
                    arrayMap.put(cmd.myID, cmd.myUID);
                    // The map holds one entry, the caller's account ID mapped to its device UID,
                    // and is stored with the request's call type.
                    DatabaseManager.addHistoryToServer(time, 0, cmd.callType, 2, arrayMap);
                    TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(sid, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(0, App.sSelfAccountID));
                    // The 200 ms pause separates sending the refusal from releasing the SID, so
                    // the reply has time to go out before the session closes.
                    SystemClock.sleep(200);
                    TUTKP2P.TK_getInstance().TK_device_disConnect(sid);
                } else {
                    // 查看当前Activity窗口
                    Activity currentActivity = WindowUtils.getTopActivity();
                    // These flags come from whichever activity is on top. A null top activity
                    // leaves all three false and the request takes the normal route.
                    boolean singlePreview = false;
                    if (currentActivity != null && currentActivity instanceof SingleLiveViewActivity) {
                        singlePreview = true;
                    }
                    boolean doublePreview = false;
                    if (currentActivity != null && currentActivity instanceof DoubleLiveViewActivity) {
                        doublePreview = true;
                    }
                    boolean isWaitCall = false;
                    if (currentActivity != null && currentActivity instanceof WaitCallActivity) {
                        isWaitCall = true;
                    }
                    // 当前窗口在WaitCall,直接显示通知栏
                    if (isWaitCall) {
                        // While a call is already waiting, a new request only gets a notification.
                        // No ConnectInfo is added and nothing is sent back.
                        showNotification(mWeakReference.get(), sid, cmd.myID, cmd.myUID, cmd.callType, cmd.otherUID);
                        return;
                    }
                    // 被邀请加入
                    if (cmd.invited == 1) {
                        // An invitation is kept only in a two-way live view with an empty otherUID
                        // list; for example, being invited from a single live view is refused.
                        // Accepted invitations fall through and are answered at once below.
                        if (doublePreview && cmd.otherUID.size() == 0) {
                            // 双向通话中被邀请,继续接听
                        } else {
                            // No group call to join here: 回复拒绝并断开
                            TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(sid, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(0, App.sSelfAccountID));
                            // invited values other than 0 and 1 reach the else branch and throw
                            // UnknownError out of this callback.
                            SystemClock.sleep(200);
                            TUTKP2P.TK_getInstance().TK_device_disConnect(sid);
                            return;
                        }
                    } else if (cmd.invited == 0) {
                        // 普通流程
                        if (singlePreview || doublePreview) {
                            showNotification(mWeakReference.get(), sid, cmd.myID, cmd.myUID, cmd.callType, cmd.otherUID);
                            return;
                        }
                    } else {
                        // 无法确定的命令
                        throw new UnknownError("command error invited maybe 1 or 0");
                    }
                    // This point is reached for an accepted invitation, or for a normal request
                    // outside any live view. The entry is added before answering, so later hang-up
                    // handling can find it by SID.
                    ConnectInfo connectInfo = new ConnectInfo();
                    connectInfo.mByClientConnect = true;
                    connectInfo.mClientSID = sid;
                    connectInfo.mAccountID = cmd.myID;
                    String name = StringUtils.getNickNameByID(connectInfo.mAccountID);
                    connectInfo.mNickName = name != null ? name : connectInfo.mAccountID;
                    connectInfo.mDeviceUID = cmd.myUID;
                    App.sConnectList.add(connectInfo);
                    // 接电话
                    if (doublePreview) {
                        // In a two-way live view the call is accepted at once with answer 1 and
                        // only a toast is shown. No WaitCallActivity is opened.
                        TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(sid, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(1, App.sSelfAccountID));
                        ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 提示当前通话加入
                                Toast.makeText(mWeakReference.get(), "来自 " + cmd.myID + " 电话 ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Otherwise WaitCallActivity is opened with the same extras as the
                        // notification, and "is_call_to" is set to false to mark the call as
                        // incoming.
                        Intent activityIntent = new Intent(mWeakReference.get(), WaitCallActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("struct_account_info_list", cmd.otherUID);
                        bundle.putInt("sid", sid);
                        bundle.putString("account_id", cmd.myID);
                        bundle.putString("call_uid", cmd.myUID);
                        bundle.putBoolean("is_double_call", cmd.callType == 1);
                        bundle.putBoolean("is_call_to", false);
                        activityIntent.putExtras(bundle);
                        // 当前页面
                        Fragment fragment = FragmentFactory.createFragment(((MainActivity) mWeakReference.get()).mCurrentItem);
                        if (!fragment.isDetached()) {
                            fragment.startActivityForResult(activityIntent, App.INTENT_REQUEST_CALL_BY);
                        }
                    }
                }
            }
        }

        @Override
        public void sendIOCtrlDataInfo(int sid, int type, int result, byte[] data) {
        }

        @Override
        public void receiveAvServerStart(int sid, int avIndex, int state) {
        }

        @Override
        public void receiveStatusCheckInfo(int sid, St_AvStatus st_AvStatus, int state) {
        }

        @Override
        public void receiveVideoInfo(int sid, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame) {

        }

        @Override
        public void receiveAudioInfo(int sid, byte[] data, long timestamp, int frameNo) {
        }

        @Override
        public void receiveIOTCListenInfo(int sid) {
        }

    };


    /**
     * P2P客户端监听
     */
    private OnP2PClientListener mOnP2PClientListener = new OnP2PClientListener() {

        // Handles sessions this app opened as a client to a remote device UID. Entries it adds
        // have mByClientConnect set to false and are matched by mDeviceUID, ignoring case.
        @Override
        public void receiveVideoInfo(String deviceUid, int channel, byte[] videoData, long timestamp, int frameNo, int quality, boolean isKeyFrame) {

        }

        @Override
        public void receiveAudioInfo(String deviceUid, int channel, byte[] data, long timestamp, int frameNo) {
        }

        // 底层收到IOCTRL数据的回调
        @Override
        public void receiveIOCtrlDataInfo(String deviceUid, int channel, int type, byte[] data) {
            // 对方退出
            if (type == 2304) {
                ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The name is looked up by device UID here, not by SID, because client
                        // sessions are keyed by UID.
                        String name = StringUtils.getNickNameByUID(deviceUid);
                        if (name == null) {
                            Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.tips_user_someone_exit), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mWeakReference.get(), name + mWeakReference.get().getString(R.string.tips_user_exit), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // 断开对方连接,SID释放
                TUTKP2P.TK_getInstance().TK_client_disConnect(deviceUid);
                // Only outgoing entries are removed, and only the first one whose UID matches
                // ignoring case; incoming entries with the same UID are kept.
                for (final ConnectInfo connectInfo : App.sConnectList) {
                    if (!connectInfo.mByClientConnect && connectInfo.mDeviceUID.equalsIgnoreCase(deviceUid)) {
                        App.sConnectList.remove(connectInfo);
                        break;
                    }
                }
            } else if (type == 2306) {
                // 呼叫应答
                CustomCommand.SMsgAVIoctrlCallResp.Struct cmd = CustomCommand.SMsgAVIoctrlCallResp.parseToStruct(data);
                // Answer 1 records the callee as an outgoing connection on channel 0. Any other
                // answer shows a rejection toast and closes the client session without touching
                // the list.
                if (cmd.answer == 1) {
                    ConnectInfo connectInfo = new ConnectInfo();
                    connectInfo.mByClientConnect = false;
                    connectInfo.mDeviceUID = deviceUid;
                    connectInfo.mDeviceChannel = 0;
                    connectInfo.mAccountID = cmd.myID;
                    String name = StringUtils.getNickNameByID(connectInfo.mAccountID);
                    connectInfo.mNickName = name != null ? name : connectInfo.mAccountID;
                    App.sConnectList.add(connectInfo);
                } else {
                    ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.tips_user_reject), Toast.LENGTH_SHORT).show();
                        }
                    });
                    TUTKP2P.TK_getInstance().TK_client_disConnect(deviceUid);
                }
            }
        }

        @Override
        public void sendIOCtrlDataInfo(String deviceUid, int channel, int type, int result, byte[] data) {
        }

        @Override
        public void receiveConnectInfo(String deviceUid, int sid, int state) {
        }

        @Override
        public void receiveStatusCheckInfo(String deviceUid, St_AvStatus st_AvStatus, int state) {
        }

        @Override
        public void receiveSessionCheckInfo(final String deviceUid, St_SInfo st_sInfo, int state) {
            // 会话已断开
            if (state == -22 || state == -23) {
                // 断开对方连接,SID释放
                TUTKP2P.TK_getInstance().TK_client_disConnect(deviceUid);
                // delete records whether an outgoing entry existed. If none did, the session was
                // lost before the callee answered, and that case is reported as a missed call.
                boolean delete = false;
                for (final ConnectInfo connectInfo : App.sConnectList) {
                    if (!connectInfo.mByClientConnect && connectInfo.mDeviceUID.equalsIgnoreCase(deviceUid)) {
                        App.sConnectList.remove(connectInfo);
                        // 移除连接并告知用户
                        delete = true;
                        ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String name = StringUtils.getNickNameByUID(deviceUid);
                                if (name == null) {
                                    Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.tips_user_someone_exit), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mWeakReference.get(), name + mWeakReference.get().getString(R.string.tips_user_exit), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    }
                }
                // 未接来电
                if (!delete) {
                    ((Activity) mWeakReference.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A lost session with no matching entry means the call was never
                            // answered, so the missed-call text is shown instead of an exit
                            // message.
                            Toast.makeText(mWeakReference.get(), mWeakReference.get().getString(R.string.text_history_missed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        @Override
        public void receiveClientStartInfo(String deviceUid, int avIndex, int state) {

        }

    };

}
