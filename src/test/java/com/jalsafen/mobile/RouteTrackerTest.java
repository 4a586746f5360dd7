package com.jalsafen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RouteTrackerTest {
    private static final float[] ROUTE = {0, 0, 0, 10, 10, 10};

    /** Started at the first point facing north (camera -z) with the compass at 0. */
    private static RouteTracker started() {
        RouteTracker tracker = new RouteTracker(ROUTE);
        tracker.reset(0, 0f, 0f, 0f, -1f, 0);
        return tracker;
    }

    @Test
    public void headingIsReestimatedOnlyPastFourMetres() {
        // The camera's +x walk reaches the route's second point, which lies north.
        RouteTracker shortWalk = started();
        shortWalk.update(1, 3.5f, 0f);
        assertArrayEquals(new double[] {5, 10}, shortWalk.toRouteFrame(8.5f, 0f), 1e-6);
        RouteTracker longWalk = started();
        longWalk.update(1, 10f, 0f);
        assertArrayEquals(new double[] {0, 15}, longWalk.toRouteFrame(15f, 0f), 1e-6);
    }

    @Test
    public void mapsCameraPositionsOntoTheRoute() {
        RouteTracker tracker = started();
        // Camera -z is route +y.
        assertArrayEquals(new double[] {2, 8}, tracker.toRouteFrame(2f, -8f), 1e-6);
        assertEquals(Math.hypot(2, 2), tracker.distanceTo(1, 2f, -8f), 1e-6);
        assertEquals(0, tracker.headingError(1, 0f, 0f, 0f, -1f), 1e-6);
        assertEquals(45, tracker.headingError(2, 0f, 0f, 0f, -1f), 1e-6);
        assertEquals(-90, tracker.headingError(1, 0f, 0f, 1f, 0f), 1e-6);
        assertEquals(180, RouteTracker.normalizeAngle(-180), 1e-9);
    }

    @Test
    public void rejectsBadRoutes() {
        for (float[] route : new float[][] {null, {0, 0, 1}, {0, 0, 1, 1, 2}, {0, 0, Float.NaN, 1}, {0, 0, 200_000, 1}}) {
            assertThrows(IllegalArgumentException.class, () -> new RouteTracker(route));
        }
    }
}
