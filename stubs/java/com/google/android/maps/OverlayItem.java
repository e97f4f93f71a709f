package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's OverlayItem (maps.jar, not served on a registry).
 * A marked point with a title; the stand-in map draws nothing, so neither is kept.
 */
public class OverlayItem {

	public OverlayItem(GeoPoint point, String title, String snippet) {
	}
}
