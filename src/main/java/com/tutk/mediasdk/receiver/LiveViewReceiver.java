package com.tutk.mediasdk.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.widget.Toast;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.utils.NetWorkUtils;
import com.tutk.mediasdk.utils.StringUtils;
import com.tutk.mediasdk.utils.ThreadPoolUtils;
import com.tutk.p2p.TUTKP2P;

/**
 * Incoming-call notification actions (registered by MainPresenter): a click answers the call on
 * the WaitCall screen, a removal (swipe, the 20 s cancel task, or the caller leaving) rejects it
 * and logs a missed call. A lost network is shown as a toast.
 */
public class LiveViewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Connectivity broadcasts are handled first. A restored network shows nothing.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (!NetWorkUtils.isConnected(context)) {
                Toast.makeText(context, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        Bundle bundle = intent.getExtras();
        // Call actions without extras are ignored.
        if (bundle == null) return;
        // -1 when the extra is absent.
        int sid = bundle.getInt("sid", -1);
        String accountID = bundle.getString("account_id");
        String callUID = bundle.getString("call_uid");
        boolean isDoubleCall = bundle.getBoolean("is_double_call");
        // Drops the pending 20 s cancel task; false means it already ran and the call is over.
        boolean pending = ThreadPoolUtils.continueCancelNotificationTask(sid, false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sid);

        if (App.ACTION_CALL_CLICK.equals(action)) {
            // A click after the cancel task ran does nothing more. Its notification was already
            // removed above.
            if (!pending) return;
            // Same as MainPresenter for a call taken while idle.
            ConnectInfo connectInfo = new ConnectInfo();
            connectInfo.mByClientConnect = true;
            connectInfo.mClientSID = sid;
            connectInfo.mAccountID = accountID;
            String name = StringUtils.getNickNameByID(accountID);
            // Falls back to the account ID when no nickname is known.
            connectInfo.mNickName = name != null ? name : accountID;
            connectInfo.mDeviceUID = callUID;
            App.sConnectList.add(connectInfo);

            Intent activityIntent = new Intent(context, WaitCallActivity.class);
            // Keeps every original extra. is_call_to false marks an incoming call.
            Bundle extras = new Bundle(bundle);
            extras.putBoolean("is_call_to", false);
            activityIntent.putExtras(extras);
            // Needed to start an activity from a receiver context.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        } else if (App.ACTION_CALL_REMOVE.equals(action)) {
            // Runs whether or not the cancel task was still pending. Every removal logs a missed
            // call and sends a rejection.
            ArrayMap<String, String> uidList = new ArrayMap<>(1);
            uidList.put(accountID, callUID);
            DatabaseManager.addHistoryToServer(System.currentTimeMillis(), 0, isDoubleCall ? 1 : 0, 3, uidList);
            // Answer 0 is reject in the 2306 layout.
            TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(sid, 2306, CustomCommand.SMsgAVIoctrlCallResp.parseContent(0, App.sSelfAccountID));
            // Gives the rejection time to go out before the session closes.
            SystemClock.sleep(200);
            TUTKP2P.TK_getInstance().TK_device_disConnect(sid);
        }
    }
}
