/*
 * Stand-in for the ad SDK's LTV tracker (outside code; no ad service is reached here):
 * it logs what it is given.
 */
package jp.appAdForce.android;

import android.util.Log;
import android.webkit.WebView;

public class LtvManager {
    private final AdManager mAdManager;

    public LtvManager(AdManager adManager) {
        mAdManager = adManager;
    }

    public void setLtvCookie(WebView webView) {
        Log.i(AdManager.TAG, "LTV cookie for " + mAdManager.getContext().getPackageName() + " on " + webView);
    }
}
