/*
 * Stand-in for the platform SDK's URL helper (outside code): the platform's hosts by developmentMode,
 * on the sdkhost.example domain.
 */
package net.talveren.asdk.core.util;

public final class Url {
    private Url() {
    }

    private static String getDomain() {
        String suffix = CoreData.get("serverUrlSuffix", "");
        switch (CoreData.get("developmentMode", "production")) {
            case "develop":
                return "dev-" + suffix + ".dev.sdkhost.example";
            case "developSandbox":
                return "sb-dev-" + suffix + ".dev.sdkhost.example";
            case "staging":
                return suffix + ".sdkhost.example";
            case "stagingSandbox":
                return "sb" + suffix + ".sdkhost.example";
            case "sandbox":
                return "sb.sdkhost.example";
            default:
                return "sdkhost.example";
        }
    }

    /** The base of the platform's app pages; the app page is this plus the applicationId. */
    public static String getPfUrl() {
        return "http://pf." + getDomain() + "/";
    }

    public static boolean isProduction() {
        return "production".equals(CoreData.get("developmentMode"));
    }

    /** The URL whose cookies the platform's pages read. */
    public static String getCookieDomain() {
        return "http://pf." + getDomain();
    }

    /** The URL for cookies on another of the platform's domains. */
    public static String getCookieExternalDomain(String domain) {
        return "http://" + domain;
    }
}
