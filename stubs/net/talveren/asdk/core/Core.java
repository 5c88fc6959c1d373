/*
 * Stand-in for the platform SDK's core (outside code): the SDK version this stand-in plays.
 */
package net.talveren.asdk.core;

public final class Core {
    private static final String SDK_VERSION = "3.0.0";

    private Core() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
