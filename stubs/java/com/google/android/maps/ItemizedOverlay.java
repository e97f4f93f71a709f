package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay (maps.jar, not served on a registry).
 * A subclass supplies its items through createItem and size. Nothing is drawn, so neither the
 * default marker nor the items are used.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * The real overlay reads its items in here, to draw them.
	 */
	protected final void populate() {
	}
}
