// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (a push service, not rebuilt here):
// getToken gives this install's token, made once when first asked.
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * A random UUID in an already finished task, whereas Firebase's token comes from its servers
     * asynchronously.
     */
    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return new Task<>(token);
    }
}
