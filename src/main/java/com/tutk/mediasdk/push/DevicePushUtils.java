/*
 * Builds push-server requests for call events and account registration. Each request is a query
 * string appended to TPNSManager.FOREIGN_PUSH and sent by a new TPNSTask.
 */
package com.tutk.mediasdk.push;

import java.util.Calendar;
import java.util.TimeZone;

public class DevicePushUtils {
    public static final String SINGLE_CALL = "101";
    public static final String DOUBLE_CALL = "102";
    public static final String LOGIN_CALL = "103";
    // 单呼: 101, 双呼: 102, 强制登出: 103

    public static void event(String deviceUID, String devName, String eventType) {
        // event_time is whole seconds, so 12345678 ms becomes 12345. dev_name is left out for the
        // 103 code, and eventType also goes to the task as a second argument.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT00:00"));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TPNSManager.FOREIGN_PUSH);
        stringBuilder.append("cmd=event");
        stringBuilder.append("&uid=").append(deviceUID);
        stringBuilder.append("&event_type=").append(eventType);
        stringBuilder.append("&event_time=").append(calendar.getTimeInMillis() / 1000);
        stringBuilder.append("&uuid=").append(TPNSManager.getSerial());
        if (!LOGIN_CALL.equals(eventType)) {
            stringBuilder.append("&dev_name=").append(devName);
        }
        new TPNSTask().execute(stringBuilder.toString(), eventType);
    }

    /**
     * Sends cmd=device with the account ID as uid and no event fields; only one argument goes to
     * the task.
     */
    public static void register(String accountID) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TPNSManager.FOREIGN_PUSH);
        stringBuilder.append("cmd=device");
        stringBuilder.append("&uid=").append(accountID);
        new TPNSTask().execute(stringBuilder.toString());
    }
}
