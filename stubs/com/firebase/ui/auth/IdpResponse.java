// Stand-in for FirebaseUI's IdpResponse: the result the FirebaseUI sign-in screens finish with (see AuthUI); its input is phoneSignIn (a verified phone number).
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

public class IdpResponse {

    private static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.extra.PHONE_NUMBER";

    /** The error code of a response that is not an error. */
    private static final int NO_ERROR = -1;

    private final int errorCode;

    private IdpResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    /** null when the screens gave no response (the user backed out). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        if (data.hasExtra(EXTRA_PHONE_NUMBER)) {
            return new IdpResponse(NO_ERROR);
        }
        return null;
    }

    /** -1, no error: the stand-in's screens end in a sign-in or a back-out only (the library's 10 no network, 20 unknown). */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * How the phone screens end once phoneNumber is verified: the phone user is signed in to FirebaseAuth (uid = the
     * number) and the returned Intent is the result data (RESULT_OK).
     */
    public static Intent phoneSignIn(String phoneNumber) {
        FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
        return new Intent().putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
    }
}
