/*
 * Stand-in for the ad SDK's analytics (outside code; no ad service is reached here):
 * it logs what it is given.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public final class AnalyticsManager {
    private AnalyticsManager() {
    }

    public static void sendStartSession(Context context) {
        Log.i(AdManager.TAG, "start session " + context.getPackageName());
    }

    public static void sendEvent(Context context, String eventName, String action, String label, String orderId,
            String sku, String itemName, double price, int quantity, String currency) {
        Log.i(AdManager.TAG, "event " + eventName + " " + action + " " + label + " " + orderId + " " + sku + " "
                + itemName + " " + price + " x" + quantity + " " + currency);
    }
}
