/*
 * Polling runs on the main looper. onStartCommand posts mPoll, which requests each timeline newer
 * than its stored maximum id and then reposts itself. The API's replies come back to the same
 * Handler, which routes them by message id to StoreNewTweets. There, rows already stored for the
 * account and type, or hidden by the user's filters, are dropped before the counters grow.
 */
package tice.twitterwalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.Utils;

/**
 * Polls the home (type 0), mention (1) and direct message (2) timelines every 10 minutes while it
 * runs. New rows are stored, counted into App._NewHomeTweets/_NewMentionTweets/_NewDirectTweets,
 * and announced with a notification while no activity of the app is in front. With the status
 * bar icon setting on, its ongoing icon shows from each start until the service stops.
 */
public class NotiService extends Service {
	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	private static final long POLL_INTERVAL = 10 * 60 * 1000;
	private static final String CHANNEL_ID = "twitterwalk_new_tweets";

	/**
	 * Set by onStartCommand and cleared by onDestroy, so StoreNewTweets drops replies that arrive
	 * after the service stops.
	 */
	private boolean mRunning = false;

	/**
	 * Bound to the main looper, so the poll runnable and every reply run one at a time on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Reply id 3t+3 for type t, for the first page and for a since_id page alike.
			switch (msg.what) {
			// Any other message id is ignored.
			case 3:
				StoreNewTweets(msg.getData(), CONSTANTS.TIMELINE_HOME);
				break;
			case 6:
				StoreNewTweets(msg.getData(), CONSTANTS.TIMELINE_MENTION);
				break;
			case 9:
				StoreNewTweets(msg.getData(), CONSTANTS.TIMELINE_DIRECT);
				break;
			}
		}
	};

	private final Runnable mPoll = new Runnable() {
		public void run() {
			Poll();
			// Reposted after every run, so polling continues until onStartCommand or onDestroy
			// removes it.
			mHandler.postDelayed(this, POLL_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			App app = (App) getApplicationContext();
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.noti_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			app._NotificationMgr.createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mRunning = true;
		// A new start polls at once and restarts the 10-minute cycle.
		mHandler.removeCallbacks(mPoll);
		mHandler.post(mPoll);
		Utils.SetStatusBarIcon(this, true);
		// START_STICKY lets the system recreate the service after it is killed, and polling
		// restarts.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mRunning = false;
		// Replies to requests already sent can still arrive, which is why mRunning is cleared
		// first.
		mHandler.removeCallbacks(mPoll);
		Utils.SetStatusBarIcon(this, false);
		super.onDestroy();
	}

	private void Poll() {
		App app = (App) getApplicationContext();
		// With no client or account there is nothing to poll, but the cycle keeps rescheduling.
		if (app._twitter == null || app._Username == null || app._Username.length() == 0)
			return;
		for (int type = CONSTANTS.TIMELINE_HOME; type <= CONSTANTS.TIMELINE_DIRECT; type++) {
			long maxid = app._DBHelper.FetchMaxID(app._Username, type);
			// Max id 0 means nothing is stored yet, so the first page is fetched. Otherwise, for a
			// max id of 500 it asks since 499, and any returned copy of tweet 500 is skipped by
			// FindTweet.
			if (maxid == 0)
				app._twitter.Get_timeline(mHandler, type);
			else
				app._twitter.Get_timeline_since(mHandler, maxid - 1, type);
		}
	}

	private void StoreNewTweets(Bundle b, int type) {
		if (!mRunning || b == null)
			return;
		TweetsData tweets = (TweetsData) b.getSerializable("value");
		if (tweets == null || tweets.items == null)
			return;
		App app = (App) getApplicationContext();
		int count = 0;
		for (int i = 0; i < tweets.items.size(); i++) {
			TwitterItem item = tweets.Get(i);
			// Items with no id are skipped.
			if (item == null || item.mID == 0)
				continue;
			if (app._DBHelper.FindTweet(app._Username, type, item.mID))
				continue;
			if (IsFiltered(app, item))
				continue;
			// The reply item gets its timeline, account and an unknown read state before it is
			// written.
			item.mType = type;
			item.mAccount = app._Username;
			item.mRead = CONSTANTS.READ_STATE_UNKNOW;
			app._DBHelper.createtweet(type, item);
			count++;
		}
		if (count == 0)
			return;
		// The new count is added to App's running totals, and the notification shows all three.
		if (type == CONSTANTS.TIMELINE_HOME)
			app._NewHomeTweets += count;
		else if (type == CONSTANTS.TIMELINE_MENTION)
			app._NewMentionTweets += count;
		else
			app._NewDirectTweets += count;
		if (!app._InApp)
			ShowNotification(app);
	}

	/**
	 * The same rules as BaseActivity: 0 exact screen name, 2 exact source, 1 any text substring.
	 */
	private boolean IsFiltered(App app, TwitterItem item) {
		// With filtering off, nothing is hidden.
		if (!app.getFilterSwitch())
			return false;
		// If list 0 holds "bob", only the screen name "bob" is hidden, not "bobby". The same "bo"
		// in list 1 hides any text containing it.
		if (app.getTweetsFilter(0).contains(item.mScreenname) || app.getTweetsFilter(2).contains(item.mSource))
			return true;
		ArrayList<String> texts = app.getTweetsFilter(1);
		for (String s : texts) {
			// A tweet with no text never matches list 1.
			if (item.mText != null && item.mText.contains(s))
				return true;
		}
		return false;
	}

	private void ShowNotification(App app) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder = new Notification.Builder(this, CHANNEL_ID);
		else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon_small)
				.setContentTitle(getString(R.string.noti_title))
				.setContentText(getString(R.string.noti_text, app._NewHomeTweets,
						app._NewMentionTweets, app._NewDirectTweets))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		// The fixed id replaces the previous notification instead of stacking one per poll.
		app._NotificationMgr.notify(R.id.notification_home, builder.build());
	}
}
