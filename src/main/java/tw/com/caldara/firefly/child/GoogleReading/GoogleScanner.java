/*
 * Shows a camera preview and decodes QR codes with a Mobile Vision detector. Its processor posts
 * the first code of each frame to the UI thread, where onScanned accepts the first non-blank one
 * and finishes. The camera source is built once in onCreate, started in onResume or after the
 * permission is granted, stopped in onPause and released in onDestroy. Without the camera
 * permission it asks once, and a refusal finishes the activity.
 */
package tw.com.caldara.firefly.child.GoogleReading;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import tw.com.caldara.firefly.R;

/**
 * Camera QR scanner (Google Mobile Vision). Finishes with RESULT_OK and the scanned text under
 * resultKey(), here SCAN_RESULT ("code@dsns"). Backing out, or no camera permission, gives
 * RESULT_CANCELED.
 */
public class GoogleScanner extends AppCompatActivity {

    public static final String SCAN_RESULT = "SCAN_RESULT";
    private static final int REQUEST_CAMERA = 1024;
    private CameraSource mCameraSource;
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_handler);
        // Set first, so that finish() after a refused permission or the back key returns
        // RESULT_CANCELED; only onScanned replaces it.
        setResult(RESULT_CANCELED);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> items = detections.getDetectedItems();
                // Frames without a QR code are skipped; when a frame holds several codes, only
                // index 0 is used.
                if (items.size() == 0) return;
                final String code = items.valueAt(0).displayValue;
                // Detections arrive on the camera's thread, one per frame.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onScanned(code);
                    }
                });
            }
        });
        // The source is built even without permission; startCamera checks the permission again
        // before starting it.
        mCameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult; until then, startCamera from
            // onResume returns early because the permission is not yet held.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting again in onResume frees the camera while the screen is
        // hidden.
        mCameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraSource.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults, as when the request is cancelled, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // A start error is only logged, so the screen stays open without a preview.
            mCameraSource.start(((SurfaceView) findViewById(R.id.qrcode_camera_view)).getHolder());
        } catch (IOException | SecurityException ex) {
            Log.e("GoogleScanner", "camera: " + ex.getMessage());
        }
    }

    /** The result extra the scanned text is returned under. */
    protected String resultKey() {
        return SCAN_RESULT;
    }

    private void onScanned(String code) {
        // Several frames can post runnables before finish takes effect; mDone lets only the first
        // accepted code set the result. Blank codes are ignored and scanning goes on.
        if (mDone || code == null || code.trim().isEmpty()) return;
        mDone = true;
        // The text is trimmed, so " abc@x " is returned as "abc@x".
        setResult(RESULT_OK, new Intent().putExtra(resultKey(), code.trim()));
        finish();
    }
}
