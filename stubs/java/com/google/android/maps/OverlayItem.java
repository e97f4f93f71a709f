package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's OverlayItem (maps.jar, not served on a registry).
 * A marked point with a title.
 */
public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}
}
