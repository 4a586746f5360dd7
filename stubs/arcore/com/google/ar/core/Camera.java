// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

import android.opengl.Matrix;

/** The camera of one frame. */
public final class Camera {
    private final Pose pose;
    private final TrackingState state;
    private final float aspect;

    Camera(Pose pose, TrackingState state, float aspect) {
        this.pose = pose;
        this.state = state;
        this.aspect = aspect;
    }

    public TrackingState getTrackingState() {
        return state;
    }

    public Pose getPose() {
        return pose;
    }

    public void getViewMatrix(float[] out, int offset) {
        float[] model = new float[16];
        pose.toMatrix(model, 0);
        Matrix.invertM(out, offset, model, 0);
    }

    /** A 60-degree vertical field of view at the display's aspect. */
    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        Matrix.perspectiveM(out, offset, 60f, aspect, near, far);
    }
}
