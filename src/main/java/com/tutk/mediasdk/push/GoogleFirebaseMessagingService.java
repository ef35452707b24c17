/*
 * Receives Firebase Cloud Messaging data messages and pulls five known keys out of the payload. It
 * logs them and then hands them to TPNSManager.setNotification, which decides whether a
 * notification is shown.
 */
package com.tutk.mediasdk.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.mediasdk.utils.LogUtils;

import java.util.Map;

public class GoogleFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = GoogleFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // Keys missing from the payload stay null and are passed on as null.
        String devUID = null, eventType = null, eventTime = null, accountID = null, uuid = null;
        // Keys match case-insensitively, so if both "uid" and "UID" arrive, whichever the map
        // yields last wins; unknown keys are ignored.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if ("uid".equalsIgnoreCase(key)) {
                devUID = entry.getValue();
            } else if ("event_type".equalsIgnoreCase(key)) {
                eventType = entry.getValue();
            } else if ("event_time".equalsIgnoreCase(key)) {
                eventTime = entry.getValue();
            } else if ("dev_name".equalsIgnoreCase(key)) {
                // The dev_name value is what later becomes the notification's account ID and its
                // numeric notification ID.
                accountID = entry.getValue();
            } else if ("uuid".equalsIgnoreCase(key)) {
                uuid = entry.getValue();
            }
        }
        LogUtils.w(TAG, "onMessageReceived devUID = " + devUID + " eventType = " + eventType +
                " eventTime = " + eventTime + " accountID = " + accountID + " uuid = " + uuid);
        TPNSManager.setNotification(this, accountID, devUID, eventType, eventTime, uuid);
    }
}
