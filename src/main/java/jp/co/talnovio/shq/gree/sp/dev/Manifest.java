/*
 * Holds one permission name string as a constant for code that refers to the push-message
 * permission.
 */
package jp.co.talnovio.shq.gree.sp.dev;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.gree.android.pf.greeapp60462.permission.C2D_MESSAGE";
    }
}
