package droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import droidfu.contentloader.ContentLoader;
import droidfu.http.BetterHttp;

import java.io.IOException;

/**
 * An image loaded from the web, with a spinner while it loads. It shows either an image URL pair
 * (preview and full) or what a content service (oEmbed) URL describes: a photo, or a map point that
 * is shown on the MapView given to setMapView. Nothing is fetched before load(). A failed load
 * hides the view.
 */
public class WebImageView extends FrameLayout {

	private static final int MAP_ZOOM = 16;

	private final ImageView mImageView;
	private final ProgressBar mProgressBar;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private String mPreviewUrl;
	private String mFullUrl;
	private String mServiceUrl;
	private boolean mFullThumbnail;
	private MapActivity mMapActivity;
	private MapView mMapView;
	// Bumped by reset() and load() on the UI thread, so answers to an earlier load are dropped.
	private int mGeneration;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		mImageView = new ImageView(context);
		mImageView.setAdjustViewBounds(true);
		mImageView.setVisibility(View.GONE);
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}

	public void setImageUrl(String previewUrl, String fullUrl) {
		mPreviewUrl = previewUrl;
		mFullUrl = fullUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		mServiceUrl = serviceUrl;
	}

	/**
	 * The full-size image (set directly or found by the service), for opening on a tap.
	 */
	public String getFullImageUrl() {
		return mFullUrl;
	}

	/**
	 * When on, the full image is loaded as the thumbnail instead of the preview.
	 */
	public void setFullThumbnailImage(boolean fullThumbnail) {
		mFullThumbnail = fullThumbnail;
	}

	public void setMapView(MapActivity activity, MapView mapView) {
		mMapActivity = activity;
		mMapView = mapView;
	}

	/**
	 * Drops the shown image and any load in progress; the URLs are kept.
	 */
	public void reset() {
		mGeneration++;
		mImageView.setImageDrawable(null);
		mImageView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the spinner and fetches in the background: the image URL if one is set, otherwise the
	 * service URL. With neither, nothing happens.
	 */
	public void load() {
		if (!TextUtils.isEmpty(thumbnailUrl())) {
			reset();
			setVisibility(View.VISIBLE);
			loadImage(mGeneration);
		} else if (!TextUtils.isEmpty(mServiceUrl)) {
			reset();
			setVisibility(View.VISIBLE);
			// App.onCreate has initialized the ContentLoader.
			ContentLoader.start(mServiceUrl, new Handler(Looper.getMainLooper(),
					new ServiceCallback(mGeneration)));
		}
	}

	private String thumbnailUrl() {
		if (TextUtils.isEmpty(mPreviewUrl) || (mFullThumbnail && !TextUtils.isEmpty(mFullUrl))) {
			return mFullUrl;
		}
		return mPreviewUrl;
	}

	private void loadImage(final int generation) {
		final String url = thumbnailUrl();
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				mUiHandler.post(new Runnable() {
					public void run() {
						showImage(generation, bitmap);
					}
				});
			}
		}, "WebImageView").start();
	}

	private static Bitmap download(String url) {
		try {
			final byte[] data = BetterHttp.get(url, false).send().getResponseBodyAsBytes();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// not a valid URL
			return null;
		}
	}

	private boolean isCurrent(int generation) {
		return generation == mGeneration && (mMapActivity == null || !mMapActivity.isFinishing());
	}

	private void showImage(int generation, Bitmap bitmap) {
		if (!isCurrent(generation)) {
			return;
		}
		if (bitmap == null) {
			setVisibility(View.GONE);
			return;
		}
		mImageView.setImageBitmap(bitmap);
		mImageView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * "lat lon" in degrees, as ContentLoader sends it: the map is centred there and shown instead of
	 * this view.
	 */
	private void showMapPoint(String geo) {
		setVisibility(View.GONE);
		final String[] latlon = (geo == null) ? new String[0] : geo.trim().split(" +");
		if (mMapView == null || latlon.length < 2) {
			return;
		}
		try {
			final GeoPoint point = new GeoPoint((int) (Double.parseDouble(latlon[0]) * 1E6),
					(int) (Double.parseDouble(latlon[1]) * 1E6));
			mMapView.getController().animateTo(point);
			mMapView.getController().setZoom(MAP_ZOOM);
			mMapView.setVisibility(View.VISIBLE);
		} catch (NumberFormatException e) {
		}
	}

	private final class ServiceCallback implements Handler.Callback {

		private final int generation;

		ServiceCallback(int generation) {
			this.generation = generation;
		}

		public boolean handleMessage(Message msg) {
			if (!isCurrent(generation)) {
				return true;
			}
			switch (msg.what) {
				case ContentLoader.HANDLER_MESSAGE_ID_SUCCESSFUL:
					setImageUrl(msg.getData().getString(ContentLoader.SERVICE_THUMB_URL_EXTRA),
							msg.getData().getString(ContentLoader.SERVICE_FULL_URL_EXTRA));
					loadImage(generation);
					break;
				case ContentLoader.HANDLER_MESSAGE_ID_MAP:
					showMapPoint(msg.getData().getString(ContentLoader.SERVICE_FULL_GEO_EXTRA));
					break;
				default:
					setVisibility(View.GONE);
					break;
			}
			return true;
		}
	}
}
