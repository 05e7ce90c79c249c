/*
 * Sets up a host screen: it registers an app ID through AirAD.setGlobalParameter, builds a
 * vertical layout with a text view above an AirAD, and makes the activity the AirAD's listener.
 * Each listener callback only prints its own name with a host-app prefix, so a run's output shows
 * the order in which the AirAD calls back.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.airad.AirAD;

/** A host app's screen: it registers its app ID, puts an AirAD on its screen and prints each callback. */
public class ExampleActivity extends Activity implements AirAD.AirADListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the AirAD is constructed; RegisterTest shows that only the
        // first call counts and that passing true instead registers the test ID.
        AirAD.setGlobalParameter("100200300", false);

        final LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(this);
        text.setText("The host app's own content");
        screen.addView(text);
        // The AirAD becomes the layout's child 1, after the text view at index 0, which is where
        // ExampleRun looks for it when it taps the banner.
        final AirAD airAD = new AirAD(this);
        airAD.setAirADListener(this);
        screen.addView(airAD);
        setContentView(screen);
    }

    /**
     * Writes to standard output, where ExampleRun also sends the Android log, so these lines
     * interleave with the library's own.
     */
    private static void print(final String callback) {
        System.out.println("[host app] " + callback);
    }

    public void onAirADFailed() { print("onAirADFailed"); }
    public void onAdReceived() { print("onAdReceived"); }
    public void onAdReceivedFailed() { print("onAdReceivedFailed"); }
    public void onAdBannerWillShow() { print("onAdBannerWillShow"); }
    public void onAdBannerDidShow() { print("onAdBannerDidShow"); }
    public void onAdBannerClicked() { print("onAdBannerClicked"); }
    public void onAdBannerWillDismiss() { print("onAdBannerWillDismiss"); }
    public void onAdBannerDidDismiss() { print("onAdBannerDidDismiss"); }
    public void onAdContentWillShow() { print("onAdContentWillShow"); }
    public void onAdContentDidShow() { print("onAdContentDidShow"); }
    public void onAdContentLoadFinished() { print("onAdContentLoadFinished"); }
    public void onAdContentWillDismiss() { print("onAdContentWillDismiss"); }
    public void onAdContentDidDismiss() { print("onAdContentDidDismiss"); }
}
