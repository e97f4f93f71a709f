/*
 * Shows one tweet or direct message passed in through the intent as a parcelable item, with its
 * avatar, text, time and source, an optional image preview and a map pin, and offers actions from
 * the options menu. Menu actions either open other activities (compose, search, thread, browser,
 * maps) or call the app's shared Twitter client with mHandler, whose messages land in
 * handleAllMessages. That method updates the local database through the app's DB helper, flips the
 * item's favorite or following flag and calls supportInvalidateOptionsMenu, so
 * onPrepareOptionsMenu redraws the menu from those flags. Attachments are worked out in
 * startLoadingAttachment but only fetched once loadContent runs, either on tap or at once when the
 * auto-load setting is on.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import droidfu.widgets.WebImageView;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.UI.Itemization;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.Utils;

public class TweetDetailActivity extends SherlockMapActivity
{
	/**
	 * View references are filled in by initViews, so they stay null until onCreate has found a
	 * non-null item.
	 */
	ImageView mAvatar;
	TextView mTitle;
	TextView mScreenName;
	TextView mText;
	TextView mTimeSource;
	View mLoadContent;
	ImageView mLoadButton;
	WebImageView mWebImagePreview;
	MapView mMap;

	private App mApp = null;

	/**
	 * Overwritten in onCreate from the "TweetDetailType" extra, which falls back to 0 when absent.
	 * It picks which menu entries show and how reply, thread and delete behave.
	 */
	private int mTweetDetailType = 1;

	/**
	 * The displayed item; its mFavorite and mFollowing flags are changed in place by the message
	 * handler so the menu can be redrawn from them.
	 */
	private TwitterItem mTwitterItem;

	/**
	 * Created on the UI thread, so messages posted by the Twitter client are handled there and may
	 * touch views directly.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is added, hence before super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mApp = ((App) getApplicationContext());

		Bundle extras = getIntent().getExtras();
		// The bundle needs the app's class loader to unmarshal the app-defined parcelable read
		// below.
		extras.setClassLoader(getClassLoader());

		mTweetDetailType = getIntent().getIntExtra("TweetDetailType", 0);

		mTwitterItem = getIntent().getParcelableExtra("TweetItem");

		// Without an item there is nothing to show, so the activity ends right away and skips
		// building the handler and views.
		if (mTwitterItem == null)
		{
			Toast.makeText(this, getResources().getString(R.string.fail_to_load_detail), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The anonymous handler only forwards to handleAllMessages so that all result handling
		// stays in one method.
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				handleAllMessages(msg);
			}
		};

		initViews();
	}

	/**
	 * Required by the map activity base class; no route is ever drawn here, so it reports false.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Dispatches on msg.what. Most branches read a JSON string from the "value" data key, hide the
	 * progress spinner and then update the DB, the item flags or the menu. A JSON error in the
	 * retweet or favorite branches is re-sent as a what=1 message carrying the exception text, so
	 * it ends up in the error toast.
	 */
	private void handleAllMessages(Message msg)
	{
		Bundle bundle = null;

		switch (msg.what)
		{
			// Error path: the message text is shown after the localized error prefix, parsed as
			// HTML.
			case 1:
				setSupportProgressBarIndeterminateVisibility(false);

				String errstring = String.format("%s %s", getString(R.string.error),
						msg.getData().getString("value"));

				Toast.makeText(this, Html.fromHtml(errstring), Toast.LENGTH_LONG).show();

				break;

			// Asks the client for the icon again and shows the bitmap it returns.
			case 33:
				mAvatar.setImageBitmap(mApp._twitter.LoadIcon(mHandler, mTwitterItem.mScreenname,
						mTwitterItem.mImageurl));
				break;

			case 72:
				setSupportProgressBarIndeterminateVisibility(false);

				Toast.makeText(this, getString(R.string.your_msg_has_been_retweet), Toast.LENGTH_LONG).show();

				String json = msg.getData().getString("value");
				try
				{
					JSONObject jsonobj = new JSONObject(json);
					// The id used is the nested original status's id, not the id of the new
					// retweet, so the local row of the shown tweet is the one marked with rt and
					// rtby.
					final long id = jsonobj.getJSONObject("retweeted_status").getLong("id");

					ContentValues values = new ContentValues();
					values.put("rt", true);
					values.put("rtby", mApp._Username);

					mApp._DBHelper.updatetweet(id, values);
				}
				catch (JSONException e)
				{
					bundle = new Bundle();
					bundle.putString("value", e.getLocalizedMessage());
					TwitterAPI.SendMessage(mHandler, 1, bundle);
				}

				break;

			// Three codes share one path: take "id" from the response, delete that row locally and
			// close the screen, since the item no longer exists.
			case 36:
			case 38:
			case 49:
				setSupportProgressBarIndeterminateVisibility(false);

				long id = -1;

				json = msg.getData().getString("value");
				JSONObject jsonobj = null;
				try
				{
					jsonobj = new JSONObject(json);
					id = jsonobj.getLong("id");

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				mApp._DBHelper.delete(id);
				finish();

				break;

			case 55:
			case 40:
				setSupportProgressBarIndeterminateVisibility(false);
				json = msg.getData().getString("value");
				try
				{
					boolean fav = false;
					jsonobj = null;
					// Code 55 means favorited and 40 means unfavorited. The flag is set before
					// parsing, so the in-memory item changes even if the JSON then fails.
					if (msg.what == 55)
					{
						fav = true;
					}
					mTwitterItem.mFavorite = fav;

					jsonobj = new JSONObject(json);
					id = jsonobj.getLong("id");

					ContentValues values = new ContentValues();
					values.put("favorite", fav);
					mApp._DBHelper.updatetweet(id, values);

					// Redraws the menu so the favorite entry's title and icon follow the new flag.
					supportInvalidateOptionsMenu();
				}
				catch (JSONException e)
				{
					bundle = new Bundle();
					bundle.putString("value", e.getLocalizedMessage());
					TwitterAPI.SendMessage(mHandler, 1, bundle);
				}

				break;

			// A parse failure leaves name empty, so nothing is changed. On success, the rows for
			// that screen name are deleted and the item is marked as not followed.
			case 63:
				setSupportProgressBarIndeterminateVisibility(false);

				String name = "";
				json = msg.getData().getString("value");
				try
				{
					jsonobj = new JSONObject(json);
					name = jsonobj.getString("screen_name");
				}
				catch (JSONException e)
				{
				}

				if (!TextUtils.isEmpty(name))
				{
					mApp._DBHelper.delete(name);
					mTwitterItem.mFollowing = false;
					supportInvalidateOptionsMenu();
				}

				break;

			case 62:
				setSupportProgressBarIndeterminateVisibility(false);

				name = "";
				json = msg.getData().getString("value");
				try
				{
					jsonobj = new JSONObject(json);
					name = jsonobj.getString("screen_name");
				}
				catch (JSONException e)
				{
				}

				// Mirror of the case above: "following" is set to 1 on rows for that screen name
				// and the item is marked as followed.
				if (!TextUtils.isEmpty(name))
				{
					final ContentValues values = new ContentValues();
					values.put("following", 1);

					mApp._DBHelper.updatetweet(name, values);
					mTwitterItem.mFollowing = true;
					supportInvalidateOptionsMenu();
				}

				break;
		}
	}

	/**
	 * Binds views, wires the click handlers, prepares the attachment and fills in text. The avatar
	 * load uses mHandler, so the handler has to exist before this runs, which onCreate ensures.
	 */
	private void initViews()
	{
		mAvatar = (ImageView) findViewById(R.id.tweet_detail_avatar);

		mTitle = (TextView) findViewById(R.id.tweet_detail_title);
		mScreenName = (TextView) findViewById(R.id.tweet_detail_name);
		mText = (TextView) findViewById(R.id.tweet_detail_text);
		mTimeSource = (TextView) findViewById(R.id.tweet_detail_timesource);

		mLoadContent = findViewById(R.id.tweet_detail_loadcontent);
		mLoadButton = (ImageView) findViewById(R.id.tweet_detail_load);
		mWebImagePreview = (WebImageView) findViewById(R.id.tweet_detail_webimagepreview);
		mMap = (MapView) findViewById(R.id.tweet_detail_map);

		mLoadContent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadContent();
			}
		});

		mWebImagePreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String fullurl = ((WebImageView) v).getFullImageUrl();
				if (!TextUtils.isEmpty(fullurl))
				{
					final Intent intent = new Intent(TweetDetailActivity.this, MiniWebBrowser.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("twigee_web://" + fullurl));
					startActivity(intent);
				}
			}
		});

		// Links the preview widget to the map view so it can work with it; the widget is defined
		// outside this activity.
		mWebImagePreview.setMapView(this, mMap);

		// Only decides what to show and sets the load button's visibility; nothing is fetched
		// until loadContent.
		startLoadingAttachment(mTwitterItem);

		int textcolor = getResources().getColor(R.color.tweet_item_text_color);

		mAvatar.setImageBitmap(mApp._twitter.LoadIcon(mHandler, mTwitterItem.mScreenname, mTwitterItem.mImageurl));

		mTitle.setTextColor(textcolor);
		mText.setTextColor(textcolor);
		mTimeSource.setTextColor(textcolor);
		mTimeSource.setLinkTextColor(textcolor);

		mTitle.setText(mTwitterItem.mTitle);

		if (!TextUtils.isEmpty(mTwitterItem.mScreenname))
		{
			mScreenName.setText("@" + mTwitterItem.mScreenname);
		}

		mText.setText(mTwitterItem.mText);
		mText.setMovementMethod(LinkMovementMethod.getInstance());

		if (!mTwitterItem.mReTweet)
		{
			mTimeSource.setText(Utils.CreateTimeSource(mTwitterItem.mTime, mTwitterItem.mSource));

		}
		else
		{
			mTimeSource.setText(Utils.CreateTimeSource(mTwitterItem.mTime, mTwitterItem.mSource,
					mTwitterItem.mReTweetByUser));
		}

		// A fixed grey replaces the shared text color set above for the time and source line,
		// while its links keep the shared color.
		mTimeSource.setTextColor(0xFFAFAFAF);

		Linkify.addLinks(mText, App.pLink, "twigee_web://");
		Linkify.addLinks(mText, App.pMention, "twigee_user://");
		Linkify.addLinks(mScreenName, App.pMention, "twigee_user://");
		Linkify.addLinks(mTimeSource, App.pMention, "twigee_user://");
		Linkify.addLinks(mText, App.pHashtag, "twigee_search://");

		if (mApp._AutoLoadContent)
		{
			loadContent();
		}
	}

	/**
	 * Resets the preview and map, then derives preview and full URLs, or an oEmbed service URL,
	 * from the first link in the text. The load button shows when the item has a geo point or a
	 * preview was set up.
	 */
	protected void startLoadingAttachment(TwitterItem item)
	{

		mWebImagePreview.reset();

		// Full thumbnails are used when the app setting asks for them or the device is on Wi-Fi.
		mWebImagePreview.setFullThumbnailImage(mApp._FullThumbnailedImage || Utils.isInWifi(this));

		String previewurl = null;
		String fullviewurl = null;
		String serviceUrl = null;
		boolean preview = false;
		boolean isService = false;

		// Clears any earlier URLs and hides both views, so an item with no usable link shows no
		// stale preview.
		mWebImagePreview.setImageUrl(null, null);
		mWebImagePreview.setServiceUrl(null);
		mWebImagePreview.setVisibility(View.GONE);
		mMap.setVisibility(View.GONE);

		// The geo point is a "lat lon" string; both empty and the literal text "null" count as no
		// location.
		if (!TextUtils.isEmpty(item.mGeoPoint) && !item.mGeoPoint.matches("null"))// lat_long
		{
			mLoadContent.setVisibility(View.VISIBLE);
		}
		else
		{
			mLoadContent.setVisibility(View.GONE);
		}

		// Gathers the distinct link matches in order; only the first one is used below.
		final Matcher linkMatcher = App.pLink.matcher(item.mText);
		ArrayList<String> links = new ArrayList<String>(0);

		while (linkMatcher.find())
		{
			final String link = linkMatcher.group();

			if (links.indexOf(link) == -1)
			{
				links.add(link);
			}
		}

		if (links.size() != 0)
		{
			try
			{
				// A link that isn't a valid URI throws URISyntaxException, caught at the end with
				// no preview set up.
				URI uri = new URI(links.get(0));
				final String stringurl = uri.toString();
				final String host = uri.getHost();
				final String path = uri.getPath();

				if ("twitpic.com".equalsIgnoreCase(host))
				{
					// Known image hosts map straight to thumbnail and full-image URLs by putting a
					// fixed prefix before the link's path (or, in one branch, a suffix after it);
					// these branches never use the service URL.
					previewurl = "http://twitpic.com/show/thumb" + path;
					fullviewurl = "http://twitpic.com/show/full" + path;
					preview = true;
					isService = false;

				}
				else if ("yfrog.com".equalsIgnoreCase(host))
				{
					previewurl = "http://yfrog.com" + path + ":small";
					fullviewurl = "http://yfrog.com" + path + ":iphone";
					preview = true;
					isService = false;

				}
				else if ("twitgoo.com".equalsIgnoreCase(host))
				{
					previewurl = "http://twitgoo.com/show/thumb" + path;
					fullviewurl = "http://twitgoo.com/show/img" + path;
					preview = true;
					isService = false;

				}
				else if ("twitrp.com".equalsIgnoreCase(host))
				{
					previewurl = "http://thumb.twitrp.com" + path;
					fullviewurl = "http://full.twitrp.com" + path;
					preview = true;
					isService = false;

				}
				else if ("img.ly".equalsIgnoreCase(host))
				{// img.ly/Ic9
					previewurl = "http://img.ly/show/medium" + path;
					fullviewurl = "http://img.ly/show/full" + path;
					preview = true;
					isService = false;

				}
				else if ("instagr.am".equalsIgnoreCase(host)// instagr.am/p/BQsZC/
						|| "instagram.com".equalsIgnoreCase(host))// instagram.com/p/Jf9P8/
				{
					// Avoids a double slash: "…/p/abc" becomes "…/p/abc/media?size=m", while
					// "…/p/abc/" becomes "…/p/abc/media?size=m" without adding another slash.
					String joint = "/";

					if (uri.toString().endsWith("/"))
					{
						joint = "";
					}

					previewurl = uri.toString() + joint + "media?size=m";
					fullviewurl = uri.toString() + joint + "media?size=l";
					preview = true;
					isService = false;

				}
				else if ("picplz.com".equalsIgnoreCase(host))
				{
					// Same trailing-slash handling, so the result is always ".../thumb/400" for
					// the preview and ".../thumb/2048" for the full image.
					String joint = "/thumb/";

					if (uri.toString().endsWith("/"))
					{
						joint = "thumb/";
					}

					previewurl = uri.toString() + joint + "400";
					fullviewurl = uri.toString() + joint + "2048";

					preview = true;
					isService = false;

				}
				else if ("flic.kr".equalsIgnoreCase(host))
				{
					// For path "/p/abc", index is 1 and pid is "abc", giving a
					// ".../p/img/abc_m.jpg" preview; the full view is the link itself. A path
					// without "p/" leaves preview false.
					int index = path.indexOf("p/");

					if (index != -1)
					{
						final String pid = path.substring(index + 2);

						previewurl = "http://flic.kr/p/img/" + pid + "_m.jpg";
						fullviewurl = uri.toString();

						preview = true;
						isService = false;

					}
				}
				else if ("4sq.com".equalsIgnoreCase(host))
				{
					// only use embedly when the tweet has no geo point
					if (TextUtils.isEmpty(item.mGeoPoint) || item.mGeoPoint.matches("null"))// lat_long
					{
						// The link is URL-encoded and passed to the public oEmbed endpoint; the
						// widget resolves the image from that response itself.
						serviceUrl = String.format("https://api.embed.ly/1/oembed?url=%s",
								URLEncoder.encode(stringurl));

						preview = true;
						isService = true;

					}
					else
					{
						preview = false;
						isService = false;

						mWebImagePreview.setVisibility(View.GONE);
					}
				}
				else
				{
					// Any other host gets a preview only if the whole link matches the app's
					// picture pattern, and then only through the oEmbed service.
					Matcher picMatcher = App.pPic.matcher(stringurl);

					if (picMatcher.find())
					{
						//only exec for embed ly

						serviceUrl = String.format("https://api.embed.ly/1/oembed?url=%s",
								URLEncoder.encode(stringurl));

						preview = true;
						isService = true;

					}
				}

				// isService is set only together with a non-empty serviceUrl, so the first inner
				// branch always hands the widget a service URL.
				if (preview)
				{
					if (isService)
					{
						if (!TextUtils.isEmpty(serviceUrl))
						{
							mWebImagePreview.setServiceUrl(serviceUrl);
						}
					}
					else
					{
						mWebImagePreview.setImageUrl(previewurl, fullviewurl);
					}

					mLoadContent.setVisibility(View.VISIBLE);
				}
			}
			catch (URISyntaxException e)
			{
			}
		}
	}

	/**
	 * Shows the map pin if there is a location, starts the image load and hides the button, so
	 * loading happens at most once per button press.
	 */
	private void loadContent()
	{
		setMapViewInformation();
		mWebImagePreview.load();
		mLoadContent.setVisibility(View.GONE);
	}

	/**
	 * Parses "lat lon" into microdegrees for the map's integer GeoPoint, for example "37.5 127.25"
	 * gives 37500000 and 127250000. Fewer than two parts leaves the map hidden.
	 */
	protected void setMapViewInformation()
	{
		if (!TextUtils.isEmpty(mTwitterItem.mGeoPoint) && !mTwitterItem.mGeoPoint.matches("null"))// lat_long
		{
			final String[] latlon = mTwitterItem.mGeoPoint.split(" ");
			if (latlon.length >= 2)
			{
				final float flat = Float.valueOf(latlon[0]) * 1E6f;
				final float flon = Float.valueOf(latlon[1]) * 1E6f;

				final GeoPoint mDefPoint = new GeoPoint((int) flat, (int) flon);

				OverlayItem overlayitem = new OverlayItem(mDefPoint, mTwitterItem.mScreenname, null);

				mMap.getController().animateTo(mDefPoint);
				mMap.getController().setZoom(16);

				List<Overlay> mapOverlays = mMap.getOverlays();
				Itemization itemizedOverlay = new Itemization(getResources().getDrawable(R.drawable.marker2));

				itemizedOverlay.addOverlay(overlayitem);
				// Clears the overlays first so a repeat call shows a single marker, not a new one
				// stacked on each call.
				mapOverlays.clear();
				mapOverlays.add(itemizedOverlay);

				mMap.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.tweet_detail_menu, menu);

		return true;
	}

	/**
	 * Called again after each supportInvalidateOptionsMenu, so titles, icons and visibility always
	 * follow the item's current flags and the detail type.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = null;

		item = menu.findItem(R.id.tweet_detail_favgroup);// for favorite

		// Direct messages can't be favorited, retweeted or threaded, so those groups are hidden
		// for both direct types.
		if ((mTweetDetailType == CONSTANTS.TIMELINE_DIRECT)//hide on directmessages;sent directmessages
				|| (mTweetDetailType == CONSTANTS.TIMELINE_DIRECT_SENT))
		{
			item.setVisible(false);
		}
		else
		{
			if (mTwitterItem.mFavorite)
			{
				item.setTitle(R.string.tweet_detail_menu_favorited);
				item.setIcon(R.drawable.ic_menu_favorited);
			}
			else
			{
				item.setTitle(R.string.tweet_detail_menu_favorite);
				item.setIcon(R.drawable.ic_menu_favorite);
			}
		}
		
		item = menu.findItem(R.id.tweet_detail_rt_group); //hide on directmessages and sent directmessages

		if ((mTweetDetailType == CONSTANTS.TIMELINE_DIRECT) ||
			(mTweetDetailType == CONSTANTS.TIMELINE_DIRECT_SENT))
		{
			item.setVisible(false);
		}

		item = menu.findItem(R.id.tweet_detail_thread);

		if ((mTweetDetailType == CONSTANTS.TIMELINE_DIRECT)//hide on directmessages and sent directmessages
				|| (mTweetDetailType == CONSTANTS.TIMELINE_DIRECT_SENT))
		{
			item.setVisible(false);
		}
		else
		{
			// For trends the thread entry runs a search and needs a query. For other types it
			// needs a reply id, and an empty id or the text "null" hides it.
			if (mTweetDetailType == CONSTANTS.TIMELINE_TRENDS)
			{
				final String query = mTwitterItem.mQuery;
				if (TextUtils.isEmpty(query))
				{
					item.setVisible(false);
				}
			}
			else
			{
				final String replyid = mTwitterItem.mReplyID;
				if ((replyid.length() == 0) || (replyid.matches("null")))
				{
					item.setVisible(false);
				}
			}
		}

		item = menu.findItem(R.id.tweet_detail_delete);

		// Delete shows only for the user's own items, compared without regard to case.
		if (!mTwitterItem.mScreenname.equalsIgnoreCase(mApp._Username))// for
																	   // delete
		{
			item.setVisible(false);
		}

		item = menu.findItem(R.id.tweet_detail_followgroup);

		// Follow and unfollow are hidden on the user's own items. Otherwise the entry's title and
		// icon show the opposite of the current following state.
		if (mTwitterItem.mScreenname.trim().equalsIgnoreCase(mApp._Username))
		{
			item.setVisible(false);
		}
		else
		{
			if (mTwitterItem.mFollowing)
			{
				item.setTitle(R.string.tweet_detail_menu_unfollow);
				item.setIcon(R.drawable.ic_menu_unfollow);
			}
			else
			{
				item.setTitle(R.string.tweet_detail_menu_follow);
				item.setIcon(R.drawable.ic_menu_invite);
			}
		}

		item = menu.findItem(R.id.tweet_detail_geo);

		if (TextUtils.isEmpty(mTwitterItem.mGeoPoint) || mTwitterItem.mGeoPoint.matches("null"))// lat_long
		{
			item.setVisible(false);
		}

		item = menu.findItem(R.id.tweet_detail_dm);

		if ((mTweetDetailType == CONSTANTS.TIMELINE_DIRECT) ||//hide on directmessages and sent directmessages
			(mTweetDetailType == CONSTANTS.TIMELINE_DIRECT_SENT))
		{
			item.setVisible(false);
		}

		return true;
	}

	/**
	 * Every handled id returns true. Unknown ids return false so other handlers can take them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.tweet_detail_reply:
				doReply();
				break;

			case R.id.tweet_detail_favgroup:
				doFavorite();
				break;
				
			case R.id.tweet_detail_retweet:
				doNativeRT();
				break;
				
			case R.id.tweet_detail_quote:
				doQuoteRT();
				break;

			case R.id.tweet_detail_thread:
				doThread();
				break;

			case R.id.tweet_detail_delete:
				doDelete();
				break;

			case R.id.tweet_detail_mark:
				doMark();
				break;

			case R.id.tweet_detail_share:
				doShare();
				break;

			case R.id.tweet_detail_copy:
				doCopy();
				break;

			case R.id.tweet_detail_followgroup:
				doFollowGroup();
				break;

			case R.id.tweet_detail_geo:
				doGeo();
				break;

			case R.id.tweet_detail_dm:
				doDirectMessage();
				break;

			default:
				return false;
		}
		return true;
	}

	private void doReply()
	{
		// Replies to direct messages open the composer pre-filled with "D name ", the
		// direct-message form, instead of a threaded reply.
		if ((mTweetDetailType == CONSTANTS.TIMELINE_DIRECT)//direct messages are answered with a direct message
				|| (mTweetDetailType == CONSTANTS.TIMELINE_DIRECT_SENT))
		{
			final Intent intent = new Intent(TweetDetailActivity.this, ComposeTweetActivity.class);
			intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_DIRECT_WITH_D);
			intent.putExtra("COMPOSE_CONTENT",
					String.format("D %s ", mTwitterItem.mScreenname));

			startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
		}
		else
		{
			doNormalReply();
		}
	}

	private void doNormalReply()
	{
		final ArrayList<String> replies;
		final Matcher mentionMatcher = App.pMention.matcher(mTwitterItem.mText);
		final String screenname = mTwitterItem.mScreenname.trim();
		final String name = mApp._Username;
		replies = new ArrayList<String>();

		String mention = null;

		if (name.equalsIgnoreCase(screenname))
		{
			// do nothing
		}
		else
		{
			replies.add("@" + screenname);
		}

		while (mentionMatcher.find())
		{
			mention = mentionMatcher.group();

			if (replies.indexOf(mention) == -1)
			{
				if (!mention.equalsIgnoreCase("@" + mApp._Username))
				{
					replies.add(mention);
				}
			}
		}

		if (replies.size() <= 1)
		{
			doReplySingle(mTwitterItem.mID, replies);
		}
		else
		{
			new AlertDialog.Builder(this).setTitle(R.string.base_replydotdotdot).setItems(
					new String[] { getResources().getString(R.string.base_reply),
							getResources().getString(R.string.base_replyall) },
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == 0)
							{
								doReplySingle(mTwitterItem.mID, replies);
							}
							else if (which == 1)
							{
								doReplyMulti(mTwitterItem.mID, replies);
							}
						}

					}).show();
		}
	}

	private void doReplySingle(final long replyId, final ArrayList<String> replyNames)
	{
		final String name;

		// An empty list happens on the user's own tweet with no other mentions, so the reply falls
		// back to the author, the user themself.
		if (replyNames.size() == 0)
		{
			name = "@" + mTwitterItem.mScreenname + " ";
		}
		else
		{
			name = replyNames.get(0) + " ";
		}

		final Intent intent = new Intent(TweetDetailActivity.this, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_REPLY);
		intent.putExtra("COMPOSE_REPLY_ID", replyId);
		intent.putExtra("COMPOSE_CONTENT", name);
		startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
	}

	private void doReplyMulti(final long replyId, final ArrayList<String> replyNames)
	{
		String name = "";

		for (int i = 0; i < replyNames.size(); i++)
		{
			name = name + replyNames.get(i) + " ";
		}

		final Intent intent = new Intent(TweetDetailActivity.this, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_REPLY);
		intent.putExtra("COMPOSE_REPLY_ID", replyId);
		intent.putExtra("COMPOSE_CONTENT", name);
		startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
	}

	/**
	 * Toggles by the current flag: create if not favorited, otherwise destroy within the favorites
	 * timeline. The spinner is turned on only when a client exists, and the handler hides it
	 * again.
	 */
	private void doFavorite()
	{
		if (!mTwitterItem.mFavorite)
		{
			if (mApp._twitter != null)
			{
				mApp._twitter.Post_favorites_create(mHandler, mTwitterItem.mID);

				setSupportProgressBarIndeterminateVisibility(true);
			}
		}
		else
		{
			if (mApp._twitter != null)
			{
				mApp._twitter.Post_destory(mHandler, CONSTANTS.TIMELINE_FAVORITES, mTwitterItem.mID);

				setSupportProgressBarIndeterminateVisibility(true);
			}
		}

	}
	
	/**
	 * Calls the client without a null check, unlike doFavorite and doDelete.
	 */
	private void doNativeRT()
	{
		mApp._twitter.Post_statuses_retweet(mHandler, mTwitterItem.mID);
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	private void doQuoteRT()
	{
		String quotetext = String.format("RT @%s: %s ", mTwitterItem.mScreenname, mTwitterItem.mText);
		
		final Intent intent = new Intent(TweetDetailActivity.this, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_QUOTE);
		intent.putExtra("COMPOSE_CONTENT", quotetext);
		startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);

	}

	private void doThread()
	{
		// Trends search for the exact query wrapped in double quotes; other items open the thread
		// view with the tweet id as a string.
		if (mTweetDetailType == CONSTANTS.TIMELINE_TRENDS)
		{
			Intent i = new Intent(TweetDetailActivity.this, SearchActivity.class);

			String query = String.format("\"%s\"", mTwitterItem.mQuery);
			i.putExtra("search", query);
			startActivityForResult(i, CONSTANTS.APP_CHAINCLOSE);
		}
		else
		{
			String id = String.valueOf(mTwitterItem.mID);
			Intent i = new Intent(TweetDetailActivity.this, ThreadActivity.class);
			i.putExtra("replyid", id);
			startActivityForResult(i, CONSTANTS.APP_CHAINCLOSE);
		}
	}

	private void doDelete()
	{
		if (mApp._twitter != null)
		{
			// Passes the detail type so the client can pick the delete call for this kind of item.
			// The handler then removes the local row and closes the screen.
			mApp._twitter.Post_destory(mHandler, mTweetDetailType, mTwitterItem.mID);

			setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Toggles between the marked-unread state and read; any other state becomes marked-unread.
	 * Only the DB row is updated, not the in-memory item.
	 */
	private void doMark()
	{
		ContentValues values = new ContentValues();

		int read = mTwitterItem.mRead;

		if (read == CONSTANTS.READ_STATE_MARKUNREAD)
		{
			values.put("read", CONSTANTS.READ_STATE_READ);

		}
		else
		{
			values.put("read", CONSTANTS.READ_STATE_MARKUNREAD);
		}

		mApp._DBHelper.updatetweet(mTwitterItem.mID, values);
	}

	private void doShare()
	{
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, mTwitterItem.mText);
		startActivity(Intent.createChooser(intent, getString(R.string.ui_sharecontent)));
	}

	private void doCopy()
	{
		// Uses the text-only clipboard API from android.text.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(mTwitterItem.mText);
		Toast.makeText(this, R.string.ui_copytoclipboard, Toast.LENGTH_SHORT).show();
	}

	private void doDirectMessage()
	{
		final Intent intent = new Intent(TweetDetailActivity.this, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_NEWPOST);
		intent.putExtra("COMPOSE_CONTENT",
				String.format("D %s ", mTwitterItem.mScreenname));

		startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
	}

	/**
	 * Turns "lat lon" into "lat,lon" and adds the screen name in parentheses as the label, at zoom
	 * 18, then sends the intent to one named maps activity.
	 */
	private void doGeo()
	{
		String geo = String.format("http://maps.google.com/maps?q=%s(%s)&z=18",
				mTwitterItem.mGeoPoint.replace(" ", ","), Uri.parse(mTwitterItem.mScreenname));

		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geo));
		myIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(myIntent);

	}

	/**
	 * Following happens at once; unfollowing asks first and only calls the client when the user
	 * confirms. The handler later updates the flag and the menu.
	 */
	private void doFollowGroup()
	{
		if (!mTwitterItem.mFollowing)
		{
			mApp._twitter.Get_friendships_create(mHandler, mTwitterItem.mScreenname);
			setSupportProgressBarIndeterminateVisibility(true);
		}
		else
		{
			new AlertDialog.Builder(this).setTitle(R.string.follow_unfollow).setMessage(
					getString(R.string.follow_unfollowconfirm) + " " + mTwitterItem.mScreenname + "?")
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// cancel
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mApp._twitter.Get_friendships_destory(mHandler, mTwitterItem.mScreenname);
							setSupportProgressBarIndeterminateVisibility(true);
						}
					}).show();
		}

	}
}
