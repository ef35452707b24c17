/*
 * Runs as an Android service that can be both started and bound, and hands bound clients a direct
 * reference to itself. Apart from that, each lifecycle callback only writes a log line through
 * LogUtils and otherwise keeps the base Service behaviour. Every client that binds gets the same
 * binder, and its getInstance returns this running service, so the binding only works for callers
 * in the same process.
 */
package com.tutk.mediasdk.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;

import com.tutk.mediasdk.utils.LogUtils;

public class MediaSDKService extends Service {
    private static final String TAG = MediaSDKService.class.getSimpleName();
    /**
     * Created along with the service, so each onBind call returns this same binder for the
     * service's whole lifetime.
     */
    private MediaSDKBinder mBinder = new MediaSDKBinder();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, " onBind  ");
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.i(TAG, " onConfigurationChanged  ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i(TAG, " onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, " onDestroy ");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.i(TAG, " onLowMemory  ");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogUtils.i(TAG, " onRebind  ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does not call super; START_STICKY asks the system to recreate the service after it is
        // killed, and onStartCommand may then arrive again with a null intent, which this method
        // never reads.
        LogUtils.i(TAG, " onStartCommand flags " + flags + " startId " + startId);
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        LogUtils.i(TAG, " onTaskRemoved ");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtils.i(TAG, " onTrimMemory  level " + level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, " onUnbind  ");
        return super.onUnbind(intent);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        LogUtils.i(TAG, " startForegroundService ");
        return super.startForegroundService(service);
    }

    /**
     * A plain in-process Binder: casting the IBinder from onServiceConnected to this class and
     * calling getInstance gives the live service object.
     */
    public class MediaSDKBinder extends Binder {
        public MediaSDKService getInstance(){
            return MediaSDKService.this;
        }
    }
}
