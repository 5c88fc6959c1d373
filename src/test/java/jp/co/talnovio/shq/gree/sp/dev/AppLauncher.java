/*
 * Drives the launch path step by step and prints what it saw instead of asserting anything.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric as a user would: the launcher intent builds MainActivity (through the
 * manifest's Application), the login screen's button is tapped, and the URL the WebView loaded is printed.
 * Not part of the test run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("login screen: " + login.intent.getComponent().getClassName());
        // The screen class is loaded by name from the started intent, so the run follows whichever
        // login activity MainActivity chose rather than a fixed one.
        Class<? extends Activity> screenClass = Class.forName(login.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, login.intent).setup().get();
        screen.findViewById(net.talveren.asdk.R.id.loginButton).performClick();
        // Hands the screen's result code and data back to MainActivity, as the framework would
        // after the screen finishes.
        shadowOf(main).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Draining the main looper runs the work posted after the result, before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = main.findViewById(R.id.webView);
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    }
}
