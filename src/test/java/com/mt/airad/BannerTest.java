/*
 * Checks banner rotation against StandInServer, with each test's AirAD listener recording callback
 * names in heard. The first test waits for a shown banner and checks the page URL, its visibility,
 * the show callbacks and the bannerShow report for ad 1. The second shortens the request timeout
 * so that a second ad arrives within the wait. It then checks the dismiss callbacks, and checks
 * that losing window focus clears the background image when auto-hide is on.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PageEngine;

/** Job 3: banner rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class BannerTest extends WithStandIn {
    @Before
    public void register() {
        // Runs before each test, ahead of the AirAD that each test builds.
        AirAD.setGlobalParameter("100200300", false);
    }

    @Test
    public void aLoadedAdShowsInTheBannerAndIsReported() throws Exception {
        final AirAD airAD = Device.airAD(Device.host().get(), heard);
        Device.until("banner shown", () -> heard.contains("onAdBannerDidShow"));
        // Child 1 of the banner is the ad page's WebView; child 0 is the background ImageView that
        // the second test reads.
        final WebView page = (WebView) airAD.banner.getChildAt(1);
        // The host prefix joined to the banner path, like the HN and BU fields that ClickTest
        // hands to showAd.
        assertEquals("http://127.0.0.1/ad/1/banner.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(heard.containsAll(List.of("onAdReceived", "onAdBannerWillShow")));
        Device.until("bannerShow reported", () -> standIn.answered("POST bannerShow {\"ID\":\"1\"}"));
    }

    @Test
    public void theNextAdFollowsAfterRequestTimeoutAndAHiddenAppClearsTheImages() throws Exception {
        // A short request timeout, so that the second ad and the first one's dismissal fall inside
        // Device.until's thirty-second wait.
        AdState.getInstance().requestTimeout = 2500;
        final ActivityController<Activity> host = Device.host();
        final AirAD airAD = Device.airAD(host.get(), heard);
        // Auto-hide is what makes the loss of focus below clear the background image.
        airAD.setBackgroundAutoHidden(true);
        Device.until("second ad shown, first dismissed", () -> standIn.answered("POST bannerShow {\"ID\":\"2\"}")
                && heard.contains("onAdBannerDidDismiss"));
        assertTrue(heard.contains("onAdBannerWillDismiss"));
        final ImageView background = (ImageView) airAD.banner.getChildAt(0);
        // The background holds a bitmap before focus is lost, so the later null is a change and
        // not the starting state.
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        host.windowFocusChanged(false);
        Device.until("images cleared", () -> ((BitmapDrawable) background.getDrawable()).getBitmap() == null);
    }
}
