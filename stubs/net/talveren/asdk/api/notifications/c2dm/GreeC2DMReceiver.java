/*
 * Stand-in for the platform SDK's push receiver (outside code). No push service is reached here:
 * it logs the C2DM intent it gets.
 */
package net.talveren.asdk.api.notifications.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.GLog;

public class GreeC2DMReceiver extends BroadcastReceiver {
    private static final String TAG = "GreeC2DMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GLog.d(TAG, "received " + intent.getAction() + " " + intent.getExtras());
    }
}
