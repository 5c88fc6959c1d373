/*
 * Stand-in for the platform SDK's utility class (outside code): keeps the listener that the SDK's
 * account migration screen reports its result to.
 */
package net.talveren.asdk.core.util;

public final class Util {
    public interface MigrationResultListener {
        void onSuccess();

        void onError();

        void onCancel();
    }

    private static MigrationResultListener sMigrationResultListener;

    private Util() {
    }

    public static void setMigrationResultListener(MigrationResultListener listener) {
        sMigrationResultListener = listener;
    }

    /** The listener the migration screen reports to; null when none is set. */
    public static MigrationResultListener getMigrationResultListener() {
        return sMigrationResultListener;
    }
}
