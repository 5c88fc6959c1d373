/*
 * Robolectric tests of the app's platform features: deep links, JavaScript commands sent through
 * AppHost, sign-out and sign-in again, upgrade, migration results, background and foreground
 * hooks, and the push receiver. Each test starts a MainActivity through AppHost and drives it with
 * intents, commands, activity results or lifecycle calls. It then checks the WebView's last loaded
 * URL. Command replies show up there as javascript: URLs that call the named callback. Options in
 * the static CoreData and the state behind Authorizer are shared, so a value put in CoreData
 * before a start changes how that activity behaves.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /** Starts signed in; a later sign-in goes through the login screen. */
    private static MainActivity startWithLoginScreen() {
        // The option goes in only after start returns, so the activity is already signed in and
        // only sign-ins the test triggers afterwards can read it.
        MainActivity a = AppHost.start();
        CoreData.put("loginType", "DEFAULT");
        return a;
    }

    /**
     * Builds a VIEW intent for uri, with greeArgs carried as a JSON string extra; null leaves the
     * extra out so a link without arguments can be tested.
     */
    private static Intent deepLink(String uri, String greeArgs) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return greeArgs == null ? intent : intent.putExtra("greeArgs", greeArgs);
    }

    @Test
    public void deepLinkLoadsItsUrl() {
        // The first link arrives as the launch intent and the second through newIntent on the
        // running activity; the second uses the greeappopen scheme and the ".url" key, and both
        // must load their URL.
        ActivityController<MainActivity> c = AppHost.startSignedIn(deepLink("greeapp60462://start", "{\"url\":\"http://app.example/event\"}"));
        assertEquals("http://app.example/event", AppHost.lastUrl(c.get()));
        c.newIntent(deepLink("greeappopen60462://start", "{\".url\":\"https://app.example/gift\"}"));
        assertEquals("https://app.example/gift", AppHost.lastUrl(c.get()));
    }

    @Test
    public void deepLinkWithoutAUsableUrlLoadsHome() {
        // Each row is a URI and a greeArgs value: no extra, JSON that does not parse, a
        // javascript: URL, and a good URL under a scheme other than greeapp60462; every row must
        // end at AppHost.HOME.
        String[][] links = {
            {"greeapp60462://start", null},
            {"greeapp60462://start", "{url:"},
            {"greeapp60462://start", "{\"url\":\"javascript:alert(1)\"}"},
            {"otherapp://start", "{\"url\":\"http://app.example/event\"}"},
        };
        for (String[] link : links) {
            // The message names the row, so a failure shows which link loaded something else.
            assertEquals(link[0] + " " + link[1], AppHost.HOME, AppHost.lastUrl(AppHost.startSignedIn(deepLink(link[0], link[1])).get()));
        }
    }

    @Test
    public void depositDialogThenCallbackOnFocus() {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        AppHost.command(a, "show_deposit_product_dialog", "{\"applicationId\":\"60462\",\"callback\":\"onDeposit\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // While the dialog shows, no callback is sent and the page stays at HOME.
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
        dialog.dismiss();
        // Window focus coming back after the dismiss is what triggers the callback, with an empty
        // object as its argument.
        web.onWindowFocusChanged(true);
        assertEquals("javascript:onDeposit({})", AppHost.lastUrl(a));
    }

    @Test
    public void resendingOrderFindsNoReceipt() {
        MainActivity a = AppHost.start();
        AppHost.command(a, "confirm_deposit_order_sending", "{\"applicationId\":\"60462\",\"callback\":\"onOrder\"}");
        // On a fresh activity with no purchase made, the command answers at once with result
        // noreceipt.
        assertEquals("javascript:onOrder({\"result\":\"noreceipt\"})", AppHost.lastUrl(a));
    }

    @Test
    public void logoutShowsTheLoginScreenAgain() {
        MainActivity a = startWithLoginScreen();
        // logout signs out and clears the WebView history.
        AppHost.command(a, "logout", "{}");
        assertFalse(Authorizer.isAuthorized());
        assertTrue(shadowOf(AppHost.webView(a)).wasClearHistoryCalled());
        // Loading about:blank first means the HOME checked after sign-in must be loaded anew, not
        // left over from before.
        AppHost.webView(a).loadUrl("about:blank");
        // After leaveLoginScreen(a, true) the user must count as signed in again, with HOME
        // loaded.
        AppHost.leaveLoginScreen(a, true);
        assertTrue(Authorizer.isAuthorized());
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
    }

    @Test
    public void needUpgrade() {
        MainActivity a = startWithLoginScreen();
        AppHost.command(a, "need_upgrade", "{\"target_grade\":\"2\",\"service_code\":\"sc\",\"callback\":\"onUpgrade\",\"callback_url\":\"http://app.example/up\"}");
        // callback_url comes back with its slashes escaped as \/, the way org.json writes strings.
        assertEquals("javascript:onUpgrade({\"result\":\"success\",\"callback_url\":\"http:\\/\\/app.example\\/up\"})", AppHost.lastUrl(a));
        // the session cannot be refreshed once signed out
        AppHost.command(a, "logout", "{}");
        // This request also drops target_grade; together with the sign-out it must give result
        // fail and no callback_url.
        AppHost.command(a, "need_upgrade", "{\"service_code\":\"sc\",\"callback\":\"onUpgrade\",\"callback_url\":\"http://app.example/up\"}");
        assertEquals("javascript:onUpgrade({\"result\":\"fail\"})", AppHost.lastUrl(a));
    }

    @Test
    public void backgroundAndForeground() {
        // Without enableStopJSTimerInBackground, going to the background leaves the WebView
        // unpaused.
        ActivityController<MainActivity> plain = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        plain.pause().stop();
        assertFalse(shadowOf(AppHost.webView(plain.get())).wasOnPauseCalled());

        // With the option true, stop pauses the WebView and the next resume resumes it.
        CoreData.put("enableStopJSTimerInBackground", "true");
        ActivityController<MainActivity> c = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(c.get());
        c.pause().stop();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // The log is cleared before restart, so the AdSDK lines checked below come only from
        // returning to the foreground.
        ShadowLog.clear();
        c.restart().resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        String sent = ShadowLog.getLogsForTag("AdSDK").toString();
        // The ad calls only log, so the three made on return are checked by their log text.
        assertTrue(sent, sent.contains("re-engagement conversion") && sent.contains("start session") && sent.contains("LTV cookie"));
    }

    @Test
    public void returnsFromMigration() {
        MainActivity a = startWithLoginScreen();
        Intent closed = new Intent().putExtra("CloseMessage", new CloseMessage("{\"callback_url\":\"http://app.example/migrated\"}"));
        // The result is delivered with request code 1 and RESULT_OK; the callback_url inside the
        // CloseMessage extra is what must load.
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, closed);
        assertEquals("http://app.example/migrated", AppHost.lastUrl(a));

        // The listener is read from Util's static getter. onError leaves the page alone, while
        // onSuccess clears history and loads HOME.
        Util.MigrationResultListener listener = Util.getMigrationResultListener();
        listener.onError();
        assertFalse(shadowOf(AppHost.webView(a)).wasClearHistoryCalled());
        listener.onSuccess();
        assertTrue(shadowOf(AppHost.webView(a)).wasClearHistoryCalled());
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));

        AppHost.command(a, "logout", "{}");
        // The sign-in screen started for a result after logout is taken off the queue, so it does
        // not stay for later checks; after onCancel, leaving the login screen still ends at HOME.
        shadowOf(a).getNextStartedActivityForResult();
        listener.onCancel();
        AppHost.leaveLoginScreen(a, true);
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
    }

    @Test
    public void pushReceiverTakesC2dmIntents() {
        AppHost.start();
        ShadowLog.clear();
        // The category is the app's package, as C2DM broadcasts are addressed. The receiver's log
        // is read only after AppHost.idle has run the queued work, and its first line must name
        // the RECEIVE action.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.co.talnovio.shq.gree.sp.dev");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        AppHost.idle();
        assertTrue(ShadowLog.getLogsForTag("GreeC2DMReceiver").get(0).msg.startsWith("received com.google.android.c2dm.intent.RECEIVE"));
    }
}
