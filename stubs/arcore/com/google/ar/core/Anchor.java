// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

/** Keeps the pose it was made at until it is detached. */
public final class Anchor {
    private final Pose pose;
    private volatile boolean detached;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return detached ? TrackingState.STOPPED : TrackingState.TRACKING;
    }

    public void detach() {
        detached = true;
    }
}
