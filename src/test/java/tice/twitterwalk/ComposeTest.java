/*
 * Checks ComposeTweetActivity against the local API server: new posts, replies, reply to all,
 * quotes, retweets, direct messages, the length limit, geotags, picture uploads, link shortening,
 * @ completion and the camera file. Most tests sign alice in, open Home and wait for its timeline,
 * then reach the compose screen through a menu item or a quick action on a tweet row, type, tap
 * Send and wait for the screen to finish. Results are read back from the server over HTTP with
 * alice's Basic credentials, not from app state. Settings are changed in the default shared
 * preferences and then loaded with App.LoadSettings.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.Activities.ComposeTweetActivity;
import tice.twitterwalk.Activities.DirectActivity;
import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.UI.MyEditText;

public class ComposeTest extends AppTestCase {
	private HomeActivity home() {
		signInAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits until the launch fetch has filled the list with more than five rows, so the rows
		// looked up by their text are there.
		waitUntil(() -> home._ListMgr.GetCurrentListView().mTweetsCursorAdapter.getCount() > 5);
		return home;
	}

	/** Long-presses the row whose text starts with row and taps the quick action titled title; returns the next started intent. */
	private Intent quick(BaseActivity a, String row, String title) {
		TweetsListView tl = a._ListMgr.GetCurrentListView();
		ListView lv = tl.getRefreshableView();
		int pos = 0;
		while (!tl.mTweetsCursorAdapter.Get(pos).mText.startsWith(row)) pos++;
		// The long-press listener gets pos + 1, one past the adapter position, which is where that
		// row sits in the list view.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv, pos + 1, 0);
		// The quick actions live in the latest popup window; the first child of its content holds
		// one TextView per action.
		ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < track.getChildCount(); i++)
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title)) track.getChildAt(i).performClick();
		// Null when the tapped action opens a dialog instead of starting an activity.
		return shadowOf(a).getNextStartedActivity();
	}

	private static ComposeTweetActivity compose(Intent i) {
		// Fails unless the intent targets the compose screen, then starts it from that intent so
		// its extras set the mode.
		assertEquals(ComposeTweetActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ComposeTweetActivity.class, i).setup().get();
	}

	private static MyEditText text(Activity c) {
		return (MyEditText) c.findViewById(R.id.compose_content);
	}

	/** Types more at the cursor, taps Send and waits until the screen closes. */
	private static void send(ComposeTweetActivity c, String more) {
		// Inserts at the selection start so text a reply or quote prefilled stays on its side of
		// the cursor.
		text(c).getText().insert(text(c).getSelectionStart(), more);
		c.findViewById(R.id.compose_send).performClick();
		// Send finishes the screen once the request thread's reply has been handled; waitUntil
		// keeps idling the looper until then.
		waitUntil(c::isFinishing);
	}

	private JSONArray get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/" + path).openConnection();
		// The Basic header is built with the JDK's Base64, not the app's own encoder.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:wonderland".getBytes()));
		return new JSONArray(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	private JSONObject lastStatus() throws Exception {
		// The first entry of alice's user timeline is taken as her latest status.
		return get("statuses/user_timeline.json?screen_name=alice").getJSONObject(0);
	}

	private void set(String key, Object v) {
		// Booleans and strings go in as different preference types; LoadSettings then copies them
		// into App's fields.
		if (v instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) v).commit();
		else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) v).commit();
		app.LoadSettings(app);
	}

	@Test
	public void newPostFromHomeMenuReachesServerAndHomeAfterRefresh() throws Exception {
		HomeActivity home = home();
		shadowOf(home).clickMenuItem(R.id.newpost);
		Intent i = shadowOf(home).getNextStartedActivity();
		ComposeTweetActivity c = compose(i);
		send(c, "Hello from the walk");
		assertEquals("Hello from the walk", lastStatus().getString("text"));
		// Feeds the compose result back to Home as the system would; Home then refreshes and the
		// new post must come first.
		shadowOf(home).receiveResult(i, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		TweetsListView tl = home._ListMgr.GetCurrentListView();
		waitUntil(() -> "Hello from the walk".equals(tl.mTweetsCursorAdapter.Get(0).mText));
	}

	@Test
	public void replyFromQuickActionAnswersThatStatus() throws Exception {
		HomeActivity home = home();
		ComposeTweetActivity c = compose(quick(home, "Lunch by the river", "Reply"));
		// The reply opens with the author's name and a space, with the cursor after it.
		assertEquals("@bob ", text(c).getText().toString());
		send(c, "enjoy");
		assertEquals("@bob enjoy", lastStatus().getString("text"));
		// The reply carries the id of the status it answers.
		assertEquals(107, lastStatus().getLong("in_reply_to_status_id"));
	}

	@Test
	public void replyAllIsOfferedWhenSeveralNamesAreInvolved() throws Exception {
		HomeActivity home = home();
		// Reply on a text naming other users opens a choice dialog, so no activity has started
		// yet.
		assertNull(quick(home, "Coffee time with @bob", "Reply"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Reply to all"
		ComposeTweetActivity c = compose(shadowOf(home).getNextStartedActivity());
		send(c, "me too");
		// Reply to all puts the author and each mentioned name before the typed text.
		assertEquals("@carol @bob me too", lastStatus().getString("text"));
		assertEquals(111, lastStatus().getLong("in_reply_to_status_id"));
	}

	@Test
	public void quoteStartsWithTheQuotedTextAfterTheCursor() throws Exception {
		ComposeTweetActivity c = compose(quick(home(), "Good morning everyone", "Quote"));
		send(c, "Hi!");
		// The quote leaves the cursor at the start, so typed text lands before the RT prefix.
		assertEquals("Hi! RT @bob: Good morning everyone #coffee", lastStatus().getString("text"));
	}

	@Test
	public void retweetFromQuickActionMarksTheRow() throws Exception {
		HomeActivity home = home();
		assertNull(quick(home, "Coffee time with @bob", "Retweet"));
		TweetsListView tl = home._ListMgr.GetCurrentListView();
		// The retweet goes out on a request thread; the row is marked only when its reply arrives.
		waitUntil(() -> tl.mTweetsCursorAdapter.Get(0).mReTweet);
		assertEquals("Your retweet has been sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(111, lastStatus().getJSONObject("retweeted_status").getLong("id"));
	}

	@Test
	public void directMessageFromHomeGoesAsDCommand() throws Exception {
		HomeActivity home = home();
		// Switches Home to navigation item 2, whose list holds the direct message replied to
		// below, and fetches it.
		home.getSupportActionBar().setSelectedNavigationItem(2);
		home.Refresh();
		waitUntil(() -> home._ListMgr.GetCurrentListView().mTweetsCursorAdapter.getCount() > 0);
		ComposeTweetActivity c = compose(quick(home, "Hi Alice", "Reply"));
		// Reply on this list starts compose with type 5; the send then goes out as a direct
		// message to the row's author.
		assertEquals(5, c.getIntent().getIntExtra("COMPOSE_TYPE", 0));
		send(c, "see you");
		JSONObject dm = get("direct_messages/sent.json").getJSONObject(0);
		assertEquals("see you", dm.getString("text"));
		assertEquals("bob", dm.getString("recipient_screen_name"));
	}

	@Test
	public void directMessageFromDirectScreenUsesTheRecipientField() throws Exception {
		signInAlice();
		DirectActivity a = Robolectric.buildActivity(DirectActivity.class).setup().get();
		a.Refresh();
		waitUntil(() -> a._ListMgr.GetCurrentListView().mTweetsCursorAdapter.getCount() > 0);
		ComposeTweetActivity c = compose(quick(a, "Hi Alice", "Reply"));
		// Opened from DirectActivity, the recipient field is filled with the row's sender.
		assertEquals("bob", ((TextView) c.findViewById(R.id.compose_preview_receive)).getText().toString());
		send(c, "noon is fine");
		// The result intent carries a Message, and its what value is checked for a sent direct
		// message.
		assertEquals(35, ((Message) shadowOf(c).getResultIntent().getParcelableExtra("COMPOSE_RESPOND_RESULT")).what);
		assertEquals("noon is fine", get("direct_messages/sent.json").getJSONObject(0).getString("text"));
	}

	@Test
	public void emptyTextIsNotSentAndSendStopsAbove140() throws Exception {
		signInAlice();
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class).setup().get();
		View sendButton = c.findViewById(R.id.compose_send);
		TextView hint = (TextView) c.findViewById(R.id.compose_text_length_hint);
		// Empty text: the tap sends nothing and the screen stays open.
		sendButton.performClick();
		assertFalse(c.isFinishing());
		assertTrue(sendButton.isEnabled());
		text(c).setText("x".repeat(141));
		// At 141 characters Send is disabled and the hint shows the characters left, here -1.
		assertFalse(sendButton.isEnabled());
		assertEquals("-1", hint.getHint().toString());
		text(c).setText("x".repeat(140));
		// At exactly 140 Send is enabled again with 0 left.
		assertTrue(sendButton.isEnabled());
		assertEquals("0", hint.getHint().toString());
		// The latest status on the server is not one from this test, so nothing was posted.
		assertEquals("Trying the walk app today #twitterwalk #android", lastStatus().getString("text"));
	}

	@Test
	public void geotagAddsTheKnownLocation() throws Exception {
		// The compose screen reads the network provider's last known location, so permissions,
		// provider and location are set before it starts.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.75);
		here.setLongitude(-1.25);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		signInAlice();
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class).setup().get();
		c.findViewById(R.id.compose_location).performClick();
		assertEquals("Location on", ShadowToast.getTextOfLatestToast());
		// The coordinates reach the server in latitude then longitude order, and _Geotagging reads
		// false once the post is sent.
		send(c, "In Oxford");
		JSONArray at = lastStatus().getJSONObject("geo").getJSONArray("coordinates");
		assertEquals(51.75, at.getDouble(0), 1e-6);
		assertEquals(-1.25, at.getDouble(1), 1e-6);
		assertFalse(app._Geotagging);
	}

	@Test
	public void galleryPictureIsUploadedAndItsUrlPutInTheText() throws Exception {
		signInAlice();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 400x300 PNG written to the cache directory serves as the gallery pick.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File f = new File(app.getCacheDir(), "desk.png");
		Files.write(f.toPath(), png.toByteArray());
		Uri pic = Uri.fromFile(f);
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class).setup().get();
		c.findViewById(R.id.compose_gallery).performClick();
		Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker's reply delivers the file URI, which makes the preview visible.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pic));
		assertEquals(View.VISIBLE, c.findViewById(R.id.compose_preview).getVisibility());
		text(c).setText("My desk");
		set("picture_api", host() + "/upload");
		c.findViewById(R.id.compose_preview_upload).performClick();
		waitUntil(() -> text(c).getText().toString().equals(host() + "/pics/1.jpg My desk"));
		// Custom hosting: the parameters name the fields, $user$ and $pass$ take the account's.
		com.sun.net.httpserver.HttpServer rec = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		String[] body = new String[1];
		rec.createContext("/", x -> {
			byte[] b = x.getRequestBody().readAllBytes();
			// ISO-8859-1 maps every byte to one char, so the binary image part cannot break the
			// string and the text fields stay searchable.
			body[0] = new String(b, "ISO-8859-1");
			HttpURLConnection u = (HttpURLConnection) new URL(host() + "/upload").openConnection();
			u.setDoOutput(true);
			u.setRequestProperty("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
			u.getOutputStream().write(b);
			byte[] r = u.getInputStream().readAllBytes();
			x.sendResponseHeaders(200, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		rec.start();
		set("picture_hosting_customize", true);
		set("picture_hosting_endpoint", "http://127.0.0.1:" + rec.getAddress().getPort() + "/up");
		set("picture_hosting_parameters", "media=$pic$&username=$user$&password=$pass$");
		c.findViewById(R.id.compose_preview_upload).performClick();
		// The second upload is stored as picture 2.
		waitUntil(() -> text(c).getText().toString().startsWith(host() + "/pics/2.jpg "));
		rec.stop(0);
		// Each parameter arrives as a multipart field holding the account's values.
		assertTrue(body[0].contains("name=\"username\"\r\n\r\nalice\r\n"));
		assertTrue(body[0].contains("name=\"password\"\r\n\r\nwonderland\r\n"));
		HttpURLConnection stored = (HttpURLConnection) new URL(host() + "/pics/2.jpg").openConnection();
		// The stored picture must match the PNG bytes exactly.
		assertArrayEquals(png.toByteArray(), stored.getInputStream().readAllBytes());
	}

	@Test
	public void linksArePostedShortened() throws Exception {
		signInAlice();
		set("shorten_link_api", host() + "/shorten?url=");
		send(Robolectric.buildActivity(ComposeTweetActivity.class).setup().get(), "read http://example.com/a/very/long/path please");
		assertEquals("read " + host() + "/s/1 please", lastStatus().getString("text"));
	}

	@Test
	public void atCompletionOffersStoredScreenNames() {
		home();
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class).setup().get();
		MyEditText t = text(c);
		// The window is shown and focused, as on a device (the drop-down needs both).
		android.view.ViewRootImpl root = c.getWindow().getDecorView().getViewRootImpl();
		root.dispatchAppVisibility(true);
		((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
		// Idles a second of looper time so work delayed after the focus change runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t.requestFocus();
		// Typing @ca must bring up a drop-down of screen names stored by Home's fetch.
		t.getText().insert(0, "hi @ca");
		waitUntil(t::isPopupShowing);
		// Only one stored name starts with ca.
		assertEquals(1, t.getAdapter().getCount());
		t.setListSelection(0);
		t.performCompletion();
		// Completion replaces the partial name and appends a space.
		assertEquals("hi @carol ", t.getText().toString());
	}

	@Test
	public void cameraFileGoesToStorageAndNothingSentLeavesNoStuckDialog() {
		signInAlice();
		// Mounted external storage lets the camera file be created there.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Compose type 6 opens the screen as a direct message, and no recipient is set.
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class, new Intent().putExtra("COMPOSE_TYPE", 6)).setup().get();
		c.findViewById(R.id.compose_camera).performClick();
		// The camera intent names its output file through EXTRA_OUTPUT; that file must already
		// exist under external storage before the camera runs.
		File shot = new File(((Uri) shadowOf(c).getNextStartedActivityForResult().intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(shot.getPath(), shot.exists() && shot.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
		// A direct message with no recipient is not sent; the dialog closes and the screen stays usable.
		text(c).setText("hello");
		c.findViewById(R.id.compose_send).performClick();
		// The progress dialog is dismissed rather than left up, and Send stays enabled.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertTrue(c.findViewById(R.id.compose_send).isEnabled());
		// Custom hosting parameters that form no address: nothing is uploaded and the dialog closes.
		set("picture_hosting_customize", true);
		set("picture_hosting_parameters", "media=$pic$&a b");
		// With parameters that form no address the upload stops and its dialog closes.
		c.findViewById(R.id.compose_preview_upload).performClick();
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
