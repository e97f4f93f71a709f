package tice.twitterwalk.UI;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The map markers of a tweet's location: each added item is shown with the given marker.
 */
public class Itemization extends ItemizedOverlay<OverlayItem>
{
	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public Itemization(Drawable marker)
	{
		super(marker);
	}

	/**
	 * populate() must follow every change, so the overlay reads the items again.
	 */
	public void addOverlay(OverlayItem overlay)
	{
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return mOverlays.get(i);
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}
}
