/*
 * Opens the AR memorial in calibration mode. It checks that a failed face fit leaves the placement
 * untouched and that adjustment buttons change the placement Done returns.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    @Test
    public void stepsMoveThePlacementThatDoneReturns() throws Exception {
        Host host = new Host();
        GravesideArActivity screen = ArMemorialTest.openAndTrack(host, true);
        float[] before = ((PlacementTransform) Host.field(screen, "placement")).toArray();
        Host.click(screen, "Fit face");
        Host.waitFor(() -> Host.texts(screen).contains("No face found"));
        // Compared with a delta of 0, so even the smallest change fails.
        assertArrayEquals(before, ((PlacementTransform) Host.field(screen, "placement")).toArray(), 0f);

        Host.click(screen, "Larger");
        Host.click(screen, "Larger");
        Host.click(screen, "Left");
        Host.click(screen, "Done");
        JSONArray placement = host.finish(screen).getJSONArray("placement");
        float[] defaults = PlacementTransform.defaultPlacement().toArray();
        // Starting from the defaults, two Larger clicks and one Left must add 0.2 to element 0 and
        // take 0.05 from element 1. The other eleven of the thirteen values must stay as they
        // were.
        assertEquals(13, placement.length());
        assertEquals(defaults[0] + 0.2, placement.getDouble(0), 1e-4);
        assertEquals(defaults[1] - 0.05, placement.getDouble(1), 1e-4);
        for (int i = 2; i < 13; i++) assertEquals(defaults[i], placement.getDouble(i), 1e-4);
    }
}
