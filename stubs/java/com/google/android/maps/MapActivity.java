package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 add-on's MapActivity (maps.jar, not served on a registry).
 * Only the member the callers use: the host activity of a MapView must say whether it shows a route.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
