/*
 * Stand-in for the platform SDK's entry class (outside code): tracks the app's context, keeps options
 * in CoreData and sets cookies on the platform's domain.
 */
package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public final class GreePlatform {
    private static Context sContext;

    private GreePlatform() {
    }

    public static void activityOnCreate(Activity activity, boolean isEntry) {
        sContext = activity.getApplicationContext();
    }

    /** The application context of the last tracked activity. */
    public static Context getContext() {
        return sContext;
    }

    public static void setOption(String key, String value) {
        CoreData.put(key, value);
    }

    public static void setOriginalCookie(String name, String value) {
        CookieManager.getInstance().setCookie(Url.getCookieDomain(), name + "=" + value + ";");
    }
}
