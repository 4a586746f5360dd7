/*
 * Walks GravesideNavActivity along a three-point route by moving the camera pose and rendering
 * frames, with the compass set through a rotation-vector sensor event. The tests check arrival by
 * walking and confirming stops by hand while tracking is lost. They also check recovery after a
 * pause and resume once another app frees the camera, and the rejection of a route whose steps do
 * not match its legs.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.google.ar.core.CameraFeed;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {
    private static JSObject route(int steps) throws Exception {
        JSObject data = new JSObject();
        data.put("points", new JSONArray("[[0,0],[0,10],[10,10]]"));
        data.put("labels", new JSONArray("[\"the gate\",\"the oak\",\"Rosa\"]"));
        // Three points make two legs, so route(2) gives one step per leg and route(1) leaves one
        // out.
        data.put("steps", steps == 2 ? new JSONArray("[\"Walk north.\",\"Turn right at the oak.\"]") : new JSONArray("[\"Walk north.\"]"));
        data.put("destination", "Rosa's grave");
        return data;
    }

    private static void walkTo(GravesideNavActivity screen, float x, float z) {
        CameraFeed.place(x, 0f, z, 0f);
        Host.frame(screen);
        // Advancing the clock by 200 ms runs delayed posts from the frame before the test reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void walksTheRouteToArrival() throws Exception {
        Host host = new Host().call("navigate", route(2));
        GravesideNavActivity screen = host.screen(GravesideNavActivity.class);
        // An upright phone facing north: a quarter turn about the device's x axis.
        float half = (float) Math.sin(Math.PI / 4);
        screen.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {half, 0f, 0f, half}).build());
        walkTo(screen, 0f, 0f);
        Host.click(screen, "Start at the gate");
        // 8 m north is within 3 m of the oak, so the walk moves on to Rosa, ahead and to the right.
        walkTo(screen, 0f, -8f);
        assertTrue(Host.texts(screen).contains("m to Rosa"));
        float arrow = Host.field(Host.field(screen, "arrowView"), "heading");
        // From (0, 8) to Rosa at (10, 10) is 10 m east and 2 m north. That is a bearing of
        // atan2(10, 2), about 78.7° clockwise from north, and the arrow must be within 0.5° of it.
        assertEquals(Math.toDegrees(Math.atan2(10, 2)), arrow, 0.5);
        // Camera (9, -10) is route point (9, 10), 1 m from Rosa at (10, 10), since route north is
        // camera -z.
        walkTo(screen, 9f, -10f);
        Host.click(screen, "I'm at Rosa");
        walkTo(screen, 9f, -10f);
        Host.click(screen, "Done \u2014 scan the tombstone");
        JSObject result = host.finish(screen);
        assertEquals(true, result.getBool("arrived"));
        assertEquals("arrived", result.getString("reason"));
    }

    @Test
    public void confirmsStopsByHandWhileTrackingIsLost() throws Exception {
        Host host = new Host().call("navigate", route(2));
        GravesideNavActivity screen = host.screen(GravesideNavActivity.class);
        screen.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0f, 0f, 0f, 1f}).build());
        walkTo(screen, 0f, 0f);
        Host.click(screen, "Start at the gate");
        // Tracking stays off for the rest of the test, so each stop is confirmed with its button.
        CameraFeed.tracking = false;
        walkTo(screen, 0f, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.texts(screen).contains("Tracking lost"));
        Host.click(screen, "I'm at the oak");
        walkTo(screen, 0f, 0f);
        Host.click(screen, "I'm at Rosa");
        walkTo(screen, 0f, 0f);
        Host.click(screen, "Done \u2014 scan the tombstone");
        assertEquals(true, host.finish(screen).getBool("arrived"));
    }

    @Test
    public void keepsTheFailureShownWhileAnotherAppHoldsTheCamera() throws Exception {
        Host host = new Host().call("navigate", route(2));
        // Set before the screen is built, so its first start of AR meets the busy camera.
        CameraFeed.inUseByAnotherApp = true;
        GravesideNavActivity screen = host.screen(GravesideNavActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.texts(screen).contains("AR could not start on this phone"));
        // Once the camera is free again, coming back to the screen starts AR.
        CameraFeed.inUseByAnotherApp = false;
        // Pausing and resuming by hand drives the retry.
        screen.onPause();
        screen.onResume();
        walkTo(screen, 0f, 0f);
        assertTrue(Host.texts(screen).contains("Start at the gate"));
    }

    @Test
    public void rejectsARouteWithAStepMissing() throws Exception {
        Host host = new Host().call("navigate", route(1));
        assertEquals("This route cannot be shown in AR. Follow the written steps instead.", host.rejected);
    }
}
