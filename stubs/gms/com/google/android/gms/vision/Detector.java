// Stand-in for Google Play services' vision Detector, which no registry here serves: only what
// CameraActivity and the camera stand-in use.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one frame, given as its luminance plane: one byte a pixel, row by row. */
    protected abstract SparseArray<T> detect(byte[] luminance, int width, int height);

    /** Hands one frame's result, empty when nothing is found, to the processor on the caller's thread. */
    void receiveFrame(byte[] luminance, int width, int height) {
        SparseArray<T> items = detect(luminance, width, height);
        if (processor != null) processor.receiveDetections(new Detections<>(items));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
