/*
 * Starts WelcomeActivity with the launcher intent under Robolectric and prints its version label.
 * It then polls the main looper until the splash starts another activity, prints any toast, builds
 * that next screen from the recorded intent and prints the URL its web view holds. Nothing is
 * asserted; the output is the result.
 */
package com.pelrotec.hbgk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrotec.hbgk.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example (README): the host starts the splash as the launcher does and lets it run its
 * course; prints what the splash shows and which screen opened next with the URL it loads.
 * -Dhbgk.offline=true starts it with the network off.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean is true only when the system property's value is "true"; in every
        // other case the network stays as Robolectric sets it.
        if (Boolean.getBoolean("hbgk.offline")) {
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Clearing the active network info makes the connectivity service report no connection
            // to the app.
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        WelcomeActivity activity = splash.get();
        System.out.println("Splash shows version "
                + ((TextView) activity.findViewById(R.id.versionNameTextView)).getText());
        Intent next = null;
        // Polls at most 50 times, 100 ms apart, so it waits about five seconds. Each round runs
        // whatever the main looper has queued, and the loop ends at the first started activity.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Splash toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (next == null) {
            System.out.println("No screen opened");
            return;
        }
        // The next screen is rebuilt from the component class name in the recorded intent, and
        // that intent is passed in so the screen gets the same extras.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        View web = screen.findViewById(R.id.webView);
        // The webView id is either the platform WebView or the com.tencent.smtt.sdk WebView,
        // depending on the screen, so getUrl is read from whichever type is present.
        String url = web instanceof android.webkit.WebView ? ((android.webkit.WebView) web).getUrl()
                : ((com.tencent.smtt.sdk.WebView) web).getUrl();
        System.out.println("Next screen: " + screen.getClass().getSimpleName() + " loading " + url);
    }
}
