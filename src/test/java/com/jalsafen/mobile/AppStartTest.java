/*
 * Starts the app through Host under Robolectric and checks that the bridge has the GravesideAr
 * plug-in registered.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithTheGravesidePlugin() {
        assertNotNull(new Host().main.getBridge().getPlugin("GravesideAr"));
    }
}
