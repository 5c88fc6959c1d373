/*
 * Robolectric tests of app start: the first screen's layout, user agent, cookies and log, the
 * three ways to get signed in, closing the app on a declined login, and the signed POST of the
 * first page. POSTs land in static fields of the WebView shadow declared here, so a test reads
 * them after setup returns.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.ShadowPostingWebView.class)
public class LaunchTest {
    /** Keeps what the app posts: Robolectric's WebView drops it. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Static, so a test can read them without a shadow instance; each later post overwrites
         * both.
         */
        static String postUrl;
        static byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            postData = data;
        }
    }

    private static MainActivity launch() {
        // Unlike AppHost.startSignedIn, this leaves loginType untouched, so the login screen
        // appears unless the test sets it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void launchAndSignIn() {
        MainActivity a = launch();
        WebView web = AppHost.webView(a);
        LinearLayout bottom = a.findViewById(R.id.bottom_custombar);
        assertTrue(bottom.getChildAt(0) instanceof BottomCustomBar);
        TextView margin = a.findViewById(R.id.margin_layout);
        // The margin view's minimum height must equal 40 dp in pixels; with a density of 1.5 that
        // is 60.
        assertEquals((int) (40 * a.getResources().getDisplayMetrics().density), margin.getMinHeight());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" AndroidWebView/1.0"));
        String cookies = CookieManager.getInstance().getCookie(AppHost.HOME);
        assertTrue(cookies.contains("webviewiframe=off") && cookies.contains("mdVersion=1.0") && cookies.contains("mdName=WebViewApp"));
        assertEquals("conversion default from " + a.getPackageName(), ShadowLog.getLogsForTag("AdSDK").get(0).msg);

        // Nothing is loaded before sign-in; the home page only follows a RESULT_OK from the login
        // screen.
        assertNull(shadowOf(web).getLastLoadedUrl());
        AppHost.leaveLoginScreen(a, true);
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
    }

    @Test
    public void leavingTheLoginScreenClosesTheApp() {
        MainActivity a = launch();
        AppHost.leaveLoginScreen(a, false);
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInWithoutTheLoginScreen() {
        // The lowercase value must still skip the login screen, so the app's match on loginType
        // has to ignore case.
        CoreData.put("loginType", "type1");
        MainActivity a = launch();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
    }

    @Test
    public void storedTokenSignsInAgain() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Stored credentials in the asdk_auth preferences must let the app sign in without showing
        // the login screen.
        app.getSharedPreferences("asdk_auth", Context.MODE_PRIVATE).edit()
                .putString("userId", "1001").putString("accessToken", "token").putString("accessTokenSecret", "secret").commit();
        MainActivity a = launch();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(AppHost.HOME, AppHost.lastUrl(a));
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void firstPageIsPostedSigned() throws Exception {
        CoreData.put("firstPageURL", "http://game.example/start");
        MainActivity a = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN)).get();
        String agent = encode(WebViewAppInfo.getWebViewAdditionalHeader(a));
        // The post URL is firstPageURL plus a slash and a query holding use_iframe=false and the
        // URL-encoded additional header.
        assertEquals("http://game.example/start/?use_iframe=false&X-GREE-User-Agent=" + agent, ShadowPostingWebView.postUrl);

        Map<String, String> body = new HashMap<String, String>();
        for (String pair : new String(ShadowPostingWebView.postData).split("&")) {
            // Each pair is split at its first = only, so values that contain = stay whole, and is
            // then URL-decoded.
            String[] kv = pair.split("=", 2);
            body.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        Context app = a.getApplicationContext();
        String userId = app.getSharedPreferences("asdk_auth", Context.MODE_PRIVATE).getString("userId", null);
        String secret = app.getSharedPreferences("asdk_auth", Context.MODE_PRIVATE).getString("accessTokenSecret", null);
        assertEquals("60462", body.get("opensocial_app_id"));
        assertEquals(userId, body.get("opensocial_viewer_id"));
        assertEquals(userId, body.get("opensocial_owner_id"));
        assertEquals("consumer-key-placeholder", body.get("oauth_consumer_key"));
        assertEquals("HMAC-SHA1", body.get("oauth_signature_method"));
        assertEquals("1.0", body.get("oauth_version"));

        // Rebuilds the OAuth 1.0 parameter string in sorted name order; the uppercase X parameter
        // comes first because 'X' sorts before any lowercase letter. URLEncoder writes a space as
        // +, while the signature needs %20, hence the replace.
        String params = "X-GREE-User-Agent=" + agent.replace("+", "%20")
                + "&oauth_consumer_key=" + body.get("oauth_consumer_key") + "&oauth_nonce=" + body.get("oauth_nonce")
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + body.get("oauth_timestamp")
                + "&oauth_token=" + body.get("oauth_token") + "&oauth_token_secret=" + secret + "&oauth_version=1.0"
                + "&opensocial_app_id=60462&opensocial_owner_id=" + userId + "&opensocial_viewer_id=" + userId + "&use_iframe=false";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC-SHA1 key is the consumer secret and the token secret joined by &.
        mac.init(new SecretKeySpec(("consumer-secret-placeholder&" + secret).getBytes(), "HmacSHA1"));
        // The base string is the method, the encoded URL without its query, and the encoded
        // parameter string, joined by &.
        String base = "POST&" + encode("http://game.example/start") + "&" + encode(params);
        // The Base64 form of the digest must equal the oauth_signature the app sent.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes())), body.get("oauth_signature"));
    }

    @Test
    public void samplePostGoesOverHttps() {
        CoreData.put("enableSamplePost", "true");
        AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        // With enableSamplePost set, the first post must go to the https sample endpoint, with its
        // fixed query prefix first.
        assertTrue(ShadowPostingWebView.postUrl.startsWith("https://mpf-stg7.sdkhost.example/?mode=ggp&act=noiframe&guid=ON&use_iframe=false&"));
    }
}
