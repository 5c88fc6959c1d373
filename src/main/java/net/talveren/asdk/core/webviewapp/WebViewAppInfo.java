/*
 * Static helpers for the web-view app: its name and version, the additional user-agent string, an
 * exclude URL pattern, and normalising incoming URLs. getAppropriateURL maps a placeholder URL to
 * the platform app page and decodes percent-encoded URLs.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.os.Build;

import java.net.URLDecoder;
import java.util.regex.Pattern;

import net.talveren.asdk.R;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public final class WebViewAppInfo {
    private static final String WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY = "webViewAppSdkExcludeUrlPattern";
    private static final String WEBVIEWAPPSDK_NAME = "WebViewApp";
    private static Pattern mPattern;

	public static String getExcludeUrlPatternKey() {
	    return WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY;
    }

	public static void setExcludeUrlPattern(Pattern pattern) { 
	    mPattern = pattern;
    }

	public static String getGreePfUrl() {
	    return Url.getPfUrl() +  CoreData.get("applicationId");
	}
	
	public static String getAppropriateURL(String url) {

		// The placeholder URL stands for the platform's own app page.
		if (url.equals("http://sdknet.example")) {
			url = WebViewAppInfo.getGreePfUrl();
		}

		// The url may arrive URL-encoded.
		if (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
			// The single-argument decode uses the platform default encoding.
			url = URLDecoder.decode(url);
		}

		return url;
	}

	/**
	 * Accepts both plain and percent-encoded http and https prefixes, the same forms
	 * getAppropriateURL handles.
	 */
	public static boolean checkHttpScheme(String url) {
		return (url.startsWith("http://") || url.startsWith("https://")
				|| url.startsWith("http%3A%2F%2F") || url
					.startsWith("https%3A%2F%2F"));
	}

	public static String getName() {
	    return WEBVIEWAPPSDK_NAME;
    }

	public static String getVersion(Context c) {
		return c.getResources().getString(R.string.webviewappsdk_version);
	}
	
	/**
	 * Combines the web-view SDK version, the core SDK version, the device model and the Android
	 * release. PostdataGenerator encodes it for a parameter, the query and a cookie.
	 */
	public static String getWebViewAdditionalHeader(Context c) {
		return "GreeWebview/" + getVersion(c) + ";" + Core.getSdkVersion()
				+ " (" + Build.MODEL + "; Android "
				+ Build.VERSION.RELEASE + ")";
	}
}
