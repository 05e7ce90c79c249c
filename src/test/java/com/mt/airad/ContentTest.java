/*
 * Checks MultiAD, the full-screen ad that a banner tap starts. The first test follows the whole
 * path: the tap, MultiAD built from the started intent, the load and show callbacks, the adShow
 * report, the back key, and then the rest of the lifecycle until adShowFinished is reported. The
 * other two build MultiAD directly. With no extras it finishes during setup; with an adURL, its
 * WebViewClient claims a market link that no app can open, and the activity stays open.
 */
package com.mt.airad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PageEngine;

/** Job 5: the full-screen ad in MultiAD. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class ContentTest extends WithStandIn {
    @Test
    public void theTappedAdLoadsIsReportedAndClosesWithTheBackKey() throws Exception {
        // Registered only in this test; the other two never build an AirAD.
        AirAD.setGlobalParameter("100200300", false);
        final Activity host = Device.host().get();
        Device.tapBanner(shownAirAD(host));
        // Robolectric records the started intent without launching it, so MultiAD is built from
        // that intent here.
        final ActivityController<MultiAD> multiAD = Robolectric.buildActivity(MultiAD.class,
                shadowOf(host).getNextStartedActivity()).setup();
        Device.until("page loaded and shown", () -> heard.containsAll(List.of("onAdContentLoadFinished", "onAdContentDidShow")));
        // The content page was actually fetched from StandInServer with status 200, not only
        // reported as loaded.
        assertTrue(standIn.answered("GET /ad/1/content.html -> 200"));
        Device.until("adShow reported", () -> standIn.answered("POST adShow {\"ID\":\"1\"}"));
        // A true return shows that MultiAD consumed the back key itself.
        assertTrue(multiAD.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Device.until("slid out", () -> multiAD.get().isFinishing());
        assertTrue(heard.containsAll(List.of("onAdContentWillShow", "onAdContentWillDismiss", "onAdContentDidDismiss")));
        // Finishing does not pause, stop or destroy the activity under Robolectric; these calls
        // run the rest of the lifecycle, and only then is adShowFinished awaited.
        multiAD.pause().stop().destroy();
        Device.until("adShowFinished reported", () -> standIn.answered("POST adShowFinished {\"ID\":\"1\"}"));
    }

    @Test
    public void withoutAnAddressMultiAdFinishesAtOnce() {
        // With no adURL extra, setup() runs onCreate, which must already have finished the
        // activity.
        assertTrue(Robolectric.buildActivity(MultiAD.class).setup().get().isFinishing());
    }

    @Test
    public void aSpecialLinkThatNoAppOpensLeavesTheAdOpen() throws Exception {
        // Activity checking makes a start with no resolving activity throw, so the market link
        // below has no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final MultiAD multiAD = Robolectric.buildActivity(MultiAD.class,
                new Intent().putExtra("adURL", "http://127.0.0.1/ad/1/content.html")).setup().get();
        // MultiAD's private webView field, read by reflection to reach its WebViewClient.
        final Field page = MultiAD.class.getDeclaredField("webView");
        page.setAccessible(true);
        final WebView webView = (WebView) page.get(multiAD);
        // True means the client took the link instead of letting the WebView load it; the activity
        // stays open although no app opened the link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        assertFalse(multiAD.isFinishing());
    }

    private AirAD shownAirAD(final Activity host) throws InterruptedException {
        final AirAD airAD = Device.airAD(host, heard);
        Device.until("first ad shown", () -> heard.contains("onAdBannerDidShow"));
        return airAD;
    }
}
