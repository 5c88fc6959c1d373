/*
 * Stand-in for the platform SDK's settings store (outside code): the app's settings and options by key,
 * filled by the app's start before any activity is built.
 */
package net.talveren.asdk.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CoreData {
    private static final Map<String, String> sData = new ConcurrentHashMap<String, String>();

    private CoreData() {
    }

    /** Replaces the settings with the given ones. */
    public static void initialize(Map<String, String> settings) {
        sData.clear();
        sData.putAll(settings);
    }

    public static void put(String key, String value) {
        sData.put(key, value);
    }

    public static String get(String key) {
        return sData.get(key);
    }

    public static String get(String key, String defaultValue) {
        String value = sData.get(key);
        return value != null ? value : defaultValue;
    }
}
