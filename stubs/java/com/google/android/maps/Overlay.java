package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's Overlay (maps.jar, not served on a registry).
 * Only the type is used: the element type of MapView.getOverlays(). The stand-in map draws nothing.
 */
public abstract class Overlay {
}
