/*
 * Stand-in for the platform SDK's injector (outside code): serves one instance per type.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LocalAuthorizer;

public final class Injector {
    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();

    static {
        sInstances.put(IAuthorizer.class, new LocalAuthorizer());
    }

    private Injector() {
    }

    public static <T> T getInstance(Class<T> type) {
        return type.cast(sInstances.get(type));
    }
}
