/*
 * Runs a network permission check on a new thread and reports it through a listener. check starts
 * a CheckTask, which posts the vendor and host package name to the URL from native getDomainUrl,
 * parses the JSON reply, stores the code through native setCheck and then calls the listener;
 * getChecked reads the stored value back. The static block loads the native library these methods
 * need.
 */
package com.tutk.libTUTKMedia.permission;

import android.app.Application;

import com.tutk.libTUTKMedia.inner.OnCheckListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionCheck {
    private static native String getDomainUrl();

    public static native int getChecked();

    private static native void setCheck(int result);

    static{
        // Runs at class initialization, so every native method here depends on this library having
        // loaded.
        System.loadLibrary("media_permission");
    }

    /**
     * Returns at once; the listener is called later on the new thread, not on the caller's thread.
     */
    public static void check(String vendor,OnCheckListener listener){
        new CheckTask(vendor, listener).start();
    }

    private static class CheckTask extends Thread{

        private String vendor;
        private OnCheckListener listener;

        public CheckTask(String vendor, OnCheckListener listener) {
            this.vendor = vendor;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Defaults reported when a step is skipped: result stays -1 if no response arrives,
            // and endTime and msg stay -1 and null if the reply lacks those keys.
            int result = -1;
            long endTime = -1;
            String msg = null;
            try{
                URL url = new URL(getDomainUrl());
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(20000);
                connection.setConnectTimeout(20000);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // When no Application can be found reflectively, no body is written and the POST
                // goes out empty.
                final Application application = getApplication();
                if (application != null) {
                    final OutputStream os = connection.getOutputStream();
                    os.write(("vendor=" + vendor + "&pgkname=" + application.getPackageName()).getBytes());
                    os.flush();
                    os.close();
                }
                connection.connect();
                result = connection.getResponseCode();
                // Only a 200 reply is parsed; any other HTTP code goes straight to the listener
                // and setCheck is not called.
                if (result == 200){
                    final InputStream in = connection.getInputStream();
                    final byte[] bytes = new byte[1024];
                    final StringBuilder builder = new StringBuilder();
                    int length;
                    while((length = in.read(bytes))!=-1){
                        builder.append(new String(bytes, 0, length));
                    }
                    try {
                        final JSONObject jsonObject = new JSONObject(builder.toString());
                        if (!jsonObject.isNull("endtime"))
                            endTime = Long.valueOf(jsonObject.getString("endtime"));
                        if (!jsonObject.isNull("msg"))
                            msg = jsonObject.getString("msg");
                        // A code key in the JSON replaces the HTTP status, so the listener sees
                        // the server's code rather than 200.
                        if (!jsonObject.isNull("code"))
                            result = jsonObject.getInt("code");
                        setCheck(result);
                    } catch (JSONException e) {
                        // On malformed JSON, result stays 200 and setCheck is skipped.
                        e.printStackTrace();
                    }
                }

            }catch (IOException e){
                e.printStackTrace();
                // An I/O failure keeps result at whatever it held before, -1 or the HTTP status,
                // and reports the exception text as msg.
                msg = e.toString();
            }
            if (listener != null) listener.result(result, endTime, msg);
        }
    }

    /**
     * Reaches the current Application through reflection on android.app.ActivityThread, returning
     * null if any reflective lookup or call fails.
     */
    public static Application getApplication(){
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            return (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

}
