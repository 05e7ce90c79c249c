package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/** Job 2: starting an ad view, the online handshake. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithStandIn {
    @Test
    public void firstStartCachesTheSkinImagesAndLaterStartsSendFv() throws Exception {
        AirAD.setGlobalParameter("100200300", false);
        final Activity host = Device.host().get();
        Device.airAD(host, heard);
        assertTrue(ShadowLog.getLogsForTag("airAD").get(0).msg.contains("airAD start!"));
        final File cache = new File(Environment.getExternalStorageDirectory(), ".airAD/1.2.5/");
        Device.until("FV stored", () -> PreferenceStore.getInstance(host).getInt("FV") == 1);
        for (final String image : AdState.getInstance().imageNames) {
            assertTrue(image, new File(cache, image).length() > 0);
        }
        assertTrue(standIn.answered("\"FV\":\"0\""));

        Device.reset();
        AirAD.setGlobalParameter("100200300", false);
        Device.airAD(Device.host().get(), heard);
        Device.until("FV sent", () -> standIn.answered("\"FV\":\"1\""));
    }

    @Test
    public void aRefusedAppIdFailsAndClosesTheManager() throws Exception {
        AirAD.setGlobalParameter("555", false);
        final Activity host = Device.host().get();
        Device.airAD(host, heard);
        Device.until("failure heard", () -> heard.contains("onAirADFailed"));
        assertNull(AdManager.getExistingInstance());
        assertEquals(0, PreferenceStore.getInstance(host).getInt("FV"));
    }

    @Test
    public void withoutNetworkTheHandshakeIsTriedAgain() throws Exception {
        standIn.stop();
        AdState.getInstance().contentTimeout = 200;
        AirAD.setGlobalParameter("100200300", false);
        final Activity host = Device.host().get();
        Device.airAD(host, heard);
        Device.until("online failed", () -> ShadowLog.getLogsForTag("airAD").stream().anyMatch(log -> log.msg.contains("Online failed")));
        standIn = Device.standIn();
        Device.until("FV stored", () -> PreferenceStore.getInstance(host).getInt("FV") == 1);
    }
}
