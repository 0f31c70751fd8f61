// Stand-in for Google Play services' vision BarcodeDetector: it reads QR codes, the one format that
// CameraActivity asks for, with zxing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    @Override
    protected SparseArray<Barcode> detect(byte[] luminance, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            Barcode barcode = new Barcode();
            barcode.displayValue = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)))).getText();
            found.append(0, barcode);
        } catch (ReaderException none) {
            // no QR code in this frame
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** QR codes are the only format that this stand-in reads. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
