// Stand-in for Google Mobile Vision's Barcode: one detected barcode and its value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String displayValue;

    Barcode(String value) {
        displayValue = value;
    }
}
