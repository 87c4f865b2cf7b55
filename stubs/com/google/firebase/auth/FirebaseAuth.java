// Stand-in for Firebase Auth's FirebaseAuth: the Firebase user signed in on this device; its input is signInWithPhoneNumber (a verified phone sign-in).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * Custom tokens are opaque to the app: the account functions issue "custom:" + the account's user UUID, and signing in
 * with one makes that UUID the user's uid. A phone user (signed in by the FirebaseUI stand-in) has the phone number as uid.
 */
public class FirebaseAuth {

    private static final String CUSTOM_TOKEN_PREFIX = "custom:";

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAuth.class, FirebaseAuth::new);
    }

    /** null when nobody is signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || !token.startsWith(CUSTOM_TOKEN_PREFIX) || token.length() == CUSTOM_TOKEN_PREFIX.length()) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect."));
        }
        return signIn(token.substring(CUSTOM_TOKEN_PREFIX.length()));
    }

    /** The sign-in FirebaseUI's phone screen makes once the number is verified (see com.firebase.ui.auth.AuthUI). */
    public Task<AuthResult> signInWithPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The phone number is missing."));
        }
        return signIn(phoneNumber.trim());
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private synchronized Task<AuthResult> signIn(String uid) {
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult());
    }
}
