// Stand-in for Firebase's FirebaseInstanceId: this app instance's messaging (device) token.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private final String token = "fcm:" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return FirebaseApp.getInstance().get(FirebaseInstanceId.class, FirebaseInstanceId::new);
    }

    /** Made once for the app instance; the same token on every call. */
    public String getToken() {
        return token;
    }
}
