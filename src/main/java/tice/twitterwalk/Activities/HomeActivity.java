/*
 * Builds the main timeline screen and fetches the current page's timeline at launch, from the
 * menu's refresh, or when a phone shake is detected. Pages are built as a Home, Mention and Direct
 * page followed by pages stored in the database for the current user, and tabs map to pages by
 * position. The current page's loading flag in _ListMgr gates both the shake listener and Refresh,
 * so a new fetch is not started while one is running. Compose results arrive either through
 * onActivityResult or onNewIntent as a Message, which goes to the current page's handler.
 * Analytics sessions start in onCreate and end in onDestroy; the accelerometer listener is
 * registered in onResume and removed in onPause and onDestroy.
 */
package tice.twitterwalk.Activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.List.TweetsCursorAdapter;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.DirectInTweet;
import tice.twitterwalk.Tweets.DirectOutTweet;
import tice.twitterwalk.Tweets.FavoriteTweet;
import tice.twitterwalk.Tweets.FollowersTweet;
import tice.twitterwalk.Tweets.FollowingTweet;
import tice.twitterwalk.Tweets.HomeTweet;
import tice.twitterwalk.Tweets.ListStatusesTweet;
import tice.twitterwalk.Tweets.MentionTweet;
import tice.twitterwalk.Tweets.RetweetedTweet;
import tice.twitterwalk.Tweets.UserInfoTweet;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;
import tice.twitterwalk.Widget.TweetsWidgetProvider;

public class HomeActivity extends BaseActivity {
	
	/**
	 * Static, so once the first onCreate in the process sets it, it stays true for later instances
	 * of this activity.
	 */
	private static boolean mFirstBoot = false;
	/**
	 * The last accelerometer reading, kept across samples. It starts at zero, so the first sample
	 * is measured from the origin.
	 */
	private static float last_x;
	private static float last_y;
	private static float last_z;
	/**
	 * Time in milliseconds of the last sample that was processed, used to drop samples that come
	 * less than 100 ms apart.
	 */
	private static long last_update = 0;
	/**
	 * Shake movement summed over in-range samples; a refresh fires once it reaches 35.
	 */
	private static double last_distance = 0;
	/**
	 * Number of out-of-range samples since the last in-range one, or -1 when no shake is being
	 * gathered, so quiet periods do not count up.
	 */
	private static int last_freecount = -1;
	private SensorManager _SensorMgr = null;
	private Sensor _Sensor = null; 
	/**
	 * The current page's tweet count as it is when onCreate runs; Refresh puts the Home page back
	 * to it after 30 minutes.
	 */
	private int defaultTweetcount;
	SensorEventListener _SensorListener = new SensorEventListener ()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			// While the current page is loading, samples are ignored entirely, including the
			// update of the last reading.
			if(_ListMgr.GetCurrentListViewLoadingStatus() == true) return;
            long curTime = System.currentTimeMillis();
            if ((curTime - last_update) > 100) {
                last_update = curTime;

                float cur_x = event.values[SensorManager.DATA_X];
                float cur_y = event.values[SensorManager.DATA_Y];
                float cur_z = event.values[SensorManager.DATA_Z];

                // Distance between two readings, in the sensor's units. Example: from (0, 9.8, 0)
                // to (8, 9.8, 6) gives sqrt(64 + 0 + 36) = 10, which counts as shake movement.
                double cur_distance = Math.sqrt (Math.pow (cur_x - last_x, 2) +
                		Math.pow (cur_y - last_y, 2) +
                		Math.pow (cur_z - last_z, 2));

                // Accumulate shake movement; refresh once enough has been collected
                if (cur_distance >= 10 && cur_distance <= 20)
                {
                	// An in-range sample cancels the quiet count and adds to the sum. Example:
                	// three samples of 12 give 12, 24, then 36, and the third one triggers the
                	// refresh.
                	last_freecount = 0;
                	last_distance += cur_distance;
                	if (last_distance >= 35)
                	{
                		String text = getString (R.string.home_refreshing);
                		Toast.makeText(HomeActivity.this, text, Toast.LENGTH_SHORT).show();

                		// The loading flag is set before the fetch starts, so further shakes and
                		// Refresh are blocked until it is cleared.
                		_ListMgr.SetCurrentListViewLoadingStatus(true);
                		last_distance = 0;
            			last_freecount = 0; //reset
            			
                		HomeActivity.this.setMyProgressBarVisibility(true); //loading			
        	    		AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
        	    		
        	    		tweet.GetTimeLine();	
                	}
                }
                else if (last_freecount >= 0)
                {
                	// After five out-of-range samples in a row (at least about half a second,
                	// given the 100 ms throttle), the gathered movement is dropped and the counter
                	// goes back to -1.
                	last_freecount ++;
                	if (last_freecount >= 5)
                	{
    					last_distance = 0;                		
	               		last_freecount = -1;
                	}
                }
        		// The previous reading is updated for every sample that gets past the throttle,
        		// whether or not it was in range.
        		last_x = cur_x;
        		last_y = cur_y;
        		last_z = cur_z;
            }			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		//Account Setup
		App app = ((App)getApplicationContext());
		
