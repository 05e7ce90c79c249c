/*
 * Drives ExampleActivity under Robolectric through one ad's life, with StandInServer answering the
 * library's requests: the banner is shown, then tapped, MultiAD opens, the back key closes it, and
 * MultiAD finishes. Between steps, runUntil advances the main looper's clock in 20 ms slices until
 * StandInServer reports that it has answered a given request. Each step therefore starts only
 * after the library has reported the last one. Grants, mounted storage and a GPS fix are all in
 * place before the activity is built.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.mt.airad.MultiAD;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PageEngine;
import stubs.StandInServer;

/**
 * Runs ExampleActivity against the stand-in, doing the device's part and no more: storage mounted
 * with free space, the user's grants, a GPS fix, window focus, the pages' loading (PageEngine), a
 * tap on the banner, the MultiAD that it starts, and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends Android log output to standard output so that it appears between the [host app]
        // and [device] lines.
        ShadowLog.stream = System.out;
        // Serves from the stubs directory on port 80; its answered() checks are what runUntil
        // waits on below.
        final StandInServer standIn = StandInServer.start(Paths.get("stubs"), 80);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the external storage directory 100000 blocks, with 50000 free and 50000 available,
        // so that storage checks find space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        fix.setTime(System.currentTimeMillis());
        final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // As in PlaceTest, a GPS fix at these coordinates is what the place report and the ad
        // requests carry.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);

        // setup() runs create, start and resume; window focus is then granted, as Device.host does
        // for the job tests.
        final ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
        // Waits for the banner to be reported shown, which is the first point at which there is an
        // ad to tap.
        runUntil(() -> standIn.answered("POST bannerShow"));

        System.out.println("[device] a tap on the banner");
        // The content frame's child 0 is ExampleActivity's layout, and its child 1 is the AirAD.
        // The AirAD's child 0 is a view group, and the next line clicks its last child, the top
        // layer that Device.tapBanner also clicks.
        final ViewGroup banner = (ViewGroup) ((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(((ViewGroup) banner.getChildAt(0)).getChildCount() - 1).performClick();
        // Robolectric records the intent that the tap started but does not launch it, so MultiAD
        // is built from that intent by hand.
        final Intent started = shadowOf(host).getNextStartedActivity();
        System.out.println("[device] started " + started);
        final ActivityController<MultiAD> multiAD = Robolectric.buildActivity(MultiAD.class, started).setup();
        // The trailing space keeps this text from matching the later adShowFinished request.
        runUntil(() -> standIn.answered("POST adShow "));

        System.out.println("[device] the back key");
        // The back key begins MultiAD's close, which ContentTest waits on as a slide-out, so
        // finishing is waited for rather than checked at once.
        multiAD.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil(() -> multiAD.get().isFinishing());
        // Robolectric does not drive the rest of the lifecycle by itself; running pause, stop and
        // destroy comes before the adShowFinished report that is awaited next.
        multiAD.pause().stop().destroy();
        runUntil(() -> standIn.answered("POST adShowFinished"));
        standIn.stop();
    }

    /** Lets the library's timers and the main looper run until the condition holds, thirty seconds at most. */
    private static void runUntil(final BooleanSupplier condition) throws InterruptedException {
        // Counts simulated time in 20 ms steps, so the limit is 1500 steps. Unlike Device.until,
        // it does not fail when time runs out; the run simply goes on.
        for (long waited = 0; waited < 30000 && !condition.getAsBoolean(); waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // idleFor only moves the main looper's clock, so the real sleep gives the library's
            // worker threads and the server time to answer.
            Thread.sleep(20);
        }
    }
}
