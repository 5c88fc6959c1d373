/*
 * Two stateless lookups on a Context: whether the keyguard is locked, which is false when the
 * service is unavailable, and the display density factor.
 */
package net.talveren.asdk.core.webviewapp;

import android.app.KeyguardManager;
import android.content.Context;

public final class WebViewAppUtil {
    private WebViewAppUtil() {
    }

    /** Whether the screen is locked (keyguard shown). */
    public static boolean isLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /** The display density: dp to pixels. */
    public static float getDisplayScale(Context context) {
        // Example: with a density of 2.0, 40 dp becomes 80 px.
        return context.getResources().getDisplayMetrics().density;
    }
}
