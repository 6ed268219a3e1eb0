package com.mellabex.guangxiyelong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.ylsoft.dcloud.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import policy.PolicyServer;

/**
 * The app's start in its host, Robolectric: brings up the policy server stand-in, launches the
 * manifest's MAIN/LAUNCHER activity and prints what it shows. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = PolicyServer.start();
        try {
            Activity activity = launch();
            // Either a dialog (no consent stored) or a toast (fetch failed) ends the wait, so the
            // run reports both outcomes.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getLatestToast() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                System.out.println(((TextView) dialog.findViewById(R.id.tv_title)).getText());
                System.out.println(((TextView) dialog.findViewById(R.id.tv_content)).getText());
            }
            // This prints null when no toast was shown.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // peek leaves the intent unconsumed.
            System.out.println("next screen: " + shadowOf(activity).peekNextStartedActivity());
        } finally {
            // The server is stopped even if launch throws, which frees the fixed port.
            server.stop(0);
        }
    }

    /** Launches what the launcher would: the activity of the package's launch intent. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    /** Idles the main looper until shown holds or 20 s pass: the fetch runs on a real thread. */
    static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        // Returns quietly after 20 s without failing, so the caller's next assertion reports the
        // timeout. The 10 ms sleep lets the fetch thread progress between idles.
        for (long end = System.currentTimeMillis() + 20000; !shown.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
