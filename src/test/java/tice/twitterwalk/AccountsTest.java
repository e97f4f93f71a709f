/*
 * Drives the account screens under Robolectric against the local API server from AppTestCase:
 * launching Home with no account leads to AccountsActivity, whose dialog is filled and submitted,
 * and the result is checked in the accounts table, the default shared preferences and App's
 * fields. Request threads reply asynchronously, so most steps go through waitUntil, which idles
 * the main looper until a condition holds. The home field is shared between firstStart and the
 * tests that resume Home later. Further tests cover switching and deleting accounts, a Setting
 * value reaching App on resume, address normalising, Basic headers and the PIN scraping in
 * OAuthRequest.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tice.twitterwalk.Activities.*;
import tice.twitterwalk.Utils.Base64;
import tice.twitterwalk.Utils.OAuthRequest;
import tice.twitterwalk.Utils.Utils;

/** First start and accounts (Basic, xAuth, OAuth PIN; edit, delete, switch), and the Setting screen. */
public class AccountsTest extends AppTestCase {
	/**
	 * Home's controller, set by firstStart or the Setting test, kept so a test can resume Home
	 * after another screen closes.
	 */
	private ActivityController<HomeActivity> home;

	/** Launches Home with no account and opens the accounts screen it asks for. */
	private AccountsActivity firstStart() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Home must have used startActivityForResult; the shadow hands back that queued start and
		// removes it from the queue.
		Intent next = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		// Home is paused and stopped as if covered, so a later restart().start().resume() runs its
		// resume path.
		home.pause().stop();
		return Robolectric.buildActivity(AccountsActivity.class, next).setup().get();
	}

	/** Fills the account dialog (null: opened from the add menu) and presses OK. */
	private AlertDialog submit(AccountsActivity a, AlertDialog d, int auth, String user, String pass, String api) {
		// A null dialog means the add menu item opens a fresh one, picked up as the latest dialog
		// shown.
		if (d == null) {
			shadowOf(a).clickMenuItem(R.id.addaccount);
			d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		shadowOf(Looper.getMainLooper()).idle(); // the OnShowListener sets the OK button's handler
		((RadioGroup) d.findViewById(R.id.auth_radiogroup)).check(auth);
		((EditText) d.findViewById(R.id.username_edit)).setText(user);
		((EditText) d.findViewById(R.id.password_edit)).setText(pass);
		((EditText) d.findViewById(R.id.apiaddress_edit)).setText(api);
		// The OK handler starts the sign-in request; the dialog stays up until the reply has been
		// handled.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	private void add(AccountsActivity a, int auth, String user, String pass) {
		AlertDialog d = submit(a, null, auth, user, pass, api());
		// Done only once the dialog has closed and App's current user name is the new one.
		waitUntil(() -> !d.isShowing() && user.equals(app._Username));
	}

	/** The Accounts row: password, token, tokensecret, userid, apiaddress; null if none. */
	private String[] account(String user) {
		try (Cursor c = app._DBHelper.QueryAccounts(user)) {
			// Columns 2 to 6 in cursor order; moveToFirst is false when no row matches, so an
			// unknown user yields null, which the wrong-password test relies on.
			return c.moveToFirst() ? new String[] { c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6) } : null;
		}
	}

	private int tweets(String account) {
		// Row count of fetchAll for the account with -1 and null in every other argument; the
		// delete test expects 0.
		try (Cursor c = app._DBHelper.fetchAll(account, -1, null, null, -1, null)) {
			return c.getCount();
		}
	}

	/**
	 * A GET when form is null; otherwise setDoOutput makes HttpURLConnection send a POST with the
	 * form as the body. The reply is read whole as UTF-8, and an error status throws from
	 * getInputStream.
	 */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String find(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// Fails with the pattern and the text in the message when nothing matches; otherwise
		// returns the first capturing group.
		assertTrue(regex + " in " + s, m.find());
		return m.group(1);
	}

	@Test
	public void addBasicAccountOnFirstStartAndReturnHome() {
		AccountsActivity a = firstStart();
		add(a, R.id.auth_basic, "alice", "wonderland");
		// Basic keeps the password and leaves token and token secret empty; the API address is
		// stored normalised with the http scheme.
		assertArrayEquals(new String[] { "wonderland", "", "", "1", host() + "/1" }, account("alice"));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1 " + host() + "/1", p.getString("userid", null) + " " + p.getString("apiaddress", null));
		assertEquals("1", app._Userid);
		// The new account's row is checked in the list, at position 0 as the only account.
		assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCheckedItemPosition());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Home resumes once the accounts screen has finished and must show the new account's
		// tweets.
		home.restart().start().resume();
		assertEquals("alice", home.get()._ListMgr.GetCurrentListViewTweet().mAccount);
	}

	@Test
	public void addXAuthAccount() {
		add(firstStart(), R.id.auth_xauth, "bob", "builder");
		String[] row = account("bob");
		assertEquals("", row[0]); // the token signs in; the password is not kept
		assertTrue(row[1].startsWith("2-")); // the stand-in's token for user 2
		assertEquals("2", row[3]); // bob's latest status is a retweet of alice's
		assertEquals(row[1], PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
		// A fresh Home fetches on launch; stored tweets for bob show that the xAuth token signs
		// requests.
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitUntil(() -> tweets("bob") > 0);
	}

	@Test
	public void addOAuthAccountWithPin() throws Exception {
		AccountsActivity a = firstStart();
		AlertDialog d = submit(a, null, R.id.auth_oauth, "", "", api());
		// The OAuth choice first requests a token on a thread and then opens the authorize page,
		// so poll until that start is queued.
		waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
		String page = web.getData().toString().substring("twigee_web://".length());
		assertTrue(page, page.startsWith(host() + "/1/oauth/authorize?oauth_token="));
		// The user signs in on the authorize page and reads the PIN off the reply.
		String form = http(page, null);
		// The hidden form fields are scraped from the page and posted back with the user's
		// credentials; the reply shows the PIN inside a code element.
		String pin = find("<code>(\\d+)</code>", http(host() + "/1/oauth/authorize",
				"authenticity_token=" + find("name=\"authenticity_token\" value=\"(\\w+)\"", form)
				+ "&oauth_token=" + find("name=\"oauth_token\" value=\"(\\w+)\"", form)
				+ "&session[username_or_email]=carol&session[password]=christmas"));
		OAuthWebAuthorizer w = Robolectric.buildActivity(OAuthWebAuthorizer.class, web).setup().get();
		// Reaches the PIN bar through the view tree: the content's first child, then its second
		// child, whose children are the text field and then the submit button. A layout change
		// breaks this path.
		ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		((EditText) bar.getChildAt(0)).setText(pin);
		bar.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		// Hands the authorizer's result back to the accounts screen as the system would, which
		// goes on to finish signing carol in.
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, shadowOf(w).getResultIntent());
		waitUntil(() -> !d.isShowing() && "carol".equals(app._Username));
		String[] row = account("carol");
		assertEquals("", row[0]);
		assertTrue(row[1].startsWith("3-"));
		assertEquals("3", row[3]);
	}

	@Test
	public void emptyNameIsIgnoredAndWrongPasswordShowsTheError() {
		AccountsActivity a = firstStart();
		AlertDialog d = submit(a, null, R.id.auth_basic, "", "wonderland", api());
		// An empty name returns before any request, so no newer dialog has replaced this one.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog()); // no progress dialog, no request
		submit(a, d, R.id.auth_basic, "alice", "wrong", api());
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The server's error text reaches the toast, and the dialog stays open for another try.
		assertEquals("Error: Unauthorized:Could not authenticate you.", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertNull(account("alice"));
		// Both the App field and the username preference must be empty, so their concatenation is
		// compared with "".
		assertEquals("", app._Username + PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""));
	}

	private void contextItem(AccountsActivity a, int id, int position) {
		// Context items read the row position from getMenuInfo, so it is overridden to return an
		// AdapterContextMenuInfo for the given position.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void editAnAccountToXAuth() {
		AccountsActivity a = firstStart();
		add(a, R.id.auth_basic, "alice", "wonderland");
		contextItem(a, R.id.editaccount, 0);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog opens filled from the stored row: name, auth choice and the normalised
		// address.
		assertEquals("alice", ((EditText) d.findViewById(R.id.username_edit)).getText().toString());
		assertEquals(R.id.auth_basic, ((RadioGroup) d.findViewById(R.id.auth_radiogroup)).getCheckedRadioButtonId());
		assertEquals(host() + "/1", ((EditText) d.findViewById(R.id.apiaddress_edit)).getText().toString());
		// The address is given with a trailing slash; switching alice to xAuth must replace her
		// row, not add one.
		submit(a, d, R.id.auth_xauth, "alice", "wonderland", host() + "/1/");
		// The new token starts with the user id and a dash, as the other tests also expect.
		waitUntil(() -> !d.isShowing() && app._Token.startsWith("1-"));
		assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getCount());
		assertEquals(app._Token, account("alice")[1]);
	}

	/** Adds bob (xAuth), then alice, who becomes current; Home's launch fetch stores alice's tweets. */
	private AccountsActivity twoAccounts() {
		AccountsActivity a = firstStart();
		add(a, R.id.auth_xauth, "bob", "builder");
		// Added last, so alice is current and is the one Home's launch fetch stores tweets for.
		add(a, R.id.auth_basic, "alice", "wonderland");
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitUntil(() -> tweets("alice") > 0);
		return a;
	}

	@Test
	public void deleteAnAccountAndItsTweets() {
		AccountsActivity a = twoAccounts();
		// Position 1 is alice, since rows follow the order accounts were added.
		contextItem(a, R.id.delaccount, 1);
		// Confirms the delete prompt; idling the looper then runs the work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(account("alice"));
		assertEquals(0, tweets("alice"));
		// With the current account deleted, the remaining account becomes current and its user id
		// is written back.
		assertEquals("bob 2", app._Username + " " + PreferenceManager.getDefaultSharedPreferences(app).getString("userid", null));
		assertTrue(app._Token.startsWith("2-"));
		assertEquals(account("bob")[2], PreferenceManager.getDefaultSharedPreferences(app).getString("tokensecret", null));
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		assertEquals(0, list.getCheckedItemPosition());
	}

	@Test
	public void switchAccountByTappingARow() {
		AccountsActivity a = twoAccounts();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0); // xAuth: no password kept, the token signs in
		// xAuth keeps an empty password, so the joined string ends with a space.
		assertEquals("bob ", app._Username + " " + app._Password);
		assertTrue(app._Token.startsWith("2-"));
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(app).getString("username", null));
		shadowOf(list).performItemClick(1); // Basic: the password signs in
		// The token is appended with nothing between, so a leftover xAuth token would change the
		// string; Basic must clear it.
		assertEquals("alice wonderland", app._Username + " " + app._Password + app._Token);
	}

	@Test
	public void changedSettingIsReadBackOnResume() {
		signInAlice();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		shadowOf(home.get()).clickMenuItem(R.id.twigee_setting);
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Setting.class.getName(), next.getComponent().getClassName());
		home.pause().stop();
		ActivityController<Setting> s = Robolectric.buildActivity(Setting.class, next).setup();
		((ListPreference) s.get().findPreference("tweets_count")).setValue("50");
		s.pause().stop().destroy();
		// Setting only writes the preference; App reads it when Home resumes, so _Tweetscount
		// still holds 20 here.
		assertEquals(20, app._Tweetscount);
		home.restart().start().resume();
		assertEquals(50, app._Tweetscount);
	}

	@Test
	public void apiAddressAndBasicHeaderRules() {
		assertEquals("http://127.0.0.1:8080/1", app.normalizeURL(" 127.0.0.1:8080/1/ "));
		assertEquals("https://h/1", app.normalizeURL("https://h/1"));
		assertEquals("", app.normalizeURL("/"));
		// With _Https set, the scheme added is https instead.
		app._Https = true;
		assertEquals("https://h/1", app.normalizeURL("h/1"));

		HttpGet g = new HttpGet("http://h/");
		// An empty user and password add no Authorization header.
		Utils.SetCredentials(g, "", "");
		assertNull(g.getFirstHeader("Authorization"));
		Utils.SetCredentials(g, "alice", "wonderland");
		assertEquals("Basic YWxpY2U6d29uZGVybGFuZA==", g.getFirstHeader("Authorization").getValue());
		g = new HttpGet("http://h/");
		// A user with an empty password still gets a header.
		Utils.SetCredentials(g, "bob", "");
		assertEquals("Basic Ym9iOg==", g.getFirstHeader("Authorization").getValue());
		assertEquals("YWJj /+8=", Base64.encode("abc".getBytes()) + " " + Base64.encode(new byte[] { -1, -17 }));
	}

	@Test
	public void scrapedPinFlowAgainstTheAuthorizePages() throws Exception {
		OAuthRequest r = new OAuthRequest();
		// findPINCode trims the whitespace around the digits even when the markup around them is
		// not nested cleanly.
		assertEquals("123", r.findPINCode("<div>\n<code> 123\n</div></code>"));
		assertEquals("X1", r.findToken("authenticity_token", "<input type=\"hidden\" name=\"authenticity_token\" value=\"X1\"/>"));
		// A missing field gives an empty string rather than null.
		assertEquals("", r.findToken("oauth_token", "<p>no form</p>"));
		String two = "<input name=\"authenticity_token\" value=\"X1\" type=\"hidden\"/><input name=\"oauth_token\" value=\"T\"/>";
		// Each name finds its own value when two inputs share one string and attribute order
		// differs.
		assertEquals("X1 T", r.findToken("authenticity_token", two) + " " + r.findToken("oauth_token", two));

		List<String> errors = new ArrayList<>();
		// Records each message's what and its value string; requestToken reports failures through
		// this handler.
		Handler h = new Handler(Looper.getMainLooper(), m -> errors.add(m.what + " " + m.getData().getString("value")));
		// requestToken runs the whole scraped PIN flow and sets app._Token; the next request shows
		// the server accepts that token for dave.
		assertTrue(r.requestToken(h, app, host() + "/1", "dave", "diver"));
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/account/verify_credentials.json").openConnection();
		c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + app._Token + "\"");
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"screen_name\":\"dave\""));

		// A wrong password returns false and posts message 1 with the failure text.
		assertFalse(r.requestToken(h, app, host() + "/1", "dave", "wrong"));
		waitUntil(() -> !errors.isEmpty());
		assertEquals("1 Failed to get pin code", errors.get(0));
	}
}
