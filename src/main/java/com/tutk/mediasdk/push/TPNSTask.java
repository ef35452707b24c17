/*
 * Runs the GET off the main thread, reads the whole reply as UTF-8, and logs it with the tag and
 * status code. It returns the reply, or null on any I/O failure.
 */
package com.tutk.mediasdk.push;

import android.os.AsyncTask;

import com.tutk.mediasdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one TPNS request: an HTTP GET of params[0]. The reply is only logged, together with the
 * optional params[1] (event type or account ID).
 */
public class TPNSTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "TPNSTask";

    @Override
    protected String doInBackground(String... params) {
        // With only the URL given, the log tag is empty.
        String tag = params.length > 1 ? params[1] : "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Connecting and reading each time out after 5 s, and either one ends up in the
            // IOException branch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The stream is closed by try-with-resources, and the connection is released in
            // finally, even when reading fails.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                String reply = out.toString("UTF-8");
                // The status code is fetched after the body, so it comes from the completed
                // response.
                LogUtils.i(TAG, tag + " " + connection.getResponseCode() + " " + reply);
                return reply;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // getInputStream throws for HTTP error statuses as well, so those are also logged here
            // and give null.
            LogUtils.e(TAG, tag + " " + params[0] + " failed: " + e);
            return null;
        }
    }
}
