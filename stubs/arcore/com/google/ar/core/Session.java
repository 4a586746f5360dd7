// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An AR session whose frames come from CameraFeed. */
public final class Session {
    private final Map<String, AugmentedImage> seen = new LinkedHashMap<>();
    private Config config;
    private boolean resumed;
    private boolean closed;
    private float aspect = 1f;

    public Session(Context context) throws UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.supports(context)) throw new UnavailableDeviceNotCompatibleException();
    }

    public synchronized void configure(Config config) {
        this.config = config;
    }

    public synchronized void resume() throws CameraNotAvailableException {
        if (closed) throw new IllegalStateException("The session is closed.");
        if (CameraFeed.inUseByAnotherApp) throw new CameraNotAvailableException();
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void close() {
        resumed = false;
        closed = true;
    }

    public synchronized void setDisplayGeometry(int rotation, int width, int height) {
        aspect = width / (float) height;
    }

    public void setCameraTextureName(int textureId) {
    }

    /**
     * The image in view counts only when the configured database holds its name; an image seen
     * before and now out of view keeps its last known pose.
     */
    public synchronized Frame update() {
        if (!resumed) throw new IllegalStateException("The session is not resumed.");
        TrackingState cameraState = CameraFeed.tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
        List<Trackable> updated = new ArrayList<>();
        String inView = CameraFeed.tracking ? CameraFeed.imageInView : null;
        AugmentedImageDatabase database = config == null ? null : config.database;
        if (inView != null && database != null && database.contains(inView)) {
            AugmentedImage image = seen.computeIfAbsent(inView, AugmentedImage::new);
            image.method = AugmentedImage.TrackingMethod.FULL_TRACKING;
            image.centerPose = CameraFeed.imagePose;
            updated.add(image);
        }
        for (AugmentedImage image : seen.values()) {
            if (!image.getName().equals(inView) && image.method == AugmentedImage.TrackingMethod.FULL_TRACKING) {
                image.method = AugmentedImage.TrackingMethod.LAST_KNOWN_POSE;
                updated.add(image);
            }
        }
        return new Frame(new Camera(CameraFeed.cameraPose, cameraState, aspect), System.nanoTime(), updated);
    }
}
