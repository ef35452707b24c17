/*
 * Supplies the push helpers with the server base address, a device UUID, the language and the
 * model, and turns incoming push events into system notifications. setNotification filters an
 * event by type, by age and by whether any activity is on screen. showNotification then builds a
 * notification that opens SplashActivity with the account ID and picks its text by event type; for
 * call events it also schedules removal after 20 seconds. getSerial derives the device UUID once
 * and stores it in SharedPreferences, so later requests reuse the same value.
 */
package com.tutk.mediasdk.push;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.MediaSDKApplication;
import com.tutk.mediasdk.utils.StringUtils;
import com.tutk.mediasdk.utils.ThreadPoolUtils;
import com.tutk.mediasdk.utils.WindowUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class TPNSManager {
    private static final String TAG = "TPNSManager";
    /**
     * The mediasdk.push system property can override the base; the default ends in "?", so callers
     * append "cmd=..." directly.
     */
    public static final String FOREIGN_PUSH = System.getProperty("mediasdk.push", "https://push.iotcplatform.com/tpns?");

    public static String getLanguage() {
        // Only the language code of the default locale, such as "en", with no country part.
        return Locale.getDefault().getLanguage();
    }

    public static String getModel() {
        String model = Build.MODEL;
        // Spaces become %20 so the model fits in a query string, e.g. "Model A 2" becomes
        // "Model%20A%202".
        return model.replace(" ", "%20");
    }

    /**
     * Returns the UUID stored under DeviceUUID in the DeviceInfo preferences, creating it on first
     * use; MediaSDKApplication.mediaSDKApplication must be set before the first call.
     */
    @SuppressLint("HardwareIds")
    public static String getSerial() {
        Context context = MediaSDKApplication.mediaSDKApplication;
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String uuid = sp.getString("DeviceUUID", "");
        // An empty stored value means nothing has been saved yet, so a new UUID is derived and
        // stored.
        if (TextUtils.isEmpty(uuid)) {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String hardwareID;
            // When the Android ID equals this fixed value it is replaced by three random ints in
            // hex, each 1 to 8 characters long. Because the UUID is stored below, this random
            // value is fixed after the first call.
            if ("9774d56d682e549c".equalsIgnoreCase(androidId)) {
                Random random = new Random();
                hardwareID = Integer.toHexString(random.nextInt()) +
                        Integer.toHexString(random.nextInt()) +
                        Integer.toHexString(random.nextInt());
            } else {
                hardwareID = androidId;
            }
            String buildInfo = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID + "/" + Build.VERSION.INCREMENTAL;
            // Each int hashCode widens to a long, so a hash of -1 fills its half with ones:
            // UUID(-1, 1) prints as ffffffff-ffff-ffff-0000-000000000001.
            uuid = new UUID(hardwareID.hashCode(), buildInfo.hashCode()).toString();
            // apply() writes to disk in the background, but the in-memory preferences hold the
            // value at once, so the next call in this process reads it back.
            sp.edit().putString("DeviceUUID", uuid).apply();
        }
        return uuid;
    }

    /**
     * Reads the post-notification app-op by reflection: it looks up checkOpNoThrow and
     * OP_POST_NOTIFICATION on AppOpsManager and compares the result with MODE_ALLOWED. It returns
     * true below Lollipop and whenever a reflective step throws one of the caught errors.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the argument to get is ignored; the unboxed int is the
                // op code passed to checkOpNoThrow.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | NoClassDefFoundError e) {
                e.printStackTrace();
            }
            return true;
        }
        return true;
    }

    /**
     * Shows nothing for the 103 event, for events older than 25 seconds, or while
     * WindowUtils.getTopActivity returns non-null. Only the remaining events reach
     * showNotification, with SplashActivity as the target.
     */
    public static void setNotification(Context context, String accountID, String uid, String eventType, String eventTime, String uuid) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT00:00"));
        long notificationTime = calendar.getTimeInMillis();
        // eventTime arrives in seconds and is scaled to milliseconds to match the clock reading.
        long messageTime = Long.valueOf(eventTime) * 1000;
        // Example: eventTime "1000" gives 1,000,000 ms. At a clock of 1,030,000 ms the gap is
        // 30,000 > 25,000, so the event is dropped; at 1,020,000 ms it passes.
        if (DevicePushUtils.LOGIN_CALL.equals(eventType)) {
            // 103 不显示通知

        } else if (notificationTime - messageTime > 25 * 1000) {
            // 超过25秒的消息不显示通知

        } else {
            // This check is reached only by events that are fresh and not 103.
            if (WindowUtils.getTopActivity() != null) {
                // 有前台界面时不显示通知

            } else {
                showNotification(context, accountID, eventType, SplashActivity.class);
            }
        }
    }

    /**
     * Builds and posts one notification whose ID and PendingIntent request code are both the
     * account ID parsed as an int. Any exception, such as a non-numeric account ID, is printed and
     * no notification appears.
     */
    public static void showNotification(Context context, String accountID, String eventType, Class tarActivity) {
        try {
            // A repeated event for the same account reuses this ID, so it replaces the earlier
            // notification instead of adding a new one.
            int notification_id = Integer.parseInt(accountID);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, tarActivity);
            Bundle bundle = new Bundle();
            bundle.putString("account_id", accountID);
            notificationIntent.putExtras(bundle);
            // With the parsed ID as request code, each account gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE
            // keeps the intent unchangeable after creation.
            PendingIntent pi = PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From Android 8.0 a notification needs a channel; the "default" channel is created on
            // every call, and its ID must match the one passed to the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 版本号8.0 以上对应 channel id
                NotificationChannel notificationChannel = new NotificationChannel("default", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true); // 开启指示灯
                notificationChannel.setLightColor(Color.RED); // 指示灯颜色
                notificationChannel.setShowBadge(true); // 显示桌面角标
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            // The intent extras already hold the raw account ID, so putting the nickname in here
            // changes only the displayed text.
            String nickName = StringUtils.getNickNameByID(accountID);
            if (nickName != null) {
                accountID = nickName;
            }
            String contentText = null;
            // An unknown event type leaves the text null, so only the title shows; a null
            // eventType throws in the switch and ends in the catch.
            switch (eventType) {
                case DevicePushUtils.LOGIN_CALL:
                    contentText = context.getString(R.string.tips_impose_offline);
                    break;
                case DevicePushUtils.SINGLE_CALL:
                    contentText = context.getString(R.string.text_user_wait_notification, accountID, context.getString(R.string.text_call_single));
                    break;
                case DevicePushUtils.DOUBLE_CALL:
                    contentText = context.getString(R.string.text_user_wait_notification, accountID, context.getString(R.string.text_call_double));
                    break;
            }
            builder.setContentIntent(pi);
            builder.setSmallIcon(R.drawable.ic_push);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setAutoCancel(true);
            builder.setContentText(contentText);
            builder.setContentTitle(context.getString(R.string.app_name));
            // DEFAULT_ALL asks for the default sound, vibration and lights; from Android 8.0 the
            // channel settings govern these instead.
            builder.setDefaults(Notification.DEFAULT_ALL);
            Notification notification = builder.build();
            nm.notify(notification_id, notification);
            // The 103 notice is never scheduled for removal, while call notices are removed after
            // 20 seconds through ThreadPoolUtils.
            if (!DevicePushUtils.LOGIN_CALL.equals(eventType)) {
                ThreadPoolUtils.scheduleCancelNotificationTask(null, notification_id, 20 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
