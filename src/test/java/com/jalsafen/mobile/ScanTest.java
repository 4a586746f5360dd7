package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.google.ar.core.CameraFeed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static JSObject markers(String... idsAndUrls) throws Exception {
        JSONArray markers = new JSONArray();
        for (int i = 0; i < idsAndUrls.length; i += 2) {
            markers.put(new JSONObject().put("graveId", idsAndUrls[i]).put("imageUrl", idsAndUrls[i + 1]));
        }
        JSObject data = new JSObject();
        data.put("markers", markers);
        return data;
    }

    @Test
    public void recognizesTheTombstoneInView() throws Exception {
        Host host = new Host().call("scan", markers("grave-a", Host.fileUrl("tomb-a.png"), "grave-b", Host.fileUrl("tomb-b.png")));
        GravesideScanActivity screen = host.screen(GravesideScanActivity.class);
        Host.waitFor(() -> Host.texts(screen).contains("Point the camera at the tombstone"));
        CameraFeed.show("scan:grave-b", 0f, 0f, -1f);
        Host.frame(screen);
        JSObject result = host.finish(screen);
        assertEquals("grave-b", result.getString("graveId"));
        assertEquals("recognized", result.getString("reason"));
    }

    @Test
    public void closeEmptyListAndInsecureMarker() throws Exception {
        Host host = new Host().call("scan", markers("grave-a", Host.fileUrl("tomb-a.png")));
        GravesideScanActivity screen = host.screen(GravesideScanActivity.class);
        Host.click(screen, "Close");
        JSObject closed = host.finish(screen);
        assertEquals(JSONObject.NULL, closed.get("graveId"));
        assertEquals("closed", closed.getString("reason"));

        host.call("scan", markers());
        assertTrue(Host.texts(host.screen(GravesideScanActivity.class)).contains("No memorials to scan yet"));

        host.call("scan", markers("grave-a", "http://localhost/files/tomb-a.png"));
        assertEquals("Tombstone scanning could not start. Refresh and try again.", host.rejected);
    }
}
