/*
 * Keeps one process-wide Application instance that tracks live activities and starts app services
 * at launch. Lifecycle callbacks add each created activity at index 0 of a shared static list and
 * remove it when it is destroyed, so index 0 is always the most recently created live activity.
 * The same callbacks pass the resumed activity to WindowUtils. The other methods use that state to
 * find the top activity or finish every activity, and they also clear stored account data and open
 * the login screen.
 */
package com.tutk.mediasdk.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.libTUTKMedia.inner.OnCheckListener;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.push.GooglePushUtils;
import com.tutk.mediasdk.utils.WindowUtils;

import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;

public class MediaSDKApplication extends Application {

    /**
     * Newest activity sits at index 0 (not at the Stack's push end). It is static, so it is shared
     * by the whole process and outlives any single activity.
     */
    private static final Stack<Activity> ACTIVITY_STACK = new Stack<>();

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    public static Application mediaSDKApplication;

    private long firstLaunchTime;

    /**
     * Stops finishAll from running again while it is already finishing activities.
     */
    private boolean isFinishAll;

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            //add a activity into top position
            ACTIVITY_STACK.add(0, activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ACTIVITY_STACK.remove(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            WindowUtils.setActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When A opens B, B resumes before A stops, so clearing unconditionally would wipe the
            // B that was just set. The identity check clears it only if the stopping activity is
            // still the current one.
            if (WindowUtils.getActivity() == activity) WindowUtils.setActivity(null);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    };

    /**
     * Logging out clears settings preferences, history and missed-call counts, then removes the
     * push mapping for the current App.sSelfUID and stops push. The unmapping reads App.sSelfUID,
     * so that value must still be set when this is called.
     */
    public void clearAccountInfo() {
        getSharedPreferences("sp_settings", Context.MODE_PRIVATE).edit().clear().apply();
        DatabaseManager.deleteAllHistory();
        DatabaseManager.deleteNoAnswerCount();
        GooglePushUtils.unMapping(App.sSelfUID);
        GooglePushUtils.stopPush();
    }


    /**
     * Finish all existing activity
     *
     * @return is finished
     */
    public boolean finishAll() {
        // Returns false with nothing done if the list is empty or a finish pass is already
        // running.
        if (isFinishAll || ACTIVITY_STACK.size() == 0) {
            return false;
        } else {
            isFinishAll = true;
        }
        for (Activity activity : ACTIVITY_STACK) {
            activity.finish();
        }
        // Activities are only asked to finish, and their destroy callbacks come later, so the list
        // is cleared here to drop them at once.
        ACTIVITY_STACK.clear();
        isFinishAll = false;
        return true;
    }

    public long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    /**
     * Returns null when no activity is alive.
     */
    public Activity getTopActivity() {
        if (ACTIVITY_STACK.size() > 0) {
            return ACTIVITY_STACK.firstElement();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSDKApplication = this;
        // getTimeInMillis is epoch milliseconds, so the time zone passed in does not change the
        // stored value.
        firstLaunchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT00:00")).getTimeInMillis();
        // Registered before any activity is created, so the stack sees every activity from the
        // first one on.
        this.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        DatabaseManager.init(MediaSDKApplication.this);
        TUTKMedia.TK_getInstance().TK_check("YOUR_TUTK_LICENSE_KEY", new OnCheckListener() {
            @Override
            public void result(int i, long l, String s) {
                // The check result is only logged. The outcome does not block startup.
                Log.i("TUTKMedia_Check", "result-code = " + i + " msg = " + s + " endTime = " + l);
            }
        });
    }

    public void toLoginActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("impose_offline", true);
        Intent intent = new Intent(this, LoginActivity.class);
        // Needed because this starts from the Application context, which is not an activity and
        // has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
