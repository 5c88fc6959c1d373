/*
 * Main screen of the web-view app. It sets up background-music and sound-effect managers, appends
 * to the web view's user agent, and supplies the base activity with a BottomCustomBar and a custom
 * WebViewClient. Pages reach native features by navigating to native: URLs, which AppWebViewClient
 * turns into calls on the two sound managers, the bottom bar, an external browser or the analytics
 * library. Image requests to one host are answered from bundled assets when a matching file
 * exists. The lifecycle methods pause, resume and free the sound managers, and every resume sends
 * conversion and session events again.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;
import net.talveren.asdk.api.webviewapp.WebViewAppWebViewClient;

public class MainActivity extends WebViewAppActivity {

    /**
     * Space the base class reserves below the web view for the bottom bar; getWebViewBottomMargin
     * returns it.
     */
    private static final int BOTTOM_CUSTOMBAR_MARGIN = 40;

    /**
     * Created lazily by getBottomCustomBar and then reused, so the URL handlers below act on the
     * same bar the base class displays.
     */
    private BottomCustomBar mBottomBar = null;

    private BGMManager mBGMManager = null;
    private SEManager mSEManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers are used by the lifecycle methods and by the native URL handlers in
        // AppWebViewClient.
        mBGMManager = new BGMManager(this);
        mSEManager = new SEManager(this);

        if ("production".equals("production")) {		
    		// Sends a conversion, then attaches the LTV cookie to mWebView as set up by the base
    		// class.
    		AdManager adManager = new AdManager(this);
    		adManager.sendConversion("default");

    		LtvManager ltvManager = new LtvManager(adManager);
    		ltvManager.setLtvCookie(mWebView);
        }

        // UA末尾にAndroidWebViewとバージョン名を付記
        final String ua = mWebView.getSettings().getUserAgentString();
        // For example, a default agent ending in "Mobile Safari/537.36" with version name v
        // becomes "... Mobile Safari/537.36 AndroidWebView/v". This lets the server tell the app's
        // web view apart from a browser.
        final String userAgent = ua + " AndroidWebView/" + Util.getVersionName(this);
        mWebView.getSettings().setUserAgentString(userAgent);
     
        // CookieManager.setAcceptThirdPartyCookies exists only from API 21, hence this check and
        // the @TargetApi helper.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
        	setAcceptThirdPartyCookies(mWebView, true);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Both managers go quiet while the activity is paused; onResume reverses this.
        mBGMManager.pause();
        mSEManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mBGMManager.resume();
        mSEManager.resume();

        if ("production".equals("production")) {
    		// Runs on every resume, including the first one after onCreate, so the LTV cookie is
    		// set again each time the activity returns.
    		AdManager adManager = new AdManager(this);
    		adManager.sendReengagementConversion(getIntent());

    		AnalyticsManager.sendStartSession(this);
             
    		LtvManager ltvManager = new LtvManager(adManager);
    		ltvManager.setLtvCookie(mWebView);
        }        
    }

    @Override
    protected void onDestroy() {
        // Music is stopped and the sound pool is released; the SEManager cannot play sounds after
        // this.
        super.onDestroy();

        mBGMManager.stop();
        mSEManager.release();
    }

    /**
     * 独自カスタムバークラスを返す。
     * @return WebViewAppCustomBarBase を継承している必要がある
     */
    @Override
    public WebViewAppCustomBarBase getBottomCustomBar(){
        // Lazy creation keeps a single bar instance no matter how often the base class asks.
        if(mBottomBar == null){
            mBottomBar = new BottomCustomBar(this);
        }
        return mBottomBar;
    }

    @Override
    public int getWebViewBottomMargin() {
        return BOTTOM_CUSTOMBAR_MARGIN;
    }

    /**
     * WebViewに適用するWebViewClientを継承して、URL制御など行う
     * WebViewAppWebViewClient を再定義して処理を組み込む。
     */
    @Override
    protected WebViewClient getCustomWebViewClient() {
        // No progress bar is passed to the base client; the bottom bar shows its own spinner
        // through the page-load callbacks.
        return new AppWebViewClient(getApplicationContext(), null);
    }

    protected class AppWebViewClient extends WebViewAppWebViewClient {

        public AppWebViewClient(Context context, ProgressBar progressBar) {
            super(context, progressBar);
        }

        @Override
        protected boolean urlLoadingImpl(WebView view, String url) {
        	
        	/**
        	 * native URL Scheme 처리
        	 */
            Uri uri = Uri.parse(url);
            // ret starts true, so every recognised native command reports the URL as handled. All
            // other URLs take the base client's result.
            boolean ret = true;
            if ("native".equals(uri.getScheme())) {
                String apiName = uri.getHost();
                if ("play-bgm".equals(apiName)) {
                    mBGMManager.play(
                            uri.getQueryParameter("name"),
                            Float.parseFloat(uri.getQueryParameter("volume")),
                            !"0".equals(uri.getQueryParameter("is_looping"))
                            );
                } else if ("stop-bgm".equals(apiName)) {
                    mBGMManager.stop();

                } else if ("play-se".equals(apiName)) {
                    mSEManager.play(uri.getQueryParameter("name"));

                } else if ("show-footer".equals(apiName)) {
                    // The margin area and the bar are shown or hidden together, so the web view's
                    // reserved bottom space matches the bar.
                    mMarginArea.setVisibility(View.VISIBLE);
                    mBottomBar.setVisibility(View.VISIBLE);

                } else if ("hide-footer".equals(apiName)) {
                    mMarginArea.setVisibility(View.GONE);
                    mBottomBar.setVisibility(View.GONE);

                } else if ("enable-footer-buttons".equals(apiName)) {
                	// The page decides footer button state; BottomCustomBar determines which
                	// buttons each call changes.
                	mBottomBar.enableButtons();
                } else if ("disable-footer-buttons".equals(apiName)) {
                	mBottomBar.disableButtons();

                } else if ("open-browser".equals(apiName)) {
                    // Opens the url query parameter in an external viewing app. Clearing the
                    // component, and on newer APIs the selector, keeps the intent resolved by
                    // action, category and data alone.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setComponent(null);
                    // Intent.setSelector exists only from API 15.
                    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT) {
                        browserIntent.setSelector(null);
                    }
                    startActivity(browserIntent);

                } else if ("send-purchased-event".equals(apiName)) {
                    String price = uri.getQueryParameter("price");
                    if ("production".equals("production")) {
                    	// 決済額を送信する
                        AnalyticsManager.sendEvent(
                                getApplicationContext(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                Double.parseDouble(price),
                                1,
                                "JPY"
                        );                	
                    }
                } else {
                    // An unknown native command falls back to the base client, just like any URL
                    // with another scheme.
                    ret = super.urlLoadingImpl(view, url);
                }
            } else {
                ret = super.urlLoadingImpl(view, url);
            }

            return ret;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	/**
			 * 어셋 이용 처리
			 */
            Uri uri = Uri.parse(url);
            // Only .png, .jpg and .gif files on this one host are served locally; a no_local_image
            // query parameter opts a request out.
            if ("cdn.example".equals(uri.getHost())) {
                String path = uri.getLastPathSegment();
                if (path != null &&
                        (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif"))) {
                    Set<String> names = uri.getQueryParameterNames();
                    if (!names.contains("no_local_image")) {
                        AssetManager assets = getResources().getAssets();
                        // Fallback only: the path already ends in one of the three suffixes, so a
                        // branch below always replaces this value.
                        String mimeType = "application/octet-stream";
                        if (path.endsWith(".png")) {
                            mimeType = "image/png";
                        } else if (path.endsWith(".jpg")) {
                            mimeType = "image/jpeg";
                        } else if (path.endsWith(".gif")) {
                            mimeType = "image/gif";
                        }

                        try {
                            // The asset path is "web" plus the URL path, so /img/a.png maps to
                            // web/img/a.png. If the asset is missing, the IOException is swallowed
                            // and the request goes to the network as usual.
                            InputStream is = assets.open("web" + uri.getPath());
                            return new WebResourceResponse(mimeType, null, is);
                        } catch (IOException e) {
                            // 何もしない
                        }                       
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        // Reached only on API 21 and above, guarded by the check in onCreate.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, accept);
    }

}
