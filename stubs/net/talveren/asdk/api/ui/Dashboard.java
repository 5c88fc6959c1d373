/*
 * Stand-in for the platform SDK's dashboard screen (outside code). The platform's own screens are not
 * part of this build: none is ever open, so there is nothing to close.
 */
package net.talveren.asdk.api.ui;

import net.talveren.asdk.core.GLog;

public final class Dashboard {
    private Dashboard() {
    }

    public static void dismiss() {
        GLog.d("Dashboard", "dismiss: no dashboard open");
    }
}
