package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.google.ar.core.CameraFeed;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    private static JSObject reference(double heading) {
        JSObject data = new JSObject();
        data.put("heading", heading);
        data.put("referenceLabel", " the chapel ");
        return data;
    }

    private static void walkTo(GravesideSurveyActivity screen, float x, float z) {
        CameraFeed.place(x, 0f, z, 0f);
        Host.frame(screen);
    }

    @Test
    public void pinsTheWalkAgainstTheReferenceHeading() throws Exception {
        Host host = new Host().call("survey", reference(90));
        GravesideSurveyActivity screen = host.screen(GravesideSurveyActivity.class);
        // Facing -z at the start, heading 90: ahead is east (+x), the right is south (-z).
        walkTo(screen, 0f, 0f);
        Host.click(screen, "Start here");
        walkTo(screen, 0f, -5f);
        Host.click(screen, "Pin here");
        walkTo(screen, 0f, -5.5f);
        Host.click(screen, "Pin here");
        assertTrue(Host.texts(screen).contains("Walk at least 1 m"));
        walkTo(screen, 3f, -5f);
        Host.click(screen, "Pin here");
        Host.click(screen, "Undo pin");
        walkTo(screen, 4f, -5f);
        Host.click(screen, "Pin here");
        Host.click(screen, "Finish");
        JSObject result = host.finish(screen);
        JSONArray pins = result.getJSONArray("pins");
        assertEquals(2, pins.length());
        assertEquals(5, pins.getJSONArray(0).getDouble(0), 1e-4);
        assertEquals(0, pins.getJSONArray(0).getDouble(1), 1e-4);
        assertEquals(5, pins.getJSONArray(1).getDouble(0), 1e-4);
        assertEquals(-4, pins.getJSONArray(1).getDouble(1), 1e-4);
        assertEquals("finished", result.getString("reason"));
        assertEquals("reference", result.getString("headingSource"));
    }

    @Test
    public void cancelAndABadHeading() {
        Host host = new Host().call("survey", reference(90));
        GravesideSurveyActivity screen = host.screen(GravesideSurveyActivity.class);
        Host.click(screen, "Cancel");
        assertEquals("cancelled", host.finish(screen).getString("reason"));
        host.call("survey", reference(400));
        assertEquals("The reference point for this walk is invalid.", host.rejected);
    }
}
