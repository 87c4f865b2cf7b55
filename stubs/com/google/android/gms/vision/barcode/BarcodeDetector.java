// Stand-in for Google Mobile Vision's BarcodeDetector: detects the QR codes the camera shows.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /** The shown QR code as one barcode when the detector looks for QR codes (formats 0 = all), else nothing. */
    @Override
    protected SparseArray<Barcode> detect(String scannedValue) {
        SparseArray<Barcode> items = new SparseArray<>();
        if (formats == 0 || (formats & Barcode.QR_CODE) != 0) {
            items.append(0, new Barcode(scannedValue));
        }
        return items;
    }

    public static class Builder {

        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
