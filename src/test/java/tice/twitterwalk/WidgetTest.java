/*
 * Robolectric tests for the home-screen widget and for crash reports. They cover the configuration
 * screen, the repeating alarm that starts TweetsWidgetService, the redraw alarms and the drawn
 * views, and the provider's update and delete broadcasts. addWidget places and configures a
 * widget, runUpdateService replays its alarm's saved intent, and fireRedraws then applies the
 * pending redraws. The helpers reach the shadow AppWidgetManager and AlarmManager and the
 * TweetsWidgetPrefs file, and http checks or changes the server named by host() directly.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Activities.Setting;
import tice.twitterwalk.Widget.TweetsWidgetConfiguration;
import tice.twitterwalk.Widget.TweetsWidgetProvider;
import tice.twitterwalk.Widget.TweetsWidgetService;

/** The home-screen widget (configure, timed update, draw, tap) and crash reports. */
public class WidgetTest extends AppTestCase {
	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
	}

	private SharedPreferences prefs() {
		// The configuration screen keeps each widget's settings here under UpdateType-<id> and
		// UpdateRate-<id>.
		return app.getSharedPreferences("TweetsWidgetPrefs", 0);
	}

	/** Places a widget and saves its configuration screen with the given spinner positions. */
	private int addWidget(int typePos, int ratePos) {
		// The shadow manager hands out a new widget id bound to the provider and the small layout.
		int id = widgets().createWidget(TweetsWidgetProvider.class, R.layout.widget_small);
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		TweetsWidgetConfiguration conf = Robolectric.buildActivity(TweetsWidgetConfiguration.class, i).setup().get();
		((Spinner) conf.findViewById(R.id.configure_spinner_type)).setSelection(typePos);
		((Spinner) conf.findViewById(R.id.configure_spinner_rate)).setSelection(ratePos);
		conf.findViewById(R.id.save_button).performClick();
		// Saving must finish with RESULT_OK and the widget id, as a widget host requires of a
		// configuration activity.
		assertTrue(conf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	/** Runs the service the widget's repeating alarm starts, until it stops itself. */
	private void runUpdateService(ScheduledAlarm alarm) {
		// The repeating alarm's PendingIntent keeps the intent it was made with; replaying it
		// starts the service as the alarm would.
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		ServiceController<TweetsWidgetService> c = Robolectric.buildService(TweetsWidgetService.class, start).create().startCommand(0, 1);
		// The service stops itself when its update is done, so that is the point to wait for.
		waitUntil(() -> shadowOf(c.get()).isStoppedBySelf());
	}

	/** Fires the pending redraw alarms (what the service and Home's onResume schedule). */
	private void fireRedraws() {
		// Only ELAPSED_REALTIME alarms are fired; the repeating update alarm is RTC_WAKEUP and
		// stays scheduled.
		for (ScheduledAlarm a : alarms().getScheduledAlarms())
			if (a.type == AlarmManager.ELAPSED_REALTIME)
				alarms().fireAlarm(a);
		// Idling the main looper delivers the broadcasts the fired alarms send.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void drainAlarms() {
		// getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
		// the loop empties the schedule.
		while (alarms().getNextScheduledAlarm() != null)
			;
	}

	private int rows(int type) {
		// Counts every stored row of the given type for alice.
		Cursor c = app._DBHelper.fetchAll("alice", type, null, null, -1, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String http(String method, String path, String user, String pass) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + path).openConnection();
		c.setRequestMethod(method);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8")));
		// A POST opens and closes the output stream at once, so it goes out with an empty body;
		// responses of 400 or above throw from getInputStream.
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.getOutputStream().close();
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void configureSavesTypeAndRateAndSetsTheRepeatingAlarm() {
		signInAlice();
		int id = addWidget(1, 0); // Mention, 1 minute
		assertEquals(1, prefs().getInt("UpdateType-" + id, -1));
		// The rate is stored in milliseconds: spinner position 0 is one minute, 60000.
		assertEquals(60000, prefs().getInt("UpdateRate-" + id, -1));
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(60000, alarm.interval);
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TweetsWidgetService.class.getName(), start.getComponent().getClassName());
		// The widget id travels in the data URI; intents that differ only in extras count as equal
		// for PendingIntent, so each widget's alarm needs its own URI.
		assertEquals("twigee_widget://widget/id/" + id, start.getDataString());
	}

	@Test
	public void updateServiceStoresNewMentionsOnceAndStopsItself() {
		signInAlice();
		addWidget(1, 0);
		ScheduledAlarm repeating = alarms().getNextScheduledAlarm();
		// The first run stores the mentions and schedules a redraw alarm.
		runUpdateService(repeating);
		assertEquals(2, rows(1)); // carol's 104 and 106 mention @alice
		assertTrue(app._DBHelper.FindTweet("alice", 1, 106));
		assertTrue(alarms().peekNextScheduledAlarm().type == AlarmManager.ELAPSED_REALTIME); // redraw asked
		runUpdateService(repeating); // the next period stores nothing twice
		assertEquals(2, rows(1));
	}

	@Test
	public void widgetDrawsTheNewestRowAndATapOpensHome() throws Exception {
		signInAlice();
		// bob retweets alice's status 110 on the server before the widget's first update, so the
		// widget has a retweet to draw.
		http("POST", "/1/statuses/retweet/110.json", "bob", "builder");
		int id = addWidget(0, 10); // Home, 1 day
		runUpdateService(alarms().getNextScheduledAlarm());
		fireRedraws();
		View v = widgets().getViewFor(id);
		String title = ((TextView) v.findViewById(R.id.title)).getText().toString();
		assertTrue(title, title.startsWith("Home - alice | ")); // bob's retweet of alice's 110, just now
		assertTrue(((TextView) v.findViewById(R.id.text)).getText().toString().contains("Trying the walk app today"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.retweetindicate).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.loading).getVisibility());

		// Tapping the row starts HomeActivity with nextlaunch 0.
		v.findViewById(R.id.itemline).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("nextlaunch", -1));
		// Emptying the schedule first means the alarm peeked after Home's setup can only come from
		// Home.
		drainAlarms();
		Robolectric.buildActivity(HomeActivity.class, open).setup();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms().peekNextScheduledAlarm().type); // Home's onResume redraws
	}

	@Test
	public void systemUpdateResetsTheAlarmAndDeletionClearsIt() {
		signInAlice();
		int id = addWidget(2, 5); // Direct, 1 hour
		drainAlarms(); // a reboot drops the alarms; the host then asks for an update
		// setClass addresses the update broadcast to the provider itself.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TweetsWidgetProvider.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		// 3600000 ms is the one hour chosen at spinner position 5.
		assertEquals(3600000, alarms().peekNextScheduledAlarm().interval);
		assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.loading).getVisibility()); // nothing stored yet
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		app.sendBroadcast(deleted.setClass(app, TweetsWidgetProvider.class));
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the widget drops both of its preferences and cancels its alarm.
		assertFalse(prefs().contains("UpdateType-" + id));
		assertFalse(prefs().contains("UpdateRate-" + id));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void uncaughtExceptionIsPostedToTheCrashReportAddress() throws Exception {
		signInAlice();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		((EditTextPreference) setting.findPreference("crash_report_url")).setText(host() + "/crash");
		setting.finish();
		Robolectric.buildActivity(HomeActivity.class).setup(); // resuming reloads the settings
		// The thread dies with an uncaught exception; reading the reports right after join relies
		// on the report being posted before the thread ends.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("widget boom");
		});
		t.start();
		t.join();
		String reports = http("GET", "/crash", null, null);
		// The server lays each report out as labelled lines, so the version and the exception line
		// are matched as text.
		assertTrue(reports, reports.contains("package_version: 1.0"));
		assertTrue(reports, reports.contains("java.lang.IllegalStateException: widget boom"));
	}

	@Test
	public void twoUpdatesCloseTogetherEachStoreAndRedrawTheirOwnWidget() {
		signInAlice();
		// Both widgets update every minute, one for mentions and one for direct messages.
		int mention = addWidget(1, 0), direct = addWidget(2, 0);
		ServiceController<TweetsWidgetService> c = null;
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			Intent start = shadowOf(a.operation).getSavedIntent();
			// The first alarm creates the service; each later one sends another start command to
			// that same instance, so the updates overlap on one service.
			c = c == null ? Robolectric.buildService(TweetsWidgetService.class, start).create().startCommand(0, 1) : c.withIntent(start).startCommand(0, 2);
		}
		// A final copy lets the lambda use the controller.
		ServiceController<TweetsWidgetService> s = c;
		waitUntil(() -> shadowOf(s.get()).isStoppedBySelf());
		// Each type holds its own rows: two mentions and one direct message.
		assertEquals(2, rows(1));
		assertEquals(1, rows(2));
		fireRedraws();
		assertEquals(View.GONE, widgets().getViewFor(mention).findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, widgets().getViewFor(direct).findViewById(R.id.loading).getVisibility());
	}
}
