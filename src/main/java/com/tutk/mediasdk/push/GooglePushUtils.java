/*
 * Connects Firebase Cloud Messaging to the push server. startPush fetches the device token and,
 * once it arrives, registers it as a client and maps the current user's ID to this device. Every
 * request is a query string appended to TPNSManager.FOREIGN_PUSH, carries GOOGLE_PUSH_APPID, is
 * identified by the stored serial from TPNSManager.getSerial, and is sent on a new TPNSTask.
 * stopPush turns auto-init off and deletes the token. unMapping removes this device's mapping for
 * an account, and unmappingUUID does the same for a device serial the caller supplies.
 */
package com.tutk.mediasdk.push;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.mediasdk.base.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePushUtils {
    private static final String TAG = "GooglePushUtils";
    /**
     * Sent as appid on the client, mapsync and rm_mapping requests, so all of them refer to the
     * same app entry.
     */
    public static final String GOOGLE_PUSH_APPID = "com.tutk.mediasdk.fcm(Android)";

    // 开始推播及註冊推播
    public static void startPush() {
        // Auto-init lets Firebase create and refresh the token by itself.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true); //register token
        // The token arrives asynchronously, so the registration steps all run later, inside the
        // completion callback.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure nothing is registered or mapped; only another startPush call
                        // tries again.
                        if (!task.isSuccessful()) {
                            Log.e("zed_test", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.w("zed_test", "token = " + token);
                        // A null or empty token skips both requests.
                        if (!TextUtils.isEmpty(token)) {
                            register(token);
                            // Uses App.sSelfUID as it is when the token arrives, not as it was
                            // when startPush was called.
                            syncMapping(App.sSelfUID);
                        }
                    }
                });
    }

    public static void stopPush() {
        try {
            // Both calls share one try block, so if setAutoInitEnabled throws, deleteToken is
            // never reached and the exception is only printed.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this install with cmd=client and sends the persisted serial as udid, the language
     * code, the token, the space-escaped model and dev=0.
     */
    public static void register(String token) {
        String udid = TPNSManager.getSerial();
        String lang = TPNSManager.getLanguage();
        String model = TPNSManager.getModel();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TPNSManager.FOREIGN_PUSH);
        stringBuilder.append("cmd=client");
        stringBuilder.append("&os=android");
        stringBuilder.append("&appid=").append(GOOGLE_PUSH_APPID);
        stringBuilder.append("&udid=").append(udid);
        stringBuilder.append("&lang=").append(lang);
        stringBuilder.append("&token=").append(token);
        stringBuilder.append("&model=").append(model);
        stringBuilder.append("&dev=0");
        new TPNSTask().execute(stringBuilder.toString());
    }

    public static void syncMapping(String accountID) {
        // A JSONException from put is caught and printed, and then no request is sent.
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", accountID);
            jsonObject.put("interval", 0);
            jsonArray.put(jsonObject);
            // For accountID "42" the JSON is [{"uid":"42","interval":0}]; NO_WRAP keeps line
            // breaks out of the encoded text so it fits in the URL.
            String map = Base64.encodeToString(jsonArray.toString().getBytes(), Base64.NO_WRAP);

            String udid = TPNSManager.getSerial();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(TPNSManager.FOREIGN_PUSH);
            stringBuilder.append("cmd=mapsync");
            stringBuilder.append("&os=android");
            stringBuilder.append("&appid=").append(GOOGLE_PUSH_APPID);
            stringBuilder.append("&udid=").append(udid);
            stringBuilder.append("&map=").append(map);
            new TPNSTask().execute(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the mapping between accountID and this device's stored serial; accountID also goes
     * to the task as a second argument.
     */
    public static void unMapping(String accountID) {
        String udid = TPNSManager.getSerial();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TPNSManager.FOREIGN_PUSH);
        stringBuilder.append("cmd=rm_mapping");
        stringBuilder.append("&os=android");
        stringBuilder.append("&appid=").append(GOOGLE_PUSH_APPID);
        stringBuilder.append("&udid=").append(udid);
        stringBuilder.append("&uid=").append(accountID).append("&interval=0");
        new TPNSTask().execute(stringBuilder.toString(), accountID);
    }

    /**
     * Sends the same request as unMapping, but udid is the caller's deviceuuid, so it can remove a
     * mapping for a different installation.
     */
    public static void unmappingUUID(String accountID, String deviceuuid) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TPNSManager.FOREIGN_PUSH);
        stringBuilder.append("cmd=rm_mapping");
        stringBuilder.append("&os=android");
        stringBuilder.append("&appid=").append(GOOGLE_PUSH_APPID);
        stringBuilder.append("&udid=").append(deviceuuid);
        stringBuilder.append("&uid=").append(accountID).append("&interval=0");
        new TPNSTask().execute(stringBuilder.toString(), accountID);
    }

}
