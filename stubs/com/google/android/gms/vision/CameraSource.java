// Stand-in for Google Mobile Vision's CameraSource: the camera feeding a detector while started; its input is scan (a code shown to the camera).
package com.google.android.gms.vision;

import android.app.ActivityThread;
import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * There is no camera: scan(value) is the device hook, showing a QR code holding value to every started camera of the
 * running app; each camera's detector then hands its detections to its processor on the camera's own thread, as the
 * real camera does, and scan returns when they are done.
 */
public class CameraSource {

    private static final List<CameraSource> started = new ArrayList<>();

    private final Context appContext;
    private final Detector<?> detector;

    private CameraSource(Context context, Detector<?> detector) {
        this.appContext = context.getApplicationContext();
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (started) {
            if (!started.contains(this)) {
                started.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
    }

    /** Shows the started cameras a QR code holding value (cameras of an app no longer running are dropped). */
    public static void scan(String value) {
        List<CameraSource> cameras = new ArrayList<>();
        synchronized (started) {
            for (Iterator<CameraSource> it = started.iterator(); it.hasNext(); ) {
                CameraSource camera = it.next();
                if (camera.appContext != ActivityThread.currentApplication()) {
                    it.remove();
                } else {
                    cameras.add(camera);
                }
            }
        }
        for (final CameraSource camera : cameras) {
            final Throwable[] failure = new Throwable[1];
            Thread frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.detector.receiveFrame(value);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            }, "CameraSource");
            frameThread.start();
            try {
                frameThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (failure[0] != null) {
                throw new RuntimeException("The camera's processor failed", failure[0]);
            }
        }
    }

    public static class Builder {

        private final Context context;
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(context, detector);
        }
    }
}
