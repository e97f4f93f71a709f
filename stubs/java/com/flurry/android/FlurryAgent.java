package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent (not served on a registry).
 * A no-op: sessions are not reported anywhere.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}
}
