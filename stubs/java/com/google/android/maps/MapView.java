package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's MapView (maps.jar, not served on a registry).
 * A plain view, inflated from XML, that keeps its centre, zoom level and overlays; it draws no map.
 */
public class MapView extends View {

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	void setZoom(int zoomLevel) {
		mZoomLevel = zoomLevel;
		invalidate();
	}
}
