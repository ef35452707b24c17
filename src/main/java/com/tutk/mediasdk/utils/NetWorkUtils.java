/*
 * Static connectivity helpers: platform lookups of the active network and Wi-Fi connection, an
 * HTTP probe, a ping run in a child process, and DNS resolution. The probe, ping and resolution
 * calls block until they finish or time out, so they belong off the main thread; the platform
 * lookups return at once. The private constructor throws, so the class is only used statically.
 */
package com.tutk.mediasdk.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class NetWorkUtils {

    /**
     * Matches the placeholder the platform reports from getSSID when the network name cannot be
     * read, for comparison with getCurrentWifi's result.
     */
    public static final String NONE_SSID = "<unknown ssid>";

    private NetWorkUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * A null context is logged and reported as not connected; otherwise the active network must
     * report both isConnected and the CONNECTED state.
     */
    public static boolean isConnected(Context context) {
        boolean connected = false;
        if (context == null) {
            LogUtils.e("NetWorkUtils", "传进来的context实例为空！");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Only the active network counts, so with Wi-Fi active this is false even if mobile data is
     * also up; isWifi works the same way.
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable() && info.getType() ==
                    ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * Returns an empty string when no Wi-Fi manager or connection info is available; otherwise
     * returns the platform SSID, which may be NONE_SSID.
     */
    public static String getCurrentWifi(Context context) {

        WifiManager mWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifi == null) return "";

        WifiInfo info = mWifi.getConnectionInfo();
        if (info == null) return "";

        return info.getSSID();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable() && info.getType() ==
                    ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * The action set later replaces the one given to the constructor, so the intent is a VIEW on
     * the settings app's wireless screen, started with request code 0.
     */
    public static void openSetting(Activity activity) {

        Intent i = new Intent("/");

        //调用系统对应的设置界面
        ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");

        i.setComponent(cm);
        i.setAction("android.intent.action.VIEW");

        activity.startActivityForResult(i, 0);
    }

    /**
     * Only a final HTTP 200 counts as reachable. Redirects are followed, connect and read each
     * wait at most 5 seconds, and an IOException or any other status yields false. A null address
     * falls back to a fixed default.
     */
    public static boolean checkNetwork(String httpsAddress) {

        HttpURLConnection connection = null;

        try {
            URL url = new URL(httpsAddress == null ? "https://www.apple.com/" : httpsAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");
            connection.setInstanceFollowRedirects(true);

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    /**
     * An empty or null address falls back to a fixed default.
     */
    public static boolean pingNetwork(String address) {
        boolean isAvail = true;
        String ipAddress = "14.215.177.39";
        if (!TextUtils.isEmpty(address))
            ipAddress = address;

        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // Sends three echo requests, waiting up to 3 seconds for each reply.
            process = runtime.exec("ping -c 3 -W 3 " + ipAddress);
            InputStream inputStream = process.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            int status = process.waitFor();
            LogUtils.i("pingNetwork", "waitFor = " + status + " PingResult = " + sb.toString());
            // No output at all counts as unreachable, whatever the exit status.
            if (!(sb.length() > 0)) {
                return false;
            }
            if (status == 0) {
                isAvail = true;
            } else {
                // A non-zero exit is treated as unreachable only when the output reports 100%
                // packet loss; a run that lost one of three packets, say, stays true.
                String packetLoss = "100% packet loss";
                int loss = sb.indexOf(packetLoss);
                if (loss != -1) {
                    isAvail = false;
                }
            }
        } catch (IOException | InterruptedException e) {
            // A failure to start ping or an interrupted wait reports the target as unreachable.
            e.printStackTrace();
            isAvail = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }

        return isAvail;
    }

    /**
     * Returns every resolved address as a string, or null if the host cannot be resolved.
     */
    public static String[] parseHostGetIPAddress(String host) {
        String[] ipArray = null;
        try {
            // Blocks for as long as the system DNS lookup takes.
            InetAddress[] inetAddress = InetAddress.getAllByName(host);
            if (inetAddress != null && inetAddress.length > 0) {
                ipArray = new String[inetAddress.length];
                for (int i = 0; i < inetAddress.length; i++) {
                    ipArray[i] = inetAddress[i].getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ipArray;
    }
}
