/*
 * Mirrors the WebView's load progress, a value from 0 to 100, onto an optional ProgressBar; this
 * client only sets the value and never changes the bar's visibility.
 */
package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class WebViewAppWebChromeClient extends WebChromeClient {
    private final ProgressBar mProgressBar;

    public WebViewAppWebChromeClient(Activity activity, ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // A null bar is allowed; the progress then only reaches the base class.
        if (mProgressBar != null) {
            mProgressBar.setProgress(newProgress);
        }
    }
}
