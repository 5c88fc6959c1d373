package jp.co.talnovio.shq.gree.sp.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;

import net.talveren.asdk.core.util.CoreData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static WebViewClient client(MainActivity a) {
        // The client comes from the shadow, so it is the one the activity set on its WebView.
        return shadowOf(AppHost.webView(a)).getWebViewClient();
    }

    @Test
    public void footerBar() {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        ShadowWebView shadow = shadowOf(web);
        // The footer layout's first child holds the buttons, so the ids are looked up inside it.
        View bar = ((LinearLayout) a.findViewById(R.id.bottom_custombar)).getChildAt(0);
        View back = bar.findViewById(R.id.imageButtonBack);
        View forward = bar.findViewById(R.id.imageButtonForward);
        View reload = bar.findViewById(R.id.imageButtonReload);
        View progress = bar.findViewById(R.id.progressBar);
        View menu = bar.findViewById(R.id.imageButtonAppMenu);
        assertFalse(back.isEnabled());

        // Two history entries let the WebView go back but not forward; enable-footer-buttons sets
        // each button from that, and a disabled button is drawn at alpha 0.5.
        shadow.pushEntryToHistory("http://app.example/1");
        shadow.pushEntryToHistory("http://app.example/2");
        AppHost.navigate(a, "native://enable-footer-buttons");
        assertTrue(back.isEnabled());
        assertEquals(1.0f, back.getAlpha(), 0f);
        assertFalse(forward.isEnabled());
        assertEquals(0.5f, forward.getAlpha(), 0f);
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        // The buttons are set again after the back press, before forward is clicked.
        AppHost.navigate(a, "native://enable-footer-buttons");
        forward.performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        reload.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        bar.findViewById(R.id.imageButtonMyPage).performClick();
        // MyPage loads a fixed page on the app's host, and the menu button scrolls the page to the
        // top with a javascript: URL.
        assertEquals("http://app.example/page/mypage/index", shadow.getLastLoadedUrl());
        menu.performClick();
        assertEquals("javascript:$(window).scrollTop(0);", shadow.getLastLoadedUrl());

        AppHost.navigate(a, "native://disable-footer-buttons");
        assertFalse(menu.isEnabled());
        assertEquals(0.5f, menu.getAlpha(), 0f);

        // Page start shows the progress bar and hides reload, and page finish swaps them back; an
        // error after a start does the same, so the progress bar does not stay up when a load
        // fails.
        client(a).onPageStarted(web, AppHost.HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, reload.getVisibility());
        client(a).onPageFinished(web, AppHost.HOME);
        assertEquals(View.VISIBLE, reload.getVisibility());
        client(a).onPageStarted(web, AppHost.HOME, null);
        client(a).onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", AppHost.HOME);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, reload.getVisibility());
    }

    @Test
    public void nativeCommands() {
        MainActivity a = AppHost.start();
        View bar = ((LinearLayout) a.findViewById(R.id.bottom_custombar)).getChildAt(0);
        View margin = a.findViewById(R.id.margin_layout);
        // hide-footer hides both the bar and the margin layout, and show-footer brings both back.
        assertTrue(AppHost.navigate(a, "native://hide-footer"));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, margin.getVisibility());
        AppHost.navigate(a, "native://show-footer");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, margin.getVisibility());

        // The url parameter is percent-decoded and opened through a BROWSABLE VIEW intent started
        // by the activity.
        AppHost.navigate(a, "native://open-browser?url=http%3A%2F%2Fshop.example%2F");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        ShadowLog.clear();
        // The price goes to analytics as a double, so 1200 logs as 1200.0, with quantity 1 and
        // JPY.
        AppHost.navigate(a, "native://send-purchased-event?price=1200");
        assertTrue(ShadowLog.getLogsForTag("AdSDK").get(0).msg.endsWith(" 1200.0 x1 JPY"));

        // other URLs go to the base client: http(s) loads in the WebView, other schemes to a VIEW intent
        assertFalse(AppHost.navigate(a, "http://app.example/page"));
        assertTrue(AppHost.navigate(a, "native://unknown"));
        // These VIEW intents are started from the application, so they are read from the
        // application's shadow, not the activity's.
        assertEquals("native://unknown", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(AppHost.navigate(a, "mailto:help@app.example"));
        assertEquals("mailto:help@app.example", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineNavigationAfterATouchReportsAnError() {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        View reload = ((LinearLayout) a.findViewById(R.id.bottom_custombar)).getChildAt(0).findViewById(R.id.imageButtonReload);
        client(a).onPageStarted(web, AppHost.HOME, null);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device offline. Without a touch first, the
        // navigation is left to the WebView (false); after a touch down it is taken (true), and
        // reload is shown again for the error.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppHost.navigate(a, "http://app.example/a"));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(AppHost.navigate(a, "http://app.example/b"));
        assertEquals(View.VISIBLE, reload.getVisibility());
    }

    @Test
    public void localImages() throws Exception {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        // An image request on cdn.example is served from assets under web/img, byte for byte, with
        // its MIME type from the extension.
        WebResourceResponse image = client(a).shouldInterceptRequest(web, "http://cdn.example/img/sample.png");
        assertEquals("image/png", image.getMimeType());
        try (InputStream served = image.getData(); InputStream asset = a.getAssets().open("web/img/sample.png")) {
            assertTrue(java.util.Arrays.equals(asset.readAllBytes(), served.readAllBytes()));
        }
        // null leaves the request to the network: the no_local_image query, a file missing from
        // assets, an svg, or the same path on app.example.
        assertNull(client(a).shouldInterceptRequest(web, "http://cdn.example/img/sample.png?no_local_image=1"));
        assertNull(client(a).shouldInterceptRequest(web, "http://cdn.example/img/missing.jpg"));
        assertNull(client(a).shouldInterceptRequest(web, "http://cdn.example/img/sample.svg"));
        assertNull(client(a).shouldInterceptRequest(web, "http://app.example/img/sample.png"));
    }

    @Test
    public void reloadPopupGoesBackOrRestarts() throws Exception {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        // The JavaScript interface registered as GreePlatformSDK is fetched from the shadow and
        // its method is called by reflection, as page script would call it.
        Object sdk = shadowOf(web).getJavascriptInterface("GreePlatformSDK");
        Method reloadPopup = sdk.getClass().getMethod("onReloadPopupLocal");
        reloadPopup.setAccessible(true);

        web.loadUrl("http://app.example/popup");
        reloadPopup.invoke(sdk);
        // With no history to go back to, the popup reload loads HOME.
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));

        shadowOf(web).setCanGoBack(true);
        reloadPopup.invoke(sdk);
        AppHost.idle();
        // Once the WebView can go back it goes back instead, checked only after AppHost.idle has
        // run queued work.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void backKeyGoesBackThenCloses() {
        MainActivity a = AppHost.start();
        WebView web = AppHost.webView(a);
        shadowOf(web).setCanGoBack(true);
        // With history, back is handled by going back, and the activity stays open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // With no history, a full down and up back press finishes the activity, and goBack is not
        // called again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInEndedInsideAPage() {
        MainActivity a = AppHost.start();
        // Cookies are cleared first, so the webviewiframe cookie seen later must come from
        // handling the login URL.
        CookieManager.getInstance().removeAllCookies(null);
        // A success result loads the decoded url parameter and sets webviewiframe=off for HOME;
        // without url it loads HOME. cancel and error both finish the activity, so a second
        // activity is started to check error.
        assertTrue(AppHost.navigate(a, "greeapp60462://login?result=success&url=http%3A%2F%2Fapp.example%2Fwelcome"));
        assertEquals("http://app.example/welcome", AppHost.lastUrl(a));
        assertTrue(CookieManager.getInstance().getCookie(AppHost.HOME).contains("webviewiframe=off"));

        AppHost.webView(a).loadUrl("http://app.example/other");
        AppHost.navigate(a, "greeapp60462://login?result=success");
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));

        AppHost.navigate(a, "greeapp60462://login?result=cancel");
        assertTrue(a.isFinishing());
        MainActivity b = AppHost.start();
        AppHost.navigate(b, "greeapp60462://login?result=error");
        assertTrue(b.isFinishing());
    }

    @Test
    public void currentUrlShownOutsideProduction() {
        MainActivity production = AppHost.start();
        // The label is hidden by default; with developmentMode sandbox it is shown, and each page
        // start writes its URL into it.
        assertEquals(View.GONE, production.findViewById(R.id.currentUrl).getVisibility());

        CoreData.put("developmentMode", "sandbox");
        MainActivity sandbox = AppHost.start();
        TextView currentUrl = sandbox.findViewById(R.id.currentUrl);
        assertEquals(View.VISIBLE, currentUrl.getVisibility());
        client(sandbox).onPageStarted(AppHost.webView(sandbox), "http://app.example/page", null);
        assertEquals("http://app.example/page", currentUrl.getText().toString());
    }
}
