package tice.twitterwalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Starts the API stand-in for each test and signs an account in the way the app keeps one: the
 * preferences AccountsActivity writes, read back by App.LoadSettings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ApiServer server;
	protected App app;

	@Before
	public void startServer() {
		server = ApiServer.start(0, null);
		app = (App) RuntimeEnvironment.getApplication();
		// The device's task list: Home opens the accounts screen when no account is set.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "tice.twitterwalk.Activities.AccountsActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String api() {
		return "127.0.0.1:" + server.port() + "/1";
	}

	protected String host() {
		return "http://127.0.0.1:" + server.port();
	}

	/** Signs in a seed user with Basic auth (alice has id 1, bob 2, carol 3, dave 4). */
	protected void signIn(String user, String userid, String password) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("username", user).putString("userid", userid).putString("password", password)
			.putString("apiaddress", app.normalizeURL(api())).putString("search_api", host())
			.putString("token", "").putString("tokensecret", "").commit();
		app.LoadSettings(app);
		app.InitTwitterAPI();
	}

	protected void signInAlice() {
		signIn("alice", "1", "wonderland");
	}

	/** Runs the main looper until the replies of the request threads have made the condition true. */
	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the API replies");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