    	// Analytics sessions start while the tracker is unset: at the first start and after
    	// onDestroy. The 30 is the dispatch period in seconds. Both sessions are ended in onDestroy.
    	if (app._tracker == null)
    	{
    		app._tracker = GoogleAnalyticsTracker.getInstance();
    		app._tracker.start("UA-00000000-0", 30, this);

    		FlurryAgent.setReportLocation (true);
    		FlurryAgent.onStartSession (this, "YOUR_FLURRY_API_KEY");
    	}
    	
		// Init List from DB
		InitPages();
		// InitPages must run first: the button setup here and the reads of the current page below
		// depend on the pages that it adds.
		InitButtons();

		// Without a stored username or user id, the accounts screen is opened, using the same
		// request code APP_CHAINCLOSE as the menu entries.
		if (app._Username.length() == 0 || app._Userid.length() == 0) {
			Intent i = new Intent(this, AccountsActivity.class);
			startActivityForResult(i, APP_CHAINCLOSE);
		}
		
		loadTweetsFilters();

	    // Taken after the pages are built, from whichever page is current at that point.
	    defaultTweetcount = _ListMgr.GetCurrentListViewTweet().mTweetsCount;
	    // A "nextlaunch" extra of 1 or 2 skips the initial fetch; when the extra is missing it
	    // reads as 0 and the fetch is considered.
	    int nextlaunch = getIntent().getIntExtra ("nextlaunch", 0);
	    if (nextlaunch != 1 && nextlaunch != 2) {
			TweetsCursorAdapter cursor = _ListMgr.GetCurrentListViewCursor();
			// Get time line after login
			AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
			// The timeline is fetched only when username, user id and password (or, for an OAuth
			// account, its token) are all set, and either the list is empty or refresh-on-launch is
			// enabled.
			if ((cursor.getCount() == 0 || app._Refreshonlaunch) && app._Username.length() != 0 && app._Userid.length() != 0 && (app._Password.length() != 0 || app._Token.length() != 0)) {
				this.setMyProgressBarVisibility(true);	// loading popup		
				tweet.GetTimeLine();	
			}
	    }
		
