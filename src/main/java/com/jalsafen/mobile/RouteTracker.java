/*
 * Keeps a rotation and an offset that map raw positions, with y negated, onto a fixed polyline of
 * route points. update and reset pin the mapped position to a chosen point; update re-estimates
 * the rotation from movement between two points, while reset takes it from a known facing
 * direction. The query methods read positions and directions through that same mapping. Indexes
 * are not checked, so one outside 0..pointCount()-1 throws ArrayIndexOutOfBoundsException.
 */
package com.jalsafen.mobile;

/** Aligns camera-local positions with a 2D route given as x,y pairs. */
final class RouteTracker {
    private final double[] points;
    private double lastX;
    private double lastY;
    /**
     * Stays -1 until the first update or reset, which stops update from estimating a heading with
     * no earlier point.
     */
    private int lastIndex = -1;
    private boolean started;
    /**
     * Degrees subtracted from a raw bearing to give a route bearing; 0 until set.
     */
    private double heading;
    private double offsetX;
    private double offsetY;

    RouteTracker(float[] path) {
        // Flat x,y pairs: an odd length or fewer than four values is rejected.
        if (path == null || path.length < 4 || path.length % 2 != 0) {
            throw new IllegalArgumentException("A route needs at least two points.");
        }
        points = new double[path.length];
        for (int i = 0; i < path.length; ++i) {
            // A NaN, an infinity or a magnitude above 100000 rejects the whole route.
            if (!Float.isFinite(path[i]) || Math.abs(path[i]) > 100_000f) {
                throw new IllegalArgumentException("Invalid route point.");
            }
            points[i] = path[i];
        }
    }

    static double bearing(double x, double y) {
        // Angle measured from +y toward +x: (0,1) gives 0, (1,0) gives 90, (0,-1) gives 180.
        return Math.toDegrees(Math.atan2(x, y));
    }

    private double[] rotated(double x, double y) {
        // Rotating counterclockwise by heading lowers a vector's bearing by heading, turning a raw
        // bearing into a route bearing.
        double r = Math.toRadians(heading);
        return new double[] {x * Math.cos(r) - y * Math.sin(r),
                x * Math.sin(r) + y * Math.cos(r)};
    }

    private void anchorAt(int point, double rawX, double rawY) {
        final double[] rotated = rotated(rawX, rawY);
        // Offsets are chosen so the rotated raw position lands exactly on the route point.
        offsetX = points[point * 2] - rotated[0];
        offsetY = points[point * 2 + 1] - rotated[1];
    }

    static double normalizeAngle(double angle) {
        // Java's % keeps the dividend's sign, so both ends are folded into (-180, 180]: 540 gives
        // 180, -540 gives 180 and 190 gives -170.
        double value = angle % 360.0;
        if (value <= -180.0) value += 360.0;
        if (value > 180.0) value -= 360.0;
        return value;
    }

    void update(int index, float rawX, float rawY) {
        double x = rawX, y = -rawY;
        if (lastIndex >= 0 && lastIndex != index) {
            final double moved = Math.hypot(x - lastX, y - lastY);
            final double course = Math.hypot(
                    points[index * 2] - points[lastIndex * 2],
                    points[index * 2 + 1] - points[lastIndex * 2 + 1]);
            // Moves under 4 units on either side keep the old heading. Example: a raw move of
            // (10,0) after the flip has bearing 90 and a route step from (0,0) to (0,20) has
            // bearing 0, so heading becomes 90 and rotating (10,0) gives (0,10).
            if (moved >= 4.0 && course >= 4.0) {
                heading = normalizeAngle(
                        bearing(x - lastX, y - lastY) - bearing(
                                points[index * 2] - points[lastIndex * 2],
                                points[index * 2 + 1] - points[lastIndex * 2 + 1]));
            }
        }
        // Re-anchors on every call, even when the heading was kept.
        anchorAt(index, x, y);
        lastX = x;
        lastY = y;
        lastIndex = index;
        started = true;
    }

    int pointCount() {
        return points.length / 2;
    }

    double distanceTo(int index, float rawX, float rawY) {
        final double[] current = toRouteFrame(rawX, rawY);
        return Math.hypot(points[index * 2] - current[0], points[index * 2 + 1] - current[1]);
    }

    /** Signed bearing of a direction relative to the current heading, -180..180 degrees. */
    double bearingTo(float rawX, float rawY) {
        return normalizeAngle(bearing(rawX, -rawY) - heading);
    }

    boolean hasStarted() {
        return started;
    }

    void reset(int index, float rawX, float rawY, float towardX, float towardY, double yaw) {
        // The raw direction toward is taken to face route bearing yaw.
        heading = normalizeAngle(bearing(towardX, -towardY) - yaw);
        final double x = rawX, y = -rawY;
        anchorAt(index, x, y);
        lastX = x;
        lastY = y;
        lastIndex = index;
        started = true;
    }

    double[] toRouteFrame(float rawX, float rawY) {
        // Before any update or reset, heading and offsets are 0, so this returns (rawX, -rawY).
        final double[] rotated = rotated(rawX, -rawY);
        return new double[] {offsetX + rotated[0], offsetY + rotated[1]};
    }

    double headingError(int index, float rawX, float rawY, float towardX, float towardY) {
        final double[] current = toRouteFrame(rawX, rawY);
        // Gives 0 when the route point lies straight along the toward direction; a positive value
        // means it is clockwise from it.
        return normalizeAngle(bearing(
                        points[index * 2] - current[0], points[index * 2 + 1] - current[1])
                - bearingTo(towardX, towardY));
    }
}
