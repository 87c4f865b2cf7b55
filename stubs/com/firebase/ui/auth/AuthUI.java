// Stand-in for FirebaseUI's AuthUI: builds the intent that starts the FirebaseUI sign-in screens.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

/*
 * The FirebaseUI screens themselves (phone number, SMS code) are not part of the stand-in. build() gives an Intent
 * (action ACTION_SIGN_IN) that the app starts for a result as with the real library; the result is made the way those
 * screens end, with IdpResponse:
 *  - IdpResponse.phoneSignIn(number): the number was verified; FirebaseAuth now has the phone user (uid = the number)
 *    and the returned Intent is the data of RESULT_OK;
 *  - RESULT_CANCELED with no data: the user backed out.
 * Under Robolectric a test hands it back with shadowOf(activity).receiveResult(startedIntent, resultCode, data).
 */
public class AuthUI {

    private static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /** The screens stand-in offers the phone sign-in alone, whatever is asked. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }

    /** One sign-in provider offered on the screens, by its provider id (e.g. PhoneAuthProvider.PROVIDER_ID). */
    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class Builder {

            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
