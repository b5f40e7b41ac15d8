/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): only the members the app
 * calls, and they do nothing. Analytics is not rebuilt here; the served versions of the SDK lack
 * onStartSession(Context, String).
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setLogEnabled(boolean logEnabled) {
	}

	public static void setLogLevel(int logLevel) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
