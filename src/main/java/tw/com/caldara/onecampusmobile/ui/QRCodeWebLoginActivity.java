package tw.com.caldara.onecampusmobile.ui;

import android.os.Bundle;

import tw.com.caldara.firefly.child.GoogleReading.GoogleScanner;
import tw.com.caldara.onecampusmobile.R;

/**
 * 掃描網頁版登入的 QR Code。The QR code the web page shows holds the id of its sign-in document;
 * the scan returns RESULT_OK with it under "1campus_web2_loging_code" (PageSettingFragment then
 * writes the access token into that document). Backing out, or no camera permission, returns
 * RESULT_CANCELED.
 */
public class QRCodeWebLoginActivity extends GoogleScanner {

    public static final String EXTRA_CODE = "1campus_web2_loging_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_settings_scan_login);
    }

    @Override
    protected String resultKey() {
        return EXTRA_CODE;
    }
}
