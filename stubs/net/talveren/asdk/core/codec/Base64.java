/*
 * Stand-in for the platform SDK's Base64 codec (outside code): hands on to the JDK's encoder.
 */
package net.talveren.asdk.core.codec;

public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