	    if (!mFirstBoot)
	    	mFirstBoot = true;
	}    
	
	@Override
	public void onNewIntent (Intent intent) {
		super.onNewIntent (intent);
		
		Bundle bundle = intent.getExtras();
		// A compose result can also come back through a new intent; it is forwarded the same way
		// as in onActivityResult.
		Message m = bundle.getParcelable("COMPOSE_RESPOND_RESULT");
		if (m != null)
			_ListMgr.GetCurrentListViewTweet().mHandler.sendMessage (m);			
	}

	@Override
	protected void onResume() {
		super.onResume();
		TweetsWidgetProvider.updateAllAppwidgets(this);
		// The listener is registered at UI rate on each resume; the 100 ms check in the listener
		// slows processing further.
		_SensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		_Sensor = _SensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		_SensorMgr.registerListener(_SensorListener, _Sensor, SensorManager.SENSOR_DELAY_UI);
	}	

	@Override
	protected void onPause() {
		// Unregistering here stops shake detection while the screen is not in front.
		_SensorMgr.unregisterListener(_SensorListener, _Sensor);
		super.onPause();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 1 is the compose screen. Results for APP_CHAINCLOSE are not handled here.
			case CONSTANTS.REQUEST_CODE_FOR_COMPOSE:
				if (data != null) {
					Bundle bundle = data.getExtras();
					Message m = bundle.getParcelable("COMPOSE_RESPOND_RESULT");
					if (m != null)
						_ListMgr.GetCurrentListViewTweet().mHandler.sendMessage (m);
				}
				break;
			}
		}
		// The superclass sees every result, including ones this method does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initActionBar() {
		super.initActionBar();
		mActionBar.setDisplayShowHomeEnabled (false);
		mActionBar.setDisplayShowTitleEnabled (false);
		// Each page gets a tab, and the title and home icon are hidden so that the tabs take the
		// bar.
		mActionBar.setNavigationMode (ActionBar.NAVIGATION_MODE_TABS);
	}

    protected void InitButtons() {
    	int i;    	
    	// Default buttons are set up first, then user-info buttons on each page whose list view
    	// exists.
    	_UIMgr.defaultInitButtons();
    	int count = _ListMgr.GetCurrentListViewCount();
		for (i = 0; i < count; i++) 
		{
	    	TweetsListView lv = _ListMgr.GetListViewListView (i);
	    	if (lv != null)
	    		InitUserInfoButtons (lv);
		}
	}
	
	@Override
	protected void onDestroy() {
		App app = ((App)getApplicationContext());
		app._DBHelper.CleanDB();
    	// This pairs with the analytics start in onCreate; unset, the tracker starts again there.
    	if (app._tracker != null)
    		app._tracker.stop();
    	app._tracker = null;
    	FlurryAgent.onEndSession (this);
		// _SensorMgr is only assigned in onResume, hence the null check.
		if (_SensorMgr != null)
			_SensorMgr.unregisterListener(_SensorListener, _Sensor);
		
		super.onDestroy();
	}
	
	@Override
	public void Refresh() {
		// A refresh requested while the page is loading only shows a toast.
		if (_ListMgr.GetCurrentListViewLoadingStatus())
			Toast.makeText (this, getResources().getString (R.string.limit_refreshing), Toast.LENGTH_SHORT).show();
		else
		{
    		setMyProgressBarVisibility(true);    			
    		_ListMgr.SetCurrentListViewLoadingStatus (true);
    		AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
    		
    		// The tweet count reset applies only to the Home page, and only while its footer view
    		// is not visible.
    		int footerview = _ListMgr.GetCurrentFooterViewVisibility(); 
    		if ((tweet.mType == CONSTANTS.TIMELINE_HOME) && (footerview != View.VISIBLE)) 
    		{
    			Date now = new Date();
    			// 1000 * 60 * 30 = 1,800,000 ms. Example: if the last fetch was 45 minutes ago,
    			// the count goes back to the value captured in onCreate.
    			if (now.getTime() - tweet.mPreviousTime >= (1000 * 60) * 30) //30 minutes
    				tweet.mTweetsCount = defaultTweetcount; //Reset tweetcount;
    		}
    		
    		tweet.GetTimeLine();	
		}
	}
	
	@Override
	public void setActionBarTitle() {
		super.setActionBarTitle();
		App app = ((App)getApplicationContext());
		// The icon is loaded for the stored username; the title falls back to the username when no
		// profile is loaded.
		mActionBar.setIcon(new BitmapDrawable(getResources(), app._twitter.LoadStaticIcon (app._Username)));	
		if (app._mMyProfile != null)
		{
			mActionBar.setTitle (app._mMyProfile.mTitle);
			mActionBar.setSubtitle (app._mMyProfile.mScreenname);
		}
		else
			mActionBar.setTitle (app._Username);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu (menu);
		final App app = (App) getApplicationContext();
		
		// Without an account, the accounts screen is opened unless it is already the top activity
		// of the running task, and false is returned so no menu is shown.
		if (app._Username.length() == 0 || app._Userid.length() == 0) {
			ActivityManager am=(ActivityManager) HomeActivity.this.getSystemService(Context.ACTIVITY_SERVICE);		    
			// The check compares the short class name of the task's top activity with the accounts
			// screen's name.
			ComponentName cn=am.getRunningTasks(1).get(0).topActivity;
			if (!cn.getShortClassName().equals(".Activities.AccountsActivity"))
			{
				Intent i = new Intent(this, AccountsActivity.class);
				startActivityForResult(i, APP_CHAINCLOSE);
				return false;
			}
		}		
	
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.home_menu, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected (item);
		final App app = (App) getApplicationContext();

		// Compose uses its own request code so that its result reaches onActivityResult; the other
		// screens use APP_CHAINCLOSE. True is returned for every item, handled or not.
		switch (item.getItemId()) {
		case R.id.newpost:
			Intent i = new Intent (this, ComposeTweetActivity.class);
			startActivityForResult(i, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
			break;
		case R.id.exit:
			// Result code APP_CHAINCLOSE is set before finishing, and the notification service is
			// stopped as well.
			this.setResult (APP_CHAINCLOSE);
			this.finish();

			if (this instanceof HomeActivity)
				if (app._NotiServices != null)
					stopService (app._NotiServices);
			break;
		case R.id.twigee_setting:
			i = new Intent (this, Setting.class);
			startActivityForResult(i, APP_CHAINCLOSE);
			break;		
		case R.id.pagesetting: 
			i = new Intent (this, PagesActivity.class);
			startActivityForResult(i, APP_CHAINCLOSE);
			break;
		case R.id.createlist:
			createANewList();
			break;
		case R.id.trends_daily:
			i = new Intent (this, TrendActivity.class);
			i.putExtra ("trends_type", 1); //1: daily, 2: weekly
			startMyActivityForResult (i, APP_CHAINCLOSE);
			break;
		case R.id.trends_weekly:
			i = new Intent (this, TrendActivity.class);
			i.putExtra ("trends_type", 2); //1: daily, 2: weekly
			startMyActivityForResult (i, APP_CHAINCLOSE);
			break;
		case R.id.localsearch:
            // Local search goes through the platform search request.
            onSearchRequested();
            break;			
		case R.id.onlinesearch:
			i = new Intent (this, SearchActivity.class);
			startMyActivityForResult (i, APP_CHAINCLOSE);
			break;
		}		
		return true;
	}
	
	/**
	 * Shows a dialog that asks for a list name, a description and public or private mode. OK posts
	 * the new list using the current page's handler and account, so the reply comes back to that
	 * page; Cancel does nothing.
	 */
	private void createANewList()
	{
		final App app = (App) getApplicationContext();
		LayoutInflater factory = LayoutInflater.from(this);
        final View listEntryView = factory.inflate(R.layout.listedit, null);
        final EditText nameedittext = (EditText) listEntryView.findViewById(R.id.list_namee_dit);
        final EditText descedittext = (EditText) listEntryView.findViewById(R.id.list_desc_edit);
        final RadioGroup modeselection = (RadioGroup) listEntryView.findViewById(R.id.list_RadioGroup);
        // Public is preselected, and any selection other than the private button is sent as
        // "public".
        modeselection.check(R.id.list_mode_public);
		new AlertDialog.Builder(this)
			.setTitle(R.string.base_editlist)
			.setView(listEntryView)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
		    		setMyProgressBarVisibility(true);
		    		
					String mode = "public";
		    		String name = nameedittext.getText().toString();
		    		String desc = descedittext.getText().toString();
		    		int checkedid = modeselection.getCheckedRadioButtonId();
		    		if (checkedid == R.id.list_mode_private)
		    			mode = "private";

		    		app._twitter.Post_list_create (tweet.mHandler, tweet.mAccount, name, mode, desc);
				}
		     	})
		        .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int whichButton) {
		           	}
		      	})
		   .show();
	}
	
	/**
	 * Adds one page per stored row after the three fixed pages. Each page receives rows + 3 as its
	 * first argument and its position as the second; for example, two stored rows give 5 and
	 * positions 0 to 4. If the query returns null, no page is added.
	 */
	private void InitPages () {
		App app = ((App)getApplicationContext());
		Cursor c = app._DBHelper.QueryAllPages (app._Username);
		if (c != null)
		{
			int rows = c.getCount();
			int headview = 0;
			AbstractTweet child = null;
			if (rows != 0)
			{
				// Stored pages take positions from 3 upward, and the position advances only for
				// pages that are actually added.
				int index = 3;
				// Home, Mention and Direct pages come first, followed by the stored pages
				AddListView (new HomeTweet(rows + 3, 0, this, app._Username, app._Password, app._Tweetscount), 0, true, true); //0 Home
				AddListView (new MentionTweet(rows + 3, 1, this, app._Username, app._Password, app._Tweetscount), 0, true, false); //1 Mention
				AddListView (new DirectInTweet(rows + 3, 2, this, app._Username, app._Password, CONSTANTS.TIMELINE_DIRECT, app._Tweetscount), 0, true, false); //2 Direct
				
				c.moveToFirst();
				do {
					boolean bSkip = false;
					int pagetype = c.getInt(DBTweetsHelper.COL_PAGE_TYPE);
					String extra = c.getString(DBTweetsHelper.COL_PAGE_EXTRA);
					
					switch (pagetype)
					{
						case CONSTANTS.TIMELINE_RETWEETED_BY_ME:
							// Most pages have no header view (0); user-info and list pages use the
							// user info layout as their header.
							headview = 0;
							child = new RetweetedTweet(rows + 3, index, this, app._Username, app._Password, pagetype, app._Tweetscount);
							break;
						case CONSTANTS.TIMELINE_RETWEETED_TO_ME:
							headview = 0;
							child = new RetweetedTweet(rows + 3, index, this, app._Username, app._Password, pagetype, app._Tweetscount);
							break;
						case CONSTANTS.TIMELINE_RETWEETED_OF_ME:
							headview = 0;
							child = new RetweetedTweet(rows + 3, index, this, app._Username, app._Password, pagetype, app._Tweetscount);
							break;
						case CONSTANTS.TIMELINE_DIRECT_SENT:
							headview = 0;
							child = new DirectOutTweet(rows + 3, index, this, app._Username, app._Password, CONSTANTS.TIMELINE_DIRECT_SENT, app._Tweetscount);
							break;
						case CONSTANTS.TIMELINE_FAVORITES:
							headview = 0;
							child = new FavoriteTweet(rows + 3, index, this, app._Username, app._Password, app._Tweetscount);
							break;
						case CONSTANTS.TIMELINE_USERINFO:
							headview = R.layout.userinfo;
							child = new UserInfoTweet(rows + 3, index, this, app._Username, app._Password, app._Tweetscount);
							((UserInfoTweet)child).mUser = extra;
							break;
						case CONSTANTS.TIMELINE_FRIENDS:
							headview = 0;
							child = new FollowingTweet(rows + 3, index, this, app._Username, app._Password, CONSTANTS.TIMELINE_FRIENDS, app._Tweetscount);
							((FollowingTweet)child).mUser = extra;
							break;
						case CONSTANTS.TIMELINE_FOLLOWERS:
							headview = 0;
							child = new FollowersTweet(rows + 3, index, this, app._Username, app._Password, CONSTANTS.TIMELINE_FOLLOWERS, app._Tweetscount);
							((FollowersTweet)child).mUser = extra;
							break;
						case CONSTANTS.TIMELINE_LIST_STATUSES:
							headview = R.layout.userinfo;
							child = new ListStatusesTweet(rows + 3, index, this, app._Username, app._Password, app._Tweetscount);
			 				// The extra holds "owner/id". For example, "someuser/42" gives owner
			 				// someuser, ID 42 and full name "@someuser/42". With fewer than two
			 				// parts the row is skipped and does not use up a position.
			 				String[] liststr = extra.split("/");
			 				if (liststr.length >= 2)
			 				{
			 					((ListStatusesTweet)child).mList = new ListData();
			 					((ListStatusesTweet)child).mList.mUsername = liststr[0];
			 					((ListStatusesTweet)child).mList.mID = liststr[1];
			 					((ListStatusesTweet)child).mList.mFullname = "@" + extra;
			 				}
			 				else
			 					bSkip = true;
							break;
						default:
							break;
					}
					if (bSkip == false)
					{
						AddListView(child, headview, true, false);
						index++;
					}
				} while (c.moveToNext());
			}
			else
			{
				// With no stored rows only the three fixed pages are added, each receiving a total
				// of 3.
				AddListView (new HomeTweet(3, 0, this, app._Username, app._Password, app._Tweetscount), 0, true, true); //0 Home
				AddListView (new MentionTweet(3, 1, this, app._Username, app._Password, app._Tweetscount), 0, true, false); //1 Mention
				AddListView (new DirectInTweet(3, 2, this, app._Username, app._Password, CONSTANTS.TIMELINE_DIRECT, app._Tweetscount), 0, true, false); //2 Direct
			}
			c.close();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabReselected(tab, transaction);
		// Tapping the tab that is already selected scrolls its list back to the top.
		_ListMgr.GetCurrentListView().scrollToListTop();
		
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabSelected(tab, transaction);
		// Tabs and pager pages share the same order, so the tab position selects the page
		// directly.
		_ListMgr.setSelectedPagerItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabUnselected(tab, transaction);
		
	}

}
