/*
 * Holds thirteen clamped floats: scale, three offsets and a rotation, then a crop rectangle at
 * indexes 5 to 8 and a mask rectangle at 9 to 12, both as fractions. fitBetween rebuilds both
 * rectangles from two face arrays through writeFittedRange and sends the result back through the
 * constructor.
 */
package com.jalsafen.mobile;

/** Thirteen-value face placement with clamped crop and mask rectangles. */
final class PlacementTransform {
    final float scale;
    final float offsetX;
    final float offsetY;
    final float offsetZ;
    final float rotationDegrees;
    final float cropX;
    final float cropY;
    final float cropWidth;
    final float cropHeight;
    final float maskX;
    final float maskY;
    final float maskWidth;
    final float maskHeight;

    PlacementTransform(float[] values) {
        if (values.length != 13) throw new IllegalArgumentException("Invalid placement.");
        for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid placement.");
        scale = clamp(values[0], 0.3f, 2.5f);
        offsetX = clamp(values[1], -3f, 3f);
        offsetY = clamp(values[2], -3f, 3f);
        offsetZ = clamp(values[3], -3f, 3f);
        rotationDegrees = clamp(values[4], -180f, 180f);
        // Capping x at 0.95 keeps the width bound 1 - x at least 0.05, above the 0.02 minimum;
        // cropX 0.9 with width 0.5 ends as width 0.1, so the rectangle stays inside 0..1.
        cropX = clamp(values[5], 0f, .95f);
        cropY = clamp(values[6], 0f, .95f);
        cropWidth = clamp(values[7], .02f, 1f - cropX);
        cropHeight = clamp(values[8], .02f, 1f - cropY);
        maskX = clamp(values[9], 0f, .95f);
        maskY = clamp(values[10], 0f, .95f);
        maskWidth = clamp(values[11], .02f, 1f - maskX);
        maskHeight = clamp(values[12], .02f, 1f - maskY);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static PlacementTransform defaultPlacement() {
        return new PlacementTransform(new float[]{1.65f, .5f, -.6f, 0f, 0f, .35f, .04f, .3f, .16f, .2f, .15f, .6f, .65f});
    }

    /**
     * atan2 takes the x difference first, so the angle is measured from the +y axis: (0,0) to
     * (0,1) gives 0 and (0,0) to (1,0) gives 90.
     */
    static float angleBetween(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
    }

    private static void writeFittedRange(
            float[] out, int start, float[] face, float minX, float minY, float maxX, float maxY) {
        // Face {100, 50, 40, 200, 400} with minX -1 and maxX 1 gives x (100 - 40) / 200 = 0.3 and
        // width 2 * 40 / 200 = 0.4.
        out[start] = (face[0] + face[2] * minX) / face[3];
        out[start + 1] = (face[1] + face[2] * minY) / face[4];
        out[start + 2] = (maxX - minX) * face[2] / face[3];
        out[start + 3] = (maxY - minY) * face[2] / face[4];
    }

    boolean isDefault() {
        float[] current = toArray();
        float[] reset = defaultPlacement().toArray();
        // Starting at 5 means scale, offsets and rotation never affect the result; only crop and
        // mask are compared, within 0.0001.
        for (int i = 5; i < current.length; i++) {
            if (Math.abs(current[i] - reset[i]) > .0001f) return false;
        }
        return true;
    }

    float[] toArray() {
        return new float[]{scale, offsetX, offsetY, offsetZ, rotationDegrees, cropX, cropY, cropWidth, cropHeight, maskX, maskY, maskWidth, maskHeight};
    }

    PlacementTransform fitBetween(float[] personalFace, float[] sourceFace) {
        float minX = -1.2f;
        float maxX = 1.2f;
        float minY = -1f;
        float maxY = 2f;
        for (float[] face : new float[][]{personalFace, sourceFace}) {
            // Each bound is narrowed so the mapped range stays within 0..1 for both faces; minX at
            // least -face[0] / face[2] keeps face[0] + face[2] * minX non-negative.
            minX = Math.max(minX, -face[0] / face[2]);
            maxX = Math.min(maxX, (face[3] - face[0]) / face[2]);
            minY = Math.max(minY, -face[1] / face[2]);
            maxY = Math.min(maxY, (face[4] - face[1]) / face[2]);
        }
        float[] next = toArray();
        writeFittedRange(next, 5, personalFace, minX, minY, maxX, maxY);
        writeFittedRange(next, 9, sourceFace, minX, minY, maxX, maxY);
        return new PlacementTransform(next);
    }
}
