/*
 * A FrameLayout base for a toolbar tied to one WebView. setWebView attaches the view, and every
 * navigation method forwards to it or does nothing while none is attached. The three page-load
 * hooks do nothing in this class.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A bar shown above or below the WebView; its actions act on that WebView.
 * A bar overrides onPageLoadStarted, onPageLoadFinished and onPageLoadError.
 */
public class WebViewAppCustomBarBase extends FrameLayout {
    /**
     * Null until setWebView is called; passing null detaches the bar again, so the queries return
     * false and the actions do nothing.
     */
    private WebView mWebView = null;

    public WebViewAppCustomBarBase(Context context) {
        super(context);
    }

    public WebViewAppCustomBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewAppCustomBarBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public boolean hasWebView() {
        return mWebView != null;
    }

    public boolean canGoBack() {
        // Without a WebView this reports false, so a bar can show its back button as disabled
        // before a view is attached.
        return mWebView != null && mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView != null && mWebView.canGoForward();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    public void goForward() {
        if (mWebView != null) {
            mWebView.goForward();
        }
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    public void onPageLoadStarted(String url) {
    }

    public void onPageLoadFinished(String url) {
    }

    public void onPageLoadError(int errorCode, String description, String failingUrl) {
    }
}
