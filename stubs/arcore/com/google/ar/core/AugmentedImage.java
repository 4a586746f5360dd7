// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

/** An image of the session's database that the camera has seen. */
public final class AugmentedImage implements Trackable {
    public enum TrackingMethod { NOT_TRACKING, FULL_TRACKING, LAST_KNOWN_POSE }

    private final String name;
    volatile TrackingMethod method = TrackingMethod.NOT_TRACKING;
    volatile Pose centerPose;

    AugmentedImage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public TrackingState getTrackingState() {
        return method == TrackingMethod.NOT_TRACKING ? TrackingState.PAUSED : TrackingState.TRACKING;
    }

    public TrackingMethod getTrackingMethod() {
        return method;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
