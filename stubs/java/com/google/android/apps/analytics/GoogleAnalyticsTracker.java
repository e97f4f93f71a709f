package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics for Android SDK (v1) tracker (libGoogleAnalytics.jar, not
 * served on a registry). A no-op: nothing is tracked or dispatched.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriodSeconds, Context context) {
	}

	public void stop() {
	}
}
