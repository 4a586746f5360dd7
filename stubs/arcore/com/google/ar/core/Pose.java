// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

/** A rigid transform: a translation and a unit quaternion (x, y, z, w). */
public final class Pose {
    private final float[] translation;
    private final float[] rotation;

    Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(new float[]{x, y, z}, new float[]{0f, 0f, 0f, 1f});
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public float[] getZAxis() {
        return rotate(0f, 0f, 1f);
    }

    /** This pose applied after other: other's translation is turned by this rotation. */
    public Pose compose(Pose other) {
        float[] moved = rotate(other.translation[0], other.translation[1], other.translation[2]);
        float[] a = rotation, b = other.rotation;
        float[] q = {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
        return new Pose(new float[]{tx() + moved[0], ty() + moved[1], tz() + moved[2]}, q);
    }

    float[] rotate(float x, float y, float z) {
        float qx = rotation[0], qy = rotation[1], qz = rotation[2], qw = rotation[3];
        // v' = v + 2w(q x v) + 2 q x (q x v)
        float cx = qy * z - qz * y, cy = qz * x - qx * z, cz = qx * y - qy * x;
        float dx = qy * cz - qz * cy, dy = qz * cx - qx * cz, dz = qx * cy - qy * cx;
        return new float[]{x + 2 * (qw * cx + dx), y + 2 * (qw * cy + dy), z + 2 * (qw * cz + dz)};
    }

    /** Column-major 4x4 matrix of this pose. */
    void toMatrix(float[] out, int offset) {
        float[] xAxis = rotate(1f, 0f, 0f), yAxis = rotate(0f, 1f, 0f), zAxis = getZAxis();
        float[] values = {xAxis[0], xAxis[1], xAxis[2], 0f, yAxis[0], yAxis[1], yAxis[2], 0f,
                zAxis[0], zAxis[1], zAxis[2], 0f, tx(), ty(), tz(), 1f};
        System.arraycopy(values, 0, out, offset, 16);
    }
}
