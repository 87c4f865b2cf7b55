package tw.com.caldara.firefly.child.GoogleReading;

import android.content.Intent;
import android.os.Bundle;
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
 * Camera QR scanner (Google Mobile Vision). Finishes with RESULT_OK and the scanned text in
 * SCAN_RESULT ("code@dsns"); back gives RESULT_CANCELED.
 */
public class GoogleScanner extends AppCompatActivity {

    public static final String SCAN_RESULT = "SCAN_RESULT";
    private CameraSource mCameraSource;
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_handler);
        setResult(RESULT_CANCELED);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> items = detections.getDetectedItems();
                if (items.size() == 0) return;
                final String code = items.valueAt(0).displayValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDone) return;
                        mDone = true;
                        setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, code));
                        finish();
                    }
                });
            }
        });
        mCameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCameraSource.start(((SurfaceView) findViewById(R.id.qrcode_camera_view)).getHolder());
        } catch (IOException | SecurityException ex) {
            Log.e("GoogleScanner", "camera: " + ex.getMessage());
        }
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
}
