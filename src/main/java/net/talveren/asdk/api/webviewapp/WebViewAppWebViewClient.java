/*
 * Decides for each navigation whether the WebView loads it, and relays page events to an optional
 * listener while showing and hiding an optional progress bar. shouldOverrideUrlLoading first
 * catches the login callback URL and turns its result parameter into one listener call. Every
 * other URL goes to urlLoadingImpl, which lets http and https through, optionally after a one-shot
 * connectivity check, and hands other schemes to the system. A failed check goes through
 * onReceivedError, so it reaches the listener like a real load error.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

public class WebViewAppWebViewClient extends WebViewClient {
    private static final String TAG = WebViewAppWebViewClient.class.getSimpleName();

    /**
     * Receives page events and the three login outcomes; each call is skipped while no listener is
     * set.
     */
    public interface OnWebViewClientListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onLoginError();

        void onLoginCancel();

        void onLoginSuccess(String url);
    }

    private final Context mContext;
    private final ProgressBar mProgressBar;
    private OnWebViewClientListener mListener = null;
    private boolean mNetworkCheck = false;

    public WebViewAppWebViewClient(Context context, ProgressBar progressBar) {
        mContext = context;
        mProgressBar = progressBar;
    }

    public void setListener(OnWebViewClientListener listener) {
        mListener = listener;
    }

    /** When set, the next page navigation checks the network first. */
    public void setNetworkCheck(boolean check) {
        mNetworkCheck = check;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Example: with applicationId 123, the scheme must be the fixed prefix followed by 123,
        // and the host must be exactly login; any other URL falls through to urlLoadingImpl.
        Uri uri = Uri.parse(url);
        // A page ends a sign-in it made with greeapp<applicationId>://login?result=...&url=...
        if (("greeapp" + CoreData.get("applicationId")).equals(uri.getScheme()) && "login".equals(uri.getHost())) {
            String result = uri.getQueryParameter("result");
            if (mListener != null) {
                if ("success".equals(result)) {
                    String next = uri.getQueryParameter("url");
                    mListener.onLoginSuccess(next != null ? next : "");
                } else if ("cancel".equals(result)) {
                    mListener.onLoginCancel();
                } else {
                    // Any other result value, a missing one included, counts as an error.
                    mListener.onLoginError();
                }
            }
            // Returns true even when no listener is set, so the WebView never loads the callback
            // URL.
            return true;
        }
        return urlLoadingImpl(view, url);
    }

    /**
     * http(s) loads in the WebView (after the network check, when one is due); any other scheme goes to a VIEW intent.
     */
    protected boolean urlLoadingImpl(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (mNetworkCheck) {
                // The flag is cleared before the check, so only the first http(s) navigation after
                // setNetworkCheck(true) is checked, whether it passes or fails.
                mNetworkCheck = false;
                if (!isNetworkConnected()) {
                    // Returning true cancels this load; the error path hides the progress bar and
                    // passes ERROR_CONNECT to the listener.
                    onReceivedError(view, ERROR_CONNECT, "network unavailable", url);
                    return true;
                }
            }
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GLog.printStackTrace(TAG, e);
        }
        // The URL is consumed even when no app handles it, so the WebView never tries to load a
        // scheme it cannot show.
        return true;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (mListener != null) {
            mListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mProgressBar != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does not
            // shift as loads start and end.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mListener != null) {
            mListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mListener != null) {
            mListener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
