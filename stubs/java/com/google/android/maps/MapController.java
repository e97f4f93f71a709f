package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's MapController (maps.jar, not served on a registry).
 * Moves its MapView at once (no animation); the view keeps the centre and zoom for getMapCenter()
 * and getZoomLevel().
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mMapView.setZoom(zoomLevel);
		return zoomLevel;
	}
}
