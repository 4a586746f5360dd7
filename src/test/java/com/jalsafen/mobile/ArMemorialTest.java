/*
 * Drives the AR memorial screen from start to finish. A plug-in open call with a memorial config
 * starts GravesideArActivity, the tombstone is put in the camera's view and frames are rendered.
 * Done then hands a result back through MainActivity. openAndTrack is shared with AskTest and
 * CalibrationTest, while the tests here check what the result holds and which opens are rejected.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.google.ar.core.CameraFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArMemorialTest {
    /**
     * The config always names grave-a, but the call's graveId is the argument, so passing another
     * grave builds a config that does not match the call. With calibrate set, a video URL is added
     * as well.
     */
    static JSObject memorial(String graveId, boolean calibrate) {
        JSObject config = new JSObject();
        config.put("graveId", "grave-a");
        config.put("memorialId", Host.MEMORIAL_ID);
        config.put("bodyUrl", Host.fileUrl("body.png"));
        config.put("markerUrl", Host.fileUrl("tomb-a.png"));
        if (calibrate) config.put("videoUrl", Host.fileUrl("speaking.mp4"));
        JSObject data = new JSObject();
        data.put("graveId", graveId);
        data.put("config", config);
        data.put("calibrate", calibrate);
        return data;
    }

    /** Opens the memorial and points the camera at its tombstone. */
    static GravesideArActivity openAndTrack(Host host, boolean calibrate) {
        host.call("open", memorial("grave-a", calibrate));
        GravesideArActivity screen = host.screen(GravesideArActivity.class);
        Host.waitFor(() -> Host.texts(screen).contains("Point the camera at the tombstone"));
        // Two frames: the first call also sets up the renderer's surface (see Host.frame) before
        // drawing.
        CameraFeed.show("ar:grave-a", 0f, 0f, -1.5f);
        Host.frame(screen);
        Host.frame(screen);
        return screen;
    }

    @Test
    public void standsTheMemorialOnItsTombstone() {
        Host host = new Host();
        GravesideArActivity screen = openAndTrack(host, false);
        ArVideoRenderer renderer = Host.field(screen, "renderer");
        assertNotNull(Host.field(renderer, "bitmap"));
        assertNotNull("the body is anchored on the tombstone", Host.field(renderer, "anchor"));
        assertTrue(Host.texts(screen).contains("Found the tombstone"));
        Host.click(screen, "Done");
        JSObject result = host.finish(screen);
        assertEquals(true, result.getBool("completed"));
        assertEquals(true, result.getBool("tracked"));
        assertEquals("done", result.getString("reason"));
        // Without calibrate, the result carries no placement.
        assertFalse(result.has("placement"));
    }

    @Test
    public void rejectsAnotherGravesConfigAndReleaseBuildsWithoutOne() {
        Host host = new Host().call("open", memorial("grave-b", false));
        assertEquals("The AR configuration is invalid. Refresh the memorial and try again.", host.rejected);
        JSObject noConfig = new JSObject();
        noConfig.put("graveId", "grave-a");
        // An open that carries no config at all gets a different rejection from a mismatched one.
        host.call("open", noConfig);
        assertEquals("Standing AR is available only in the test build.", host.rejected);
    }
}
