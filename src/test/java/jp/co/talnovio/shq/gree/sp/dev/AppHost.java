/*
 * Shared test helpers that start MainActivity under Robolectric with fake one-second media and
 * stand in for the login screen and for pages talking to the WebView. They also drain every
 * looper, so work posted by the sound threads is done before a test checks results. startSignedIn
 * has to run first in a test, because it resets the recorded players and installs the media
 * shadows before the activity is built.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
import net.talveren.asdk.core.util.CoreData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The host's part in tests: starts the app and plays the page's side of the WebView. */
final class AppHost {
    /** The home page: the platform URL and the applicationId. */
    static final String HOME = "http://pf.sdkhost.example/60462";

    /** Every MediaPlayer the app made, oldest first; each sound plays for one second. */
    static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private AppHost() {
    }

    /** Starts MainActivity signed in (loginType TYPE1 signs in without the login screen). */
    static ActivityController<MainActivity> startSignedIn(Intent intent) {
        // Must be in CoreData before setup() builds the activity, so that starting skips the login
        // screen.
        CoreData.put("loginType", "TYPE1");
        players.clear();
        // Every data source reports a 1000 ms duration with no preparation delay, so sounds are
        // ready at once and complete after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // the activity's two sound threads make their handlers
        while (ReflectionHelpers.getField(controller.get(), "soundBgmEventHandler") == null
                || ReflectionHelpers.getField(controller.get(), "soundSeEventHandler") == null) {
            Thread.yield();
        }
        // Both handler fields are set by this point, so a test can send sound commands straight
        // after starting.
        return controller;
    }

    /** Starts MainActivity from the launcher, signed in. */
    static MainActivity start() {
        return startSignedIn(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** The login screen MainActivity opened, left with signIn (its button) or without (back). */
    static void leaveLoginScreen(MainActivity a, boolean signIn) {
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WebViewAppLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(WebViewAppLoginActivity.class, login.intent).setup().get();
        if (signIn) {
            screen.findViewById(net.talveren.asdk.R.id.loginButton).performClick();
        } else {
            // Back finishes the screen without setResult, so MainActivity receives
            // RESULT_CANCELED.
            screen.onBackPressed();
        }
        assertTrue(screen.isFinishing());
        // Feeds the screen's result code and data back into MainActivity's onActivityResult, as
        // the framework would.
        shadowOf(a).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String lastUrl(MainActivity activity) {
        // Idling first makes loads that were posted, rather than made directly, show up as the
        // last loaded URL.
        idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** A page navigating to url; true when the app took the navigation over. */
    static boolean navigate(MainActivity activity, String url) {
        WebView view = webView(activity);
        // Calls the installed client directly, so no page is loaded; the return value is what the
        // WebView would be told.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** A page sending a command through the bridge. */
    static void command(MainActivity activity, String name, String json) {
        ((CommandInterface) shadowOf(webView(activity)).getJavascriptInterface("CommandInterface")).sendCommand(name, json);
        // Idling after the send lets the command's posted work, on the sound threads included,
        // finish before the caller checks anything.
        idle();
    }

    /** Runs what is due on every looper, the sound threads' included. */
    static void idle() {
        // Two passes, because a looper idled later in the first pass can post work to one that was
        // already idled.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets time pass for fades and playback. */
    static void idleFor(long millis) {
        // Advances the main looper's clock, then drains the other loopers of whatever became due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }
}
