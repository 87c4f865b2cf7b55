package tw.com.caldara.onecampusmobile.ui;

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

import tw.com.caldara.onecampusmobile.R;

/**
 * Scans a QR code with the camera and returns it: RESULT_OK with the code under
 * "1campus_action_link_account_code" (sign-in or account-link code). Backing out, or no camera
 * permission, returns RESULT_CANCELED.
 */
public class QRCodeHandlerActivity extends AppCompatActivity {

    public static final String EXTRA_CODE = "1campus_action_link_account_code";
    private static final String TAG = "QRCodeHandlerActivity";
    private static final int REQUEST_CAMERA = 1024;

    private CameraSource cameraSource;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_handler);
        setResult(RESULT_CANCELED);

        BarcodeDetector detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> items = detections.getDetectedItems();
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
        cameraSource = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .build();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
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
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        SurfaceView cameraView = (SurfaceView) findViewById(R.id.qrcode_camera_view);
        try {
            cameraSource.start(cameraView.getHolder());
        } catch (IOException | SecurityException ex) {
            Log.e(TAG, "camera: " + ex.getMessage());
        }
    }

    /** The result extra the scanned code is returned under. */
    protected String resultKey() {
        return EXTRA_CODE;
    }

    private void onScanned(String code) {
        if (done || code == null || code.trim().isEmpty()) return;
        done = true;
        setResult(RESULT_OK, new Intent().putExtra(resultKey(), code.trim()));
        finish();
    }
}
