package com.jalsafen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlacementTransformTest {
    @Test
    public void clampsEveryValueAndRejectsBadArrays() {
        PlacementTransform clamped = new PlacementTransform(new float[] {10, -9, 9, 0, 400, .99f, 0, 1, 1, -1, .5f, .01f, .9f});
        assertArrayEquals(new float[] {2.5f, -3, 3, 0, 180, .95f, 0, .05f, 1, 0, .5f, .02f, .5f}, clamped.toArray(), 1e-6f);
        assertThrows(IllegalArgumentException.class, () -> new PlacementTransform(new float[12]));
        float[] infinite = PlacementTransform.defaultPlacement().toArray();
        infinite[3] = Float.POSITIVE_INFINITY;
        assertThrows(IllegalArgumentException.class, () -> new PlacementTransform(infinite));
    }

    @Test
    public void fitBetweenMapsOneSharedFaceRangeIntoBothImages() {
        // The body's face sits 20 px from its left edge, so the range narrows to half a face there.
        float[] fitted = PlacementTransform.defaultPlacement()
                .fitBetween(new float[] {20, 50, 40, 400, 200}, new float[] {200, 100, 50, 400, 400}).toArray();
        assertArrayEquals(new float[] {0, .05f, .17f, .6f, .4375f, .125f, .2125f, .375f},
                java.util.Arrays.copyOfRange(fitted, 5, 13), 1e-5f);
        assertEquals(1.65f, fitted[0], 0f);
    }

    @Test
    public void isDefaultLooksOnlyAtCropAndMask() {
        float[] values = PlacementTransform.defaultPlacement().toArray();
        values[0] = 2f;
        values[4] = 30f;
        assertTrue(new PlacementTransform(values).isDefault());
        values[9] = .3f;
        assertFalse(new PlacementTransform(values).isDefault());
    }
}
