// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served on
// Maven Central): only the members the app calls. The registration token is generated here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * With auto-init on, a token is made at once if there is none.
     */
    public synchronized void setAutoInitEnabled(boolean enable) {
        if (enable && token == null) {
            token = newToken();
        }
    }

    /**
     * @return a finished task holding this install's token, made when there is none yet
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = newToken();
        }
        return Tasks.forResult(token);
    }

    /**
     * Drops the token; the next getToken makes a new one.
     */
    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    private static String newToken() {
        // Made locally here, 64 hex characters; FCM issues tokens from its servers.
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }
}
