// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

/**
 * What the phone's camera sees, set by whoever plays the phone (a test, a try): where the camera
 * stands and faces, whether it tracks, which database image is in view and where, and whether
 * another app holds the camera.
 * Session.update builds each frame from it.
 */
public final class CameraFeed {
    public static volatile Pose cameraPose = Pose.makeTranslation(0f, 0f, 0f);
    public static volatile boolean tracking = true;
    public static volatile String imageInView;
    public static volatile Pose imagePose;
    public static volatile boolean inUseByAnotherApp;

    private CameraFeed() {
    }

    /** The camera at (x, y, z), turned by yawDegrees about the vertical axis; 0 looks down -z. */
    public static void place(float x, float y, float z, float yawDegrees) {
        double half = Math.toRadians(yawDegrees) / 2;
        cameraPose = new Pose(new float[]{x, y, z}, new float[]{0f, (float) Math.sin(half), 0f, (float) Math.cos(half)});
    }

    /** The image added under name is in view, centred at (x, y, z); null name: none is. */
    public static void show(String name, float x, float y, float z) {
        imagePose = Pose.makeTranslation(x, y, z);
        imageInView = name;
    }

    public static void reset() {
        place(0f, 0f, 0f, 0f);
        tracking = true;
        imageInView = null;
        imagePose = null;
        inUseByAnotherApp = false;
    }
}
