/*
 * Reads the installed app's versionName from the PackageManager; when the package lookup fails it
 * returns an empty string rather than throwing.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Util {

    private Util() {
    }

    /**
     * アプリのバージョン名(マニフェストの versionName)を返す。
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
