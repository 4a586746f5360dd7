/*
 * Calls getAvailability twice, first with the AR camera feature that the Host constructor switches
 * on and then after the package manager reports it absent. Both supported and status must follow
 * that feature.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    @Test
    public void answersFromThePhonesArSupport() {
        Host host = new Host().call("getAvailability", new JSObject());
        assertEquals(true, host.resolved.getBool("supported"));
        assertEquals("SUPPORTED_INSTALLED", host.resolved.getString("status"));

        // Only the feature flag changes between the two calls; camera permission and the rest stay
        // as Host set them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.camera.ar", false);
        host.call("getAvailability", new JSObject());
        assertEquals(false, host.resolved.getBool("supported"));
        assertEquals("UNSUPPORTED_DEVICE_NOT_CAPABLE", host.resolved.getString("status"));
    }
}
