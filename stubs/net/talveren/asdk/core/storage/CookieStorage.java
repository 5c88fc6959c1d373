/*
 * Stand-in for the platform SDK's cookie storage (outside code): writes the WebView's cookies through.
 */
package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

public final class CookieStorage {
    private CookieStorage() {
    }

    public static void sync() {
        CookieManager.getInstance().flush();
    }
}
