package tw.com.caldara.firefly.child.ZBar;

import tw.com.caldara.firefly.child.GoogleReading.GoogleScanner;

/**
 * The QR scanner started below Android 6.0; it shares GoogleScanner's camera and its SCAN_RESULT contract.
 */
public class BarcodeScanner extends GoogleScanner {
}
