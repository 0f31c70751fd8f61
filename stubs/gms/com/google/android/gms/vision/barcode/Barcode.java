// Stand-in for Google Play services' vision Barcode: only what CameraActivity reads.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 1;

    /** The decoded text. */
    public String displayValue;
}
