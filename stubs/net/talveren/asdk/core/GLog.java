/*
 * Stand-in for the platform SDK's logger (outside code): hands on to android.util.Log.
 */
package net.talveren.asdk.core;

import android.util.Log;

public final class GLog {
    private GLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
