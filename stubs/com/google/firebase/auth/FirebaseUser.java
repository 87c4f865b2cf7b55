// Stand-in for Firebase Auth's FirebaseUser: the signed-in user and its ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The ID token is "idtoken:" + uid, the form the account-functions stand-in takes in get_auth_token/{idToken}.
     * It does not expire, so forceRefresh gives the same token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("idtoken:" + uid));
    }
}
