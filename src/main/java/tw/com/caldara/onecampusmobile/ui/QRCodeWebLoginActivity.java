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
 * 掃描網頁版登入的 QR Code。The QR code the web page shows holds the id of its sign-in document;
 * the scan returns RESULT_OK with it under "1campus_web2_loging_code" (PageSettingFragment then
 * writes the access token into that document). Backing out, or no camera permission, returns
 * RESULT_CANCELED.
 */
public class QRCodeWebLoginActivity extends AppCompatActivity {

    public static final String EXTRA_CODE = "1campus_web2_loging_code";
    private static final String TAG = "QRCodeWebLoginActivity";
    private static final int REQUEST_CAMERA = 1024;

    private CameraSource mCameraSource;
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_handler);
        setTitle(R.string.label_settings_scan_login);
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
                // 相機的執行緒：回到 UI thread 再結束畫面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onScanned(code);
                    }
                });
            }
        });
        mCameraSource = new CameraSource.Builder(this, detector)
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
            mCameraSource.start(cameraView.getHolder());
        } catch (IOException | SecurityException ex) {
            Log.e(TAG, "camera: " + ex.getMessage());
        }
    }

    private void onScanned(String code) {
        if (mDone || code == null || code.trim().isEmpty()) return;
        mDone = true;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODE, code.trim()));
        finish();
    }
}
