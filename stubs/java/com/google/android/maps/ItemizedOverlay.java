package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay (maps.jar, not served on a registry).
 * A subclass supplies its items through createItem and size; populate() reads them all in.
 * Nothing is drawn, so the default marker is not used.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Rebuilds the item list from createItem(0) .. createItem(size() - 1).
	 */
	protected final void populate() {
		mItems.clear();
		final int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}
}
