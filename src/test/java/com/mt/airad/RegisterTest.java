/*
 * Checks the registration rules of AirAD.setGlobalParameter on AdState's static fields, which
 * unregistered clears before each test. Within a test only the first call takes effect. With debug
 * true, the registered ID is 123456789 instead of the one passed. The four-argument form also
 * stores the secondary ID and its enabled flag.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: registering the app. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void unregistered() {
        // These fields are static, so without clearing them a registration left by an earlier test
        // would stop the first call here from counting.
        AdState.globalAppId = null;
        AdState.globalSecondaryId = null;
        AdState.secondaryAdsEnabled = false;
    }

    @Test
    public void debugKeepsTheTestIdAndOnlyTheFirstCallCounts() {
        AirAD.setGlobalParameter("100200300", true);
        AirAD.setGlobalParameter("555", false);
        assertEquals("123456789", AdState.globalAppId);
    }

    @Test
    public void fourArgumentFormKeepsTheSecondPlatform() {
        AirAD.setGlobalParameter("100200300", false, "dist-7", true);
        AirAD.setGlobalParameter("555", false, "dist-8", false);
        assertEquals("100200300", AdState.globalAppId);
        assertEquals("dist-7", AdState.globalSecondaryId);
        assertTrue(AdState.secondaryAdsEnabled);
    }
}
