// Stand-in for Google Play services' vision CameraSource, which drives the phone's camera. Here the
// camera looks at the picture file that the system property "camera.picture" names: each new
// content of that file is a frame for the detector, and the camera stops when the file is gone or
// when it is stopped.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class CameraSource {
    private final Detector<?> detector;
    private Thread camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String name = System.getProperty("camera.picture");
        if (name == null || !new File(name).isFile()) throw new IOException("Camera not available: no picture");
        File picture = new File(name);
        camera = new Thread(() -> {
            byte[] last = null;
            try {
                while (true) {
                    byte[] bytes = Files.readAllBytes(picture.toPath());
                    BufferedImage image = Arrays.equals(bytes, last) ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                    if (image != null) {
                        last = bytes;
                        frame(image);
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException gone) {
                // the picture was removed, or the camera stopped: the camera is closed
            }
        }, "camera");
        camera.setDaemon(true);
        camera.start();
        return this;
    }

    public void stop() {
        if (camera != null) camera.interrupt();
    }

    /** Stops the camera; the detector holds nothing to let go here. */
    public void release() {
        stop();
    }

    private void frame(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                luminance[y * width + x] = (byte) (((rgb >> 16 & 0xff) + 2 * (rgb >> 8 & 0xff) + (rgb & 0xff)) / 4);
            }
        }
        detector.receiveFrame(luminance, width, height);
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** A picture needs no focus. */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        /** Frames keep the picture's own size. */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
