package tw.com.caldara.onecampusmobile.ui;

import tw.com.caldara.firefly.child.GoogleReading.GoogleScanner;

/**
 * Scans a QR code with the camera (the library's scanner) and returns it: RESULT_OK with the code
 * under "1campus_action_link_account_code" (sign-in or account-link code). Backing out, or no
 * camera permission, returns RESULT_CANCELED.
 */
public class QRCodeHandlerActivity extends GoogleScanner {

    public static final String EXTRA_CODE = "1campus_action_link_account_code";

    @Override
    protected String resultKey() {
        return EXTRA_CODE;
    }
}
