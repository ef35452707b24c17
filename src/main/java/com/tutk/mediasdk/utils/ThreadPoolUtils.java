package com.tutk.mediasdk.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tutk.mediasdk.base.MediaSDKApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One shared scheduler for background work and for the delayed cancelling of call notifications.
 */
public class ThreadPoolUtils {

    /**
     * Four daemon threads, so pending tasks never keep the JVM alive.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThreadPoolUtils");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Pending cancel tasks by notification ID; whoever removes a task from here runs it.
     */
    private static final Map<Integer, CancelNotificationTask> CANCEL_TASKS = new ConcurrentHashMap<>();

    public static void schedule(Runnable runnable, long delayMillis) {
        EXECUTOR.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * After delayMillis cancels the notification and, when cancelIntent is given, broadcasts it.
     */
    public static void scheduleCancelNotificationTask(Intent cancelIntent, int notificationId, long delayMillis) {
        CancelNotificationTask task = new CancelNotificationTask(cancelIntent, notificationId);
        // Scheduling the same ID again replaces the map entry. The older task then finds itself
        // gone in run() and does nothing.
        CANCEL_TASKS.put(notificationId, task);
        EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the pending cancel task of this notification, running it at once if runNow.
     *
     * @return false when no task was pending
     */
    public static boolean continueCancelNotificationTask(int notificationId, boolean runNow) {
        // Removing first means the scheduled run() later finds nothing and skips, so each
        // notification is cancelled at most once. With runNow false the pending cancel is simply
        // dropped.
        CancelNotificationTask task = CANCEL_TASKS.remove(notificationId);
        if (task == null) {
            return false;
        }
        if (runNow) {
            task.cancelNotification();
        }
        return true;
    }

    private static final class CancelNotificationTask implements Runnable {
        private final Intent mCancelIntent;
        private final int mNotificationId;

        CancelNotificationTask(Intent cancelIntent, int notificationId) {
            mCancelIntent = cancelIntent;
            mNotificationId = notificationId;
        }

        @Override
        public void run() {
            // The two-argument remove succeeds only while this very task is still mapped, so a
            // replaced or already taken task never cancels.
            if (CANCEL_TASKS.remove(mNotificationId, this)) {
                cancelNotification();
            }
        }

        void cancelNotification() {
            // The notification is cancelled before the broadcast goes out.
            Context context = MediaSDKApplication.mediaSDKApplication;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(mNotificationId);
            if (mCancelIntent != null) {
                context.sendBroadcast(mCancelIntent);
            }
        }
    }
}
