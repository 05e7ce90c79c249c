/*
 * Checks what a tap on the banner does for each ad action, using StandInServer's ads and recording
 * listener callbacks in heard. Action 0 opens MultiAD with the ad's address and ID as extras;
 * action 4 sends an ACTION_VIEW intent for the address and reports adShow. tapAdOf replaces the
 * shown ad by calling the banner's showAd with a hand-built field map. That lets the tests try
 * action data that lacks SUB and BODY, and a market link that no installed app handles.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PageEngine;

/** Job 4: banner click actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class ClickTest extends WithStandIn {
    @Before
    public void register() {
        AirAD.setGlobalParameter("100200300", false);
    }

    @Test
    public void aTapOnAnAdOfAction0OpensMultiAdAtItsAddress() throws Exception {
        final Activity host = Device.host().get();
        final AirAD airAD = Device.airAD(host, heard);
        // Waiting for the bannerShow report of ad 1 makes ad 1 the ad in the banner when it is
        // tapped.
        Device.until("first ad shown", () -> standIn.answered("POST bannerShow {\"ID\":\"1\"}"));
        Device.tapBanner(airAD);
        assertTrue(heard.contains("onAdBannerClicked"));
        final Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MultiAD.class.getName(), started.getComponent().getClassName());
        // The adURL extra is the host prefix joined to ad 1's content address.
        assertEquals("http://127.0.0.1/ad/1/content.html", started.getStringExtra("adURL"));
        assertEquals("1", started.getStringExtra("adID"));
    }

    @Test
    public void aTapOnAnAdOfAction4ViewsItsAddressAndReportsAdShow() throws Exception {
        // A short request timeout moves the banner through the earlier ads within the wait, so
        // that ad 5, the action-4 ad here, is showing at the tap.
        AdState.getInstance().requestTimeout = 2500;
        final Activity host = Device.host().get();
        final AirAD airAD = Device.airAD(host, heard);
        Device.until("fifth ad shown", () -> standIn.answered("POST bannerShow {\"ID\":\"5\"}"));
        Device.tapBanner(airAD);
        final Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/ad/5/content.html", started.getDataString());
        // The adShow report is waited for rather than asserted, since it can come after the tap
        // has returned.
        Device.until("adShow reported", () -> standIn.answered("POST adShow {\"ID\":\"5\"}"));
    }

    @Test
    public void anOpenPageAdWithoutSubjectOrBodyStillOpensMultiAd() throws Exception {
        // AU carries only ADDR here; the tap must still find the address and start MultiAD with
        // it.
        final Activity host = tapAdOf("0", "{\"ADDR\":\"ad/1/content.html\"}");
        assertEquals("http://127.0.0.1/ad/1/content.html", shadowOf(host).getNextStartedActivity().getStringExtra("adURL"));
    }

    @Test
    public void aStoreAdWithNoStoreAppToOpenItLeavesTheHostRunning() throws Exception {
        // With activity checking on, Robolectric throws on a start that no installed activity
        // resolves, so the market link has nowhere to go. The test passes when the tap returns and
        // the click callback still fired.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapAdOf("5", "{\"ADDR\":\"market://details?id=com.example.game\",\"SUB\":\"\",\"BODY\":\"\"}");
        assertTrue(heard.contains("onAdBannerClicked"));
    }

    /** Once the first ad shows, the banner shows an ad of this action, as an ad request hands it on, and is tapped. */
    private Activity tapAdOf(final String action, final String actionData) throws Exception {
        final Activity host = Device.host().get();
        final AirAD airAD = Device.airAD(host, heard);
        Device.until("first ad shown", () -> standIn.answered("POST bannerShow {\"ID\":\"1\"}"));
        // A fresh WebView and a HashMap copy of Map.of's immutable map: HN is the host prefix, ID
        // 7, AA the action, BT 0, BU the banner page and AU the action data as JSON text.
        airAD.banner.showAd(new WebView(host), new HashMap<String, String>(Map.of("HN", "http://127.0.0.1/", "ID", "7",
                "AA", action, "BT", "0", "BU", "ad/1/banner.html", "AU", actionData)));
        Device.tapBanner(airAD);
        return host;
    }
}
