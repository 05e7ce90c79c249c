package com.mt.airad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StandInServer;

/** The device's part for the job tests, the stand-in they talk to, and a fresh start of the singletons. */
class Device {

    static StandInServer standIn() throws Exception {
        return StandInServer.start(Paths.get("stubs"), 80);
    }

    /** A host activity with window focus, storage mounted with free space and the user's grants. */
    static ActivityController<Activity> host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
    }

    /** An AirAD on the host's screen whose listener adds each callback's name to heard. */
    static AirAD airAD(final Activity host, final List<String> heard) {
        final AirAD airAD = new AirAD(host);
        host.setContentView(airAD);
        airAD.setAirADListener((AirAD.AirADListener) Proxy.newProxyInstance(AirAD.class.getClassLoader(),
                new Class<?>[] { AirAD.AirADListener.class }, (proxy, method, args) -> heard.add(method.getName())));
        return airAD;
    }

    /** A tap on the banner: its top layer takes the clicks. */
    static void tapBanner(final AirAD airAD) {
        airAD.banner.getChildAt(airAD.banner.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock too, until the condition holds, thirty seconds at most. */
    static void until(final String what, final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Closes the manager and drops the singletons, as a new process would start. */
    static void reset() throws Exception {
        if (AdManager.getExistingInstance() != null) {
            AdManager.getExistingInstance().close();
        }
        for (final Class<?> type : new Class<?>[] { AdManager.class, AdResourceManager.class, PreferenceStore.class,
                HttpClientHelper.class, AdState.class }) {
            final Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AdState.globalAppId = null;
    }
}
