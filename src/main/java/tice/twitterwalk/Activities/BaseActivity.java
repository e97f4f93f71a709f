/*
 * Shared base for the app's map-capable screens. onCreate builds the UI and list managers, and
 * onResume brings the account, settings and full-screen state in line with the application object.
 * Worker-thread results come back through defaultHandleMessage. A fetched batch goes from
 * defaultUpdateListViewThread into an AsyncTask: its background step writes new, unfiltered rows
 * and any gap marker in one database transaction, and its progress step then refreshes the list on
 * the UI thread. Window, menu and action-bar calls are all forwarded to a lazily created
 * ActionBarSherlock delegate.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuInflater;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.List.ListViewManager;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.FollowersTweet;
import tice.twitterwalk.Tweets.UserInfoTweet;
import tice.twitterwalk.UI.UIManager;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.TwitterItem;

/**
 * Subclasses must supply Refresh. They may override initActionBar, initTheme, setWindowFeature and
 * setActionBarTitle, which onCreate and onResume call at fixed points.
 */
public abstract class BaseActivity extends MapActivity
	implements ActionBarSherlock.OnCreatePanelMenuListener, ActionBarSherlock.OnPreparePanelListener, 
	ActionBarSherlock.OnMenuItemSelectedListener, ActionBarSherlock.OnActionModeStartedListener, 
	ActionBarSherlock.OnActionModeFinishedListener, ActionBar.TabListener
{
    
	/**
	 * Serves as both a request code and a result code. When a child finishes with it,
	 * onActivityResult finishes this screen too and passes the same result to its own caller, so a
	 * whole chain of screens closes.
	 */
	public static final int APP_CHAINCLOSE = 8888;
	
	/**
	 * Holds the list views with their cursors, handlers and tweet sources; nearly every data path
	 * here reaches a list through it by index (nSource).
	 */
	public ListViewManager _ListMgr = null;
	public UIManager _UIMgr = null;
	public ProgressDialog mProgressdialog = null;
	protected ArrayList<String> _Links;
	protected ArrayList<String> _Replies;
	/**
	 * Records whether onResume last left the status bar shown.
	 */
	protected boolean bShowStatusbar;
	/**
	 * Username seen at the last create or account switch; a mismatch on resume means every list
	 * must be rebound to the new account.
	 */
	protected String mOldAccount = "";
	protected ActionBar mActionBar;
	protected boolean bMenuOpened = false;
	/**
	 * Required by MapActivity; these screens never report a displayed route.
	 */
	protected boolean isRouteDisplayed() 
	{
		return false;
	}

    /**
     * Runs after setContentView in onCreate, and the action bar comes from the Sherlock delegate
     * rather than the platform.
     */
    public void initActionBar() 
    {    	
    	mActionBar = getSupportActionBar();
    }
    
    /**
     * Each subclass defines how its content reloads; nothing in this class calls it.
     */
    public abstract void Refresh();
    
    public void initTheme()
    {}
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Window features must be requested before any content view exists, so this hook runs
    	// ahead of super.onCreate and setContentView.
    	setWindowFeature();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initActionBar();
        initTheme();
    	App curApp = ((App)getApplicationContext());
    	
    	_UIMgr = new UIManager(this);
    	_ListMgr = new ListViewManager(this);
    	_Links = new ArrayList<String>();
    	_Replies = new ArrayList<String>();
    	setMyProgressBarVisibility(false);
    	// With the three counters cleared, the first onResume takes the single-list ReQuery
    	// branch, unless something raises a counter in between.
    	curApp._NewHomeTweets = 0;
    	curApp._NewMentionTweets = 0;
    	curApp._NewDirectTweets = 0;
    	mOldAccount = curApp._Username;
    }
    

    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	App curApp = ((App)getApplicationContext());
		curApp._InApp = true;
		
    	// The flag is consumed once: settings are reloaded, the API rebuilt, stored filters read
    	// again and the notification service started with the current intent.
    	if (curApp._ReloadSettings == true)
    	{
    		curApp._ReloadSettings = false;	    		
    		curApp.LoadSettings(this);	 
    		curApp.InitTwitterAPI();
    		loadTweetsFilters();
    		startService(curApp._NotiServices);
    	}
    
		// Compared ignoring case, so names that differ only in case do not count as an account
		// change.
		if (!mOldAccount.equalsIgnoreCase(curApp._Username))
		{
			// Rebinds every list to the new credentials and tweet count, points the API at the
			// account's base address, then requeries and redraws all lists.
			_ListMgr.ChangeListViewAccount(curApp._Username,curApp._Password,curApp._Tweetscount);
			curApp._twitter.SetApiAddress(curApp._Baseapi);

			mOldAccount = curApp._Username;
			_ListMgr.ReQueryAll();
			_ListMgr.notifyDataSetChangedAll();
		}
		
		// The home notification is cleared whenever any screen comes to the front.
		curApp._NotificationMgr.cancel(R.id.notification_home);
        if (curApp._ShowStatusbar == false)
        {                
        	bShowStatusbar = false;
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        else
        {
        	bShowStatusbar = true;
        	// setFlags only touches bits inside the mask, and the complement has the fullscreen
        	// bit off, so this call clears fullscreen and leaves other flags alone.
        	getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);

        	       
        }
        	
        // Restores the last rate-limit text, which the remaining-hits message stores in
        // App._TitleString.
        _UIMgr.SetRightTitleString(curApp._TitleString);
        
        // With no new tweets only the current list is requeried. Any nonzero counter (say 3 new
        // mentions, 0 others) clears all three and requeries every list instead.
        if (curApp._NewDirectTweets == 0 && curApp._NewMentionTweets == 0 && curApp._NewHomeTweets == 0)
        {
        	_ListMgr.ReQuery();
        	_ListMgr.notifyDataSetChanged();
        }
        else
        {
          	curApp._NewHomeTweets = 0;
        	curApp._NewMentionTweets = 0;
        	curApp._NewDirectTweets = 0;
        	_ListMgr.ReQueryAll();
        }

        setActionBarTitle();
	}
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Starts the analytics session; onStop ends it, so every start is paired with a stop.
    	FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");	
    }
    
    public void setActionBarTitle() {}
    
    /* Apply tweets filters from database */
    protected void loadTweetsFilters()
    {
    	// Adds each stored filter row of the current user to App by type and keyword. A null
    	// cursor leaves the filters as they were.
    	App curApp = ((App)getApplicationContext());
    	Cursor c;
    	
    	c = curApp._DBHelper.queryAllFilters(curApp._Username);
    	if (c == null) return;
		// The count check avoids moveToFirst on an empty cursor, and the cursor is closed whether
		// or not rows were found.
		if (c.getCount() != 0 && c.moveToFirst())
		{
			do
			{
				int type = c.getInt(DBTweetsHelper.COL_FILTER_TYPE);
				String keyword = c.getString(DBTweetsHelper.COL_FILTER_CONTENT);
				curApp.addFilter(type, keyword);

			} while (c.moveToNext());

		}
		c.close();
    }
    
    /**
     * Every screen except HomeActivity finishes itself as it launches the next one, so these
     * screens replace one another instead of piling up above home.
     */
    public void startMyActivityForResult(Intent intent, int requestCode)
    {
		if (!(this instanceof HomeActivity))
			finish();
		startActivityForResult(intent, requestCode);        	
    }
    
    
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	
    }
    
    public void setWindowFeature() {  }
    
    /**
     * Adds a list for the given tweet source and reports whether that new list already has tweets.
     * A null tweet adds nothing and returns false.
     */
    public boolean AddListView(AbstractTweet tweet, int header_layout_id, boolean AddFooter, boolean showColors)
    {
    	if (tweet == null) return false;
    	
    	int nIdx = _ListMgr.AddNewList(tweet, header_layout_id, AddFooter, showColors);
    	return _ListMgr.HasTweets(nIdx);
    }
    
    /**
     * Parses the message's "value" string as a JSON object and returns its screen_name; invalid
     * JSON or a missing key returns null.
     */
    public String findUserFromUser(Message msg)
    {
		String value = msg.getData().getString("value");
		JSONObject obj;
		String screenName = null;
		try {
			obj = new JSONObject(value);
			screenName = obj.getString("screen_name");
		} catch (JSONException e) {
		}
		return screenName;
    }
    
    /**
     * Same parsing as findUserFromUser, but returns the "id" field, or -1 when the JSON is invalid
     * or lacks an id.
     */
    public long findIDFromStatus(Message msg)
    {
		String value = msg.getData().getString("value");
		JSONObject obj;
		long id = -1;
		try {
			obj = new JSONObject(value);
			id = obj.getLong("id");
		} catch (JSONException e) {
		}
		return id;
    }
 
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(requestCode, resultCode, data);
   		App curApp = ((App)getApplicationContext());
    	// The switch is on the result code, not the request code, so the outcome does not depend
    	// on how the child was launched.
    	switch (resultCode)
    	{
    	case APP_CHAINCLOSE:
    		// This screen's own caller receives the close before this screen finishes. When the
    		// home screen is the one closing, the notification service is stopped as well.
    		setResult(APP_CHAINCLOSE);	
    		finish();
    		
    		if (this instanceof HomeActivity)
    		{	
    			if (curApp._NotiServices != null)
    				stopService(curApp._NotiServices);
    		}
    		
    		break;
    	// A screen that changed stored rows finishes with this result, which requeries every list.
    	case CONSTANTS.APP_CHAINCLOSE_FINISH:
    		_ListMgr.ReQueryAll();
    		break;
    	default:
    		break;
    	}
    }
	
    /**
     * Every spinner toggle in this class passes through here to the Sherlock delegate.
     */
    public void setMyProgressBarVisibility(boolean bVisible)
    {
    	this.setSupportProgressBarIndeterminateVisibility(bVisible);
    }
    
    
    /**
     * Handles message codes that several screens share; nSource is the list the result belongs to.
     * Any code not matched here reaches default and is ignored.
     */
    public void defaultHandleMessage(Message msg, int nSource)
    {
    	switch (msg.what)
    	{
         case 34:
         { // message sent
         	setMyProgressBarVisibility(false);
         	Toast.makeText(BaseActivity.this, getString(R.string.your_msg_has_been_sent), Toast.LENGTH_LONG).show();                                	
         }
         break;
         // Error path. It re-enables the follow button if this layout has one, shows "value" after
         // the error label as HTML, and clears list nSource's loading state so that list can load
         // again.
         case 1:
         {
         	Button button = (Button) findViewById(R.id.userinfo_btnfollow);
         	if (button != null) button.setEnabled(true);
         	Toast.makeText(BaseActivity.this, Html.fromHtml(String.format("%s %s", 
         			getString(R.string.error), 
         			msg.getData().getString("value"))), Toast.LENGTH_LONG).show();
         	setMyProgressBarVisibility(false);
         	_ListMgr.SetEndLoading(nSource);
         	_ListMgr.SetListViewLoadingStatus(nSource, false);
         }
         break;
         // Dismisses the progress dialog if it is showing, then shows "value" as an HTML toast.
         case 67:
         {
         	if (mProgressdialog.isShowing())
         		mProgressdialog.dismiss();
         	String ErrorMsg = String.format("%s", msg.getData().getString("value"));
         	Toast.makeText(BaseActivity.this, Html.fromHtml(ErrorMsg), Toast.LENGTH_LONG).show();
         }
         break;
         // Dismisses the progress dialog without any message.
         case 68:
         {
         	if (mProgressdialog.isShowing())
         		mProgressdialog.dismiss();
         }
         break;
         // Makes the dialog determinate and copies max and current from the bundle, so
         // progress_max 40 with progress_cur 10 draws a quarter-full bar. Nothing changes while
         // the dialog is hidden.
         case 69:
         { // PROGRESS UPDATE
         	if (mProgressdialog.isShowing())
         	{
             	int iMax = msg.getData().getInt("progress_max");
         		int iCur = msg.getData().getInt("progress_cur");
    			mProgressdialog.setIndeterminate(false);
    			mProgressdialog.setMax(iMax);
    			mProgressdialog.setProgress(iCur);
         	}
         }
         break;
         case 33:
         {
         	_ListMgr.notifyDataSetChanged();
         }
         break;
         // These four codes share one outcome: the status id parsed from "value" is deleted from
         // the local database, and list nSource is requeried and redrawn. If parsing fails the id
         // is -1.
         case 36:
         case 46:
         case 48:
         case 53:
         {
         	setMyProgressBarVisibility(false);
         	long id = findIDFromStatus(msg);
         	App curApp = ((App)getApplicationContext());
         	curApp._DBHelper.delete(id);
         	_ListMgr.ReQuery(nSource);
         	_ListMgr.notifyDataSetChanged();
         }
         break;
         // Both codes write the same "favorite" column. Only 55 stores true, so 40 stores false.
         case 55: // ADD FAVORITES
         case 40:
         { // FAVORITE
         	App curApp = ((App)getApplicationContext());
         	setMyProgressBarVisibility(false);
         	String value = msg.getData().getString("value");
     		JSONObject obj;
     		try {
     			obj = new JSONObject(value);
     			long id = obj.getLong("id");
     			ContentValues values = new ContentValues();
     			values.put("favorite", (msg.what == 55));
     			curApp._DBHelper.updatetweet(id, values);
     			_ListMgr.ReQuery(nSource);
     			_ListMgr.notifyDataSetChanged();
     		} catch (JSONException e) 
     		{
     			// Parse failures are sent as code 1 to the current list's handler, not to list
     			// nSource's handler.
     			Bundle data = new Bundle();
     	    	data.putString("value", e.getLocalizedMessage());
     	    	Handler mHandler = _ListMgr.GetCurrentListViewHandler();
     			TwitterAPI.SendMessage(mHandler, 1, data); // 1 = ERROR
     		}
         }
         break;
         // Shows the toast first. It then marks the original tweet, found by the retweeted_status
         // id rather than the new status id, as retweeted by the signed-in user.
         case 72:
         {
         	App curApp = ((App)getApplicationContext());
         	setMyProgressBarVisibility(false);
 	    	Toast.makeText(BaseActivity.this, getString(R.string.your_msg_has_been_retweet), Toast.LENGTH_LONG).show();
 	    	String value = msg.getData().getString("value");
     		JSONObject obj;
     		try {
     			obj = new JSONObject(value);
    			JSONObject retweetedStatus = obj.getJSONObject("retweeted_status");
    			long id = retweetedStatus.getLong("id");
    			ContentValues cValues = new ContentValues();
    			cValues.put("rt", true);
    			cValues.put("rtby", curApp._Username);
         	    curApp._DBHelper.updatetweet(id, cValues);
     			_ListMgr.ReQuery(nSource);
     			_ListMgr.notifyDataSetChanged();
     		} catch (JSONException e) 
     		{
     			Bundle data = new Bundle();
     			data.putString("value", e.getLocalizedMessage());
     	    	Handler mHandler = _ListMgr.GetCurrentListViewHandler();
     			TwitterAPI.SendMessage(mHandler, 1, data); // 1 = ERROR
     		}
         }
         break;
         // Shows remaining_hits as a percentage of hourly_limit. With integer division, 90 of 150
         // shows 60% and 1 of 150 shows 0%. Any exception, including a missing field or a zero
         // limit, leaves the title unchanged.
         case 71: // REMAIN CHECK
         {
         	try
         	{
         		App curApp = ((App)getApplicationContext());
         		TweetsData oTweetsData = (TweetsData) msg.getData().getSerializable("value");

         		if (oTweetsData != null)
         		{
         	    	int iRemain = Integer.valueOf(oTweetsData.mJSONObject.getString("remaining_hits"));
         	    	int iHourlyLimit = Integer.valueOf(oTweetsData.mJSONObject.getString("hourly_limit"));
         	    	String value = String.format("%d%%", iRemain * 100 / iHourlyLimit);
         	    	TextView texv = (TextView)findViewById(R.id.title_api);
         	    	texv.setText(value);
                 	curApp._TitleString = value;
         		}
         	}
         	catch (JSONException e) {}
         	catch (Exception e){}
         }
         break;
         // The toast appears only when the bundle carries at least one list; missing or empty data
         // just hides the spinner.
         case 89: // CREATING LISTS SUCESS
         {
         	setMyProgressBarVisibility(false);
         	Bundle data = msg.getData();
         	if (data == null)
         		break;
         	if (data.isEmpty())
         		break;
         	
     		TweetsData oTweetsData = (TweetsData) data.getSerializable("value");
     		if (oTweetsData == null || oTweetsData.lists == null || oTweetsData.lists.size() == 0)
     			break;
     		
         	String value = this.getString(R.string.base_creatlistsucess);
         	Toast.makeText(BaseActivity.this, value, Toast.LENGTH_LONG).show();
         }
         default:
        	break;	
    	}
    	
    }
    
    /**
     * Same as the progress-indicator variant with the flag off, so the spinner is hidden once the
     * front end has run.
     */
    public void defaultUpdateListViewThread(Bundle data, 
      int nSource, boolean bAppend, boolean bHasNew)
    {
    	defaultUpdateListViewThreadWithProgressIndicator(data, nSource, 
   			bAppend, bHasNew, false);
    }
    
    /**
     * Writes the routing flags into the caller's bundle, which becomes the task's only argument.
     * The task runs the back end off the UI thread and the front end on it.
     */
    public void defaultUpdateListViewThreadWithProgressIndicator(
    		Bundle data, int nSource, boolean bAppend, boolean bHasNew,
    		boolean bProgressIndicator)
    {    	
		data.putInt("listsource", nSource);
		data.putBoolean("append", bAppend);
		// Stored under "reload"; the back end reads this value as bNew.
		data.putBoolean("reload", bHasNew);
		data.putBoolean("progressbar", bProgressIndicator);

		new defaultUpdateListAsyncTask().execute(data);
    }
    
    public void defaultUpdateListViewProcessFrontEnd(Bundle data)
    {
    	// Runs on the UI thread after the back end, whether or not the back end succeeded.
    	int nSource = data.getInt("listsource");
    	boolean bProgressIndicator = data.getBoolean("progressbar", false);
    	// An empty bundle only hides the spinner, unless a progress indicator was requested.
    	if (data == null || data.isEmpty())
    	{
    		if (!bProgressIndicator) setMyProgressBarVisibility(false);
    		return;
    	}
    	
		TweetsData oTweetsData = (TweetsData) data.getSerializable("value");	
		AbstractTweet tweet = _ListMgr.GetListViewTweet(nSource); 
		// Every list's cursor is requeried, but only list nSource has its footer set and its view
		// redrawn.
		_ListMgr.ReQueryAll();
		
		if (oTweetsData != null && oTweetsData.items != null)
		{
			// The load-more footer stays only while the batch had items and the source has fewer
			// than MAX_TWEETS_COUNT_200 tweets. An empty or missing batch hides it.
			if (oTweetsData.items.size() != 0 && tweet.mTweetsCount < CONSTANTS.MAX_TWEETS_COUNT_200)
				_ListMgr.SetFooterViewVisibility(nSource, View.VISIBLE);
            else
        		_ListMgr.SetFooterViewVisibility(nSource, View.GONE);
		}
		else
    		_ListMgr.SetFooterViewVisibility(nSource, View.GONE);
	
        if (!bProgressIndicator) setMyProgressBarVisibility(false);
		_ListMgr.notifyDataSetChangedSelected(nSource);
		// Clears the loading state last, so another load for this list cannot start before the
		// redraw has been queued.
		_ListMgr.SetEndLoading(nSource);
		_ListMgr.SetListViewLoadingStatus(nSource, false);
    }
    
    /**
     * Runs on the background thread and stops early if the bundle is missing, empty or has no
     * items. Otherwise it saves the next-page cursor and writes the batch in one transaction. It
     * then raises the list count, and for a user-info list posts the user object to the list's
     * handler as code 101.
     */
    public void defaultUpdateListViewProcessBackEnd(Bundle data)
    {
    	if (data == null) return;
    	if (data.isEmpty()) return;
    	
    	App curApp = ((App)getApplicationContext());
		TweetsData oTweetsData = (TweetsData) data.getSerializable("value");
        	
		if (oTweetsData == null || oTweetsData.items == null) 
			return;
			
		// Becomes true once any item with a nonzero id is reached, even if that item is already
		// stored or filtered out; it is sent along with the user info.
		boolean ret = false;
		// Counts what the list gains: new unfiltered items always, and already-stored items only
		// when appending.
		int cnt = 0;
		Bundle userData = new Bundle();
		int lstCount = (oTweetsData.items == null)?0:
				oTweetsData.items.size();
		// Starts true, so a batch with no valid item never triggers the gap marker after the loop.
		boolean bExisted = true;
		
		TwitterItem lastitem = null;
		int nSource = data.getInt("listsource");
		boolean bAppend = data.getBoolean("append");
		boolean bNew = data.getBoolean("reload");
		int nListType = _ListMgr.GetListViewType(nSource);
		
		int curCount = _ListMgr.GetListViewCount(nSource);
		Handler mHandler = _ListMgr.GetListViewHandler(nSource);
		AbstractTweet curTweet = _ListMgr.GetListViewTweet(nSource);		
		
		// The cursor for the next page is saved before any row is written, and it is kept even if
		// the transaction later fails.
		curTweet.mNextcursor = oTweetsData.mNext_cursor;
		
		// INSERT TO THE DATABASE
        try {
        	curApp._DBHelper.beginTransaction();

        	for (int i=0; i<lstCount; i++)
        	{
        		lastitem = oTweetsData.Get(i);                     	
            	// Items that are null or have id 0 are skipped, and lastitem falls back to the
            	// entry before them. So for items [A, B, 0], the gap check after the loop sees B.
            	if (lastitem == null || lastitem.mID == 0)
            	{
            		if (i >= 1)
            		{
            			lastitem = oTweetsData.Get(i-1);
            		}
            		continue;
            	}
            	
            	// For the following list (type 5) on a reload, the stored rows for this user's
            	// query are purged once, before the first item is saved. If item 0 is skipped as
            	// invalid, this purge does not happen.
            	if (bNew == true && i == 0 && 
            			nListType == CONSTANTS.TIMELINE_FRIENDS)
            	{
            				FollowersTweet follower = (FollowersTweet)curTweet;
            				curApp._DBHelper.deleteAll(curApp._Username, 
        							curTweet.mType, 
        						"query=" + DatabaseUtils.sqlEscapeString(follower.mUser));

            	}
            	
            	ret = true;
            	
            	// Duplicates are found by user, list type and id. An existing row is neither
            	// rewritten nor checked against the filters again.
            	bExisted = curApp._DBHelper.FindTweet(curApp._Username, nListType, lastitem.mID);

            	if (bExisted == false)
            	{
            		// Filter type 0 matches the screen name exactly, type 2 the source exactly,
            		// and type 1 any keyword contained in the text, case-sensitively. A match
            		// drops the item before it is counted or saved.
            		if (curApp.getFilterSwitch())
            		{
            			boolean found = false;
            	    	ArrayList<String> array;
        				array = curApp.getTweetsFilter(0);
            			if (array.contains(lastitem.mScreenname))
            				found = true;
            			array = curApp.getTweetsFilter(2);
            			if (array.contains(lastitem.mSource))
            				found = true;
            			array = curApp.getTweetsFilter(1);
        				for (String keyword : array)
        				{	
        					if (lastitem.mText.contains(keyword))
        					{
        						found = true;
        					}
        				}
                    	if (found) continue;
            		}
            		
                	cnt++;
                	// New rows are stored as READ_STATE_UNKNOW; onDestroy later rewrites the read
                	// state of each open list's rows.
                	lastitem.mRead = CONSTANTS.READ_STATE_UNKNOW;
                	curTweet.SaveToDB(lastitem);
                	// A profile-image fetch starts for each newly saved item and reports to this
                	// list's handler.
                	if (curApp._twitter != null)
                		curApp._twitter.FrechImg(mHandler, lastitem.mImageurl, lastitem.mScreenname);
            	}
            	else
            	{
            		if (bAppend == true)
            			cnt++;
            	}
        	}
        
			// A gap marker is inserted only when the last valid item was new, meaning the oldest
			// fetched item did not meet rows already stored. The batch must also be a refresh
			// rather than an append, and the list must have loaded before (mPreviousTime nonzero).
			if (lastitem != null &&
					lastitem.mID != 0 && 
					bExisted == false && 
					bAppend == false &&
					curTweet.mPreviousTime != 0)
			{
				InsertGapIndicatorTweet(curTweet, lastitem);
			}

        	// Reached only if the loop and any gap insert finished. An exception skips this line,
        	// so endTransaction rolls the whole batch back.
        	curApp._DBHelper.setTransactionSuccessful();
	    } finally {
	    	curApp._DBHelper.endTransaction();	    
	    }
		
		// The count rises by cnt even when some of those rows were already stored: 5 duplicates on
		// an append raise it by 5.
		_ListMgr.SetListViewCount(nSource, cnt + curCount);
        // Only user-info lists get the extra message, and only when the response carried a user
        // object.
        if (nListType == CONSTANTS.TIMELINE_USERINFO && 
        		oTweetsData.user != null)
        {
        	userData.putBoolean("ret", ret);
        	userData.putSerializable("value", oTweetsData.user);
        	TwitterAPI.SendMessage(mHandler, 101, userData);
        }
    }
    
	/**
	 * Switches a gap marker to the loading label. The text condition leaves a row with this id
	 * alone unless it still holds the gap label.
	 */
	public void ChangeGapIndicatorTweet(AbstractTweet tweet, long id)
    { 
		App curApp = ((App)getApplicationContext());    	
    	ContentValues values = new ContentValues();
    	values.put("text", "--- Loading ---");
    	curApp._DBHelper.updatetweet(id, 
    		values, "text=\"--- Gap ---\"");
    }
	
	/**
	 * Removes only a marker in the loading state with this id, limited to the tweet's account and
	 * list type.
	 */
	public void DeleteGapIndicatorTweet(AbstractTweet tweet, long id)
    { 
		App curApp = ((App)getApplicationContext());    	
    	curApp._DBHelper.deleteAll(tweet.mAccount,
    		tweet.mType, "id=" + id + " AND text=\"--- Loading ---\"");
    }
    
    /**
     * Removes every gap and loading marker for the current list's account, across all list types.
     */
    public void DeleteAllGapIndicatorTweet()
    { 
		App curApp = ((App)getApplicationContext());    	
    	AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
    	curApp._DBHelper.deleteAll(
    			tweet.mAccount, "text=\"--- Gap ---\" OR text=\"--- Loading ---\"");
    }
    
    /**
     * Turns every marker still in the loading state back into a plain gap, for any account and
     * list. It then deletes rows of the current account that have id 0 and empty text.
     */
    public void ResetAllGapIndicatorTweet()
    { 
		App curApp = ((App)getApplicationContext());    	
    	ContentValues values = new ContentValues();
    	values.put("text", "--- Gap ---");
    	// NO IDs
    	curApp._DBHelper.updatetweet(values, "text=\"--- Loading ---\"");
    	AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
    	curApp._DBHelper.deleteAll(tweet.mAccount, "id=0 AND text=\"\"");
    }
    
    /**
     * Turns the last real item itself into the marker. Content fields are blanked, the text
     * becomes the gap label and the time moves one unit earlier. The item's id is kept, and
     * ChangeGapIndicatorTweet and DeleteGapIndicatorTweet later find the marker by that id.
     */
    private void InsertGapIndicatorTweet(AbstractTweet tweet, TwitterItem lastitem)
    { 	
    	lastitem.mFavorite = false;
    	lastitem.mFollowing = false;
    	lastitem.mGeoPoint =  "";
    	lastitem.mImageurl = "";
    	lastitem.mQuery = "";
    	// The marker is stored as read, unlike the new rows, which are saved as READ_STATE_UNKNOW.
    	lastitem.mRead = CONSTANTS.READ_STATE_READ;
    	lastitem.mReplyID = "";
    	lastitem.mReTweet = false;
    	lastitem.mReTweetByUser = "";
    	lastitem.mScreenname = "";
    	lastitem.mSource = "";
    	lastitem.mText = "--- Gap ---";
    	lastitem.mTime = lastitem.mTime-1;
    	lastitem.mTitle = "";
    	lastitem.mIsGap = true;
    	lastitem.mMIMEType = 0;
    	tweet.SaveToDB(lastitem);
    }
    
    /**
     * Applies one read state to every row of each open list's type, skipping rows whose read value
     * is 3.
     */
    private void SetAllTweetsReadState(int iReadState)
    {
		App curApp = ((App)getApplicationContext());
		ContentValues values;
		values = new ContentValues();
		ArrayList<TweetsListView> arrTweetsView = _ListMgr.GetAllViews();
		for (int i=0;i<arrTweetsView.size();i++)
		{
			int type = arrTweetsView.get(i).mTweets.mType;
			values.put("read", iReadState);
			curApp._DBHelper.updatetweet(values, "type=" + type + " AND read<>3");
        }  	

    }
    
    /**
     * Wires the buttons in the user-info header; any button missing from the layout is skipped.
     * The handlers cast the current list's tweet to UserInfoTweet when clicked, so the current
     * list must be a user-info list at that moment.
     */
    protected void InitUserInfoButtons(View topView)
    {

    	Button follow_btn = (Button) topView.findViewById(R.id.userinfo_btnfollow);
    	View listed_btn = topView.findViewById(R.id.listed_btn);
        Button block_btn = (Button) topView.findViewById(R.id.userinfo_btnblock);
        Button spam_btn = (Button) topView.findViewById(R.id.userinfo_btnspam);
        View following_btn = topView.findViewById(R.id.following_btn);
        View followers_btn = topView.findViewById(R.id.followers_btn);

        if (follow_btn != null)
        {
        	// Follow, block and spam start hidden; this method only attaches their handlers.
        	follow_btn.setVisibility(View.GONE);
        	follow_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {
            		UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		// mFollow decides the action: unfollowing asks for confirmation, following
            		// runs at once. Either path disables the follow button, and the code-1 error
            		// case in defaultHandleMessage enables it again.
            		if (tweet.mFollow)
            		{
            			new AlertDialog.Builder(BaseActivity.this)
                           .setTitle(R.string.follow_unfollow)
                           .setMessage(BaseActivity.this.getString(R.string.follow_unfollowconfirm) + " " + tweet.mUser + " ?")
                           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                   
                                }
                            }) 
                           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) 
                                {
            		        		UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		        		BaseActivity.this.setMyProgressBarVisibility(true);
            		        		tweet.Get_friendships_destory();
            		        	     Button button = (Button)findViewById(R.id.userinfo_btnfollow);
            		        	     button.setEnabled(false);
                                }
                            })
                           .show();
            		}
            		else
            		{
	            		BaseActivity.this.setMyProgressBarVisibility(true);
	            		tweet.Get_friendships_create();
	            		v.setEnabled(false);
            		}
                }
             });
        }
        if (listed_btn != null)
        {
        	listed_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {
            		String displayString;
            		String[] strings;

            		// Offers four list views of the user. The first three open screens for the
            		// viewed user. The fourth opens the signed-in user's own lists with the viewed
            		// user's id attached, for "Add to my lists".
            		final UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		displayString = "Lists following " + tweet.mUser;
            		strings = new String[4];
            		strings[0] = displayString;
            		displayString = "Lists " + tweet.mUser + " follows";
            		strings[1] = displayString;
            		displayString = tweet.mUser + "'s lists";
            		strings[2] = displayString;
            		strings[3] = "Add to my lists ...";
            		new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(R.string.user_viewlists)
                    .setItems(strings, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) 
                         {
            		        	UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();

            		        	if (which == 0)
            		        	{
            	            		Intent intent = new Intent(BaseActivity.this, ListMembershpisActivity.class);
            	            		intent.putExtra("user", tweet.mUser); 
            	            		// Uses plain startActivityForResult, so this screen stays open
            	            		// beneath the list screens, unlike the following and followers
            	            		// buttons below.
            	            		BaseActivity.this.startActivityForResult(intent, APP_CHAINCLOSE);            		        		
            		        	}
            		        	else
            		        	if (which == 1)
            		        	{
            	            		Intent intent = new Intent(BaseActivity.this, ListSubscriptionsActivity.class);
            	            		intent.putExtra("user", tweet.mUser); 
            	            		BaseActivity.this.startActivityForResult(intent, APP_CHAINCLOSE);            		        		
            		        	}
            		        	else
            		        	if (which == 2)
            		        	{
            	            		Intent intent = new Intent(BaseActivity.this, ListUserListsActivity.class);
            	            		intent.putExtra("user", tweet.mUser); 
            	            		BaseActivity.this.startActivityForResult(intent, APP_CHAINCLOSE);            		        		
            		        	}
            		        	else
            		        	if (which == 3)
            		        	{
                    	    		final App curApp = ((App)BaseActivity.this.getApplicationContext());
            	            		Intent intent = new Intent(BaseActivity.this, ListMyListsActivity.class);
            	            		intent.putExtra("user", curApp._Username);
            	            		intent.putExtra("userid", tweet.mUserID); 
            	            		BaseActivity.this.startActivityForResult(intent, APP_CHAINCLOSE);
            		        	}
                             }
                        })                  
            		        .show();
                }
             });
        }
        if (block_btn != null)
        {
            block_btn.setVisibility(View.GONE);
            block_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {

            		final UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		// Blocking always asks for confirmation first and then disables the block
            		// button once the request is sent.
            		new AlertDialog.Builder(BaseActivity.this)
                   .setTitle(R.string.block)
                   .setMessage(BaseActivity.this.getString(R.string.block_confirm) + " " + tweet.mUser + " ?")
                   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           
                        }
                    }) 
                   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                        	UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
                        	BaseActivity.this.setMyProgressBarVisibility(true);
                        	tweet.Post_block_create();
	                        Button button = (Button)findViewById(R.id.userinfo_btnblock);
	                        button.setEnabled(false);
                        }
                    })
                   .show();
                }
             });
        }
        if (spam_btn != null)
        {
            spam_btn.setVisibility(View.GONE);
            spam_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {
            		// Unlike block and unfollow, the spam confirmation names no user.
            		new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(R.string.spam)
                    .setMessage(BaseActivity.this.getString(R.string.spam_confirm))
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                            
                         }
                     }) 
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) 
                         {

            		        	UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		        	BaseActivity.this.setMyProgressBarVisibility(true);
            		        	tweet.Post_reportspam();
            		        	Button button = (Button)findViewById(R.id.userinfo_btnspam);
            		        	button.setEnabled(false);
                         }
                     })
                    .show();
                }
             });
        }
        // Launched through startMyActivityForResult, so a non-home screen finishes as the
        // following list opens.
        if (following_btn != null)
        {
        	following_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {
            		final UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		Intent intent = new Intent(BaseActivity.this, FollowingActivity.class);
            		intent.setAction(Intent.ACTION_VIEW); 
            		intent.putExtra("user", tweet.mUser); 
            		BaseActivity.this.startMyActivityForResult(intent, APP_CHAINCLOSE);            		
                }
             });
        }
        if (followers_btn != null)
        {
        	followers_btn.setOnClickListener(new View.OnClickListener() 
            {               
            	public void onClick(View v) 
                {
            		final UserInfoTweet tweet = (UserInfoTweet)_ListMgr.GetCurrentListViewTweet();
            		Intent intent = new Intent(BaseActivity.this, FollowersActivity.class);
            		intent.setAction(Intent.ACTION_VIEW); 
            		intent.putExtra("user", tweet.mUser); 
            		BaseActivity.this.startMyActivityForResult(intent, APP_CHAINCLOSE);            		
                }
             });
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// The delegate is told about configuration changes after the platform has handled them.
    	getSherlock().dispatchConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onPostResume()
    {
    	super.onPostResume();
    	getSherlock().dispatchPostResume();
    }
    
    @Override
    protected void onPause()
    {
    	App curApp = ((App)getApplicationContext());
		// Cleared before the delegate pauses; onResume sets it back when any of these screens
		// returns.
		curApp._InApp = false;
		getSherlock().dispatchPause();
		super.onPause();
    }
    
    @Override
    protected void onStop()
    {
    	FlurryAgent.onEndSession(this);
		getSherlock().dispatchStop();

		super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Cursors close first. Then leftover loading markers revert to gaps and every open list's
    	// rows get READ_STATE_READ, so rows saved as READ_STATE_UNKNOW do not stay that way after
    	// the screen is gone.
    	_ListMgr.CloseAllCursor();
    	ResetAllGapIndicatorTweet();
    	SetAllTweetsReadState(CONSTANTS.READ_STATE_READ);
		getSherlock().dispatchDestroy();

		super.onDestroy();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
		getSherlock().dispatchPostCreate(savedInstanceState);

		super.onPostCreate(savedInstanceState);
 	}
    
    @Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		getSherlock().dispatchTitleChanged(title, color);

		super.onTitleChanged(title, color);
    }
    
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) 
    {
    	// Final, so subclasses cannot bypass the delegate; the platform handles the call only when
    	// the delegate declines it.
    	if (getSherlock().dispatchMenuOpened(featureId, menu))
    		return true;
    	
    	return super.onMenuOpened(featureId, menu);
    }
    
    public void onPanelClosed(int featureId, Menu menu) 
    {
    	getSherlock().dispatchPanelClosed(featureId, menu);

    	super.onPanelClosed(featureId, menu);
    }
	
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	// Key events reach the delegate first, and the platform only sees events the delegate did
    	// not consume.
    	if (getSherlock().dispatchKeyEvent(event))
    		return true;
    	
    	return super.dispatchKeyEvent(event);
    }
    
    // -------- DELEGATE METHODS ------------
	private ActionBarSherlock mSherlock;
	/**
	 * Created on first use, because setWindowFeature and setContentView run in onCreate before any
	 * other code could create it.
	 */
	protected final ActionBarSherlock getSherlock()
    {
    	if (mSherlock == null)
    	{
    		mSherlock = ActionBarSherlock.wrap(this, 
    			ActionBarSherlock.FLAG_DELEGATE);
    	}
    	
    	return mSherlock;
    }

	
    public ActionBar getSupportActionBar() 
    {
    	return getSherlock().getActionBar();
    }
    
    public MenuInflater getSupportMenuInflater() 
    {
    	return getSherlock().getMenuInflater();
    }
    
    /**
     * Menus live in the delegate, so invalidation must go through it rather than the platform.
     */
    public void invalidateOptionsMenu() 
    {
        getSherlock().dispatchInvalidateOptionsMenu();
    }

    /**
     * Invalidate the menu and reconstruct its options.
     * 
     * @see Activity#invalidateOptionsMenu()
     */
    public void supportInvalidateOptionsMenu() 
    {
    	invalidateOptionsMenu();
    }
    
    /**
     * Final, so subclasses override the Sherlock-menu overloads below; the delegate calls back
     * through onCreatePanelMenu.
     */
    public final boolean onCreateOptionsMenu(Menu menu)
    {
    	return getSherlock().dispatchCreateOptionsMenu(menu);
    }
    
    public final boolean onPrepareOptionsMenu(Menu menu) 
    {
    	return getSherlock().dispatchPrepareOptionsMenu(menu);
    }
    
    public final boolean onOptionsItemSelected(MenuItem item)
    {
    	return getSherlock().dispatchOptionsItemSelected(item);
    }
    
    public void openOptionsMenu() 
    {
    	// Falls back to the platform menu only when the delegate does not handle the request.
    	if (!getSherlock().dispatchOpenOptionsMenu()) 
    		super.openOptionsMenu();
    }
    
    public void closeOptionsMenu() {
        if (!getSherlock().dispatchCloseOptionsMenu()) 
        {
            super.closeOptionsMenu();
        }
    }

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		
	}

	@Override
	public void onActionModeFinished(com.actionbarsherlock.view.ActionMode mode)
	{
		
	}

	@Override
	public void onActionModeStarted(com.actionbarsherlock.view.ActionMode mode) 
	{
		
	}
    
    /**
     * Start a mode.
     * 
     * @see Activity#startActionMode(Callback)
     */
    public com.actionbarsherlock.view.ActionMode startActionMode(
    		com.actionbarsherlock.view.ActionMode.Callback callback) 
    {
    	return getSherlock().startActionMode(callback);
    }
    
    /**
     * Forwards only the options panel to the Sherlock-menu overload; any other panel returns
     * false.
     */
    public boolean onCreatePanelMenu(int featureId, com.actionbarsherlock.view.Menu menu) 
    {
    	if (featureId == Window.FEATURE_OPTIONS_PANEL)
    		return onCreateOptionsMenu(menu);
    	
    	return false;
    }
    
    /**
     * Returning true lets the menu show; subclasses override this to add items.
     */
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
    {
    	return true;
    }
    
    public boolean onPreparePanel(int featureId, View view, com.actionbarsherlock.view.Menu menu) 
    {
    	// Same options-panel filter as onCreatePanelMenu, applied to the prepare step.
    	if (featureId == Window.FEATURE_OPTIONS_PANEL)
    		return onPrepareOptionsMenu(menu);
    	
    	return false;
    }
    
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) 
    {
    	return true;
    }
    
    public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) 
    {
    	// Same options-panel filter as onCreatePanelMenu, applied to item selection.
    	if (featureId == Window.FEATURE_OPTIONS_PANEL)
    		return onOptionsItemSelected(item);

    	return false;
    }
    
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
    {
    	// Do nothing, just give the user this visible implementation.
    	return false;
    }
    
    @Override
	public void addContentView(View view, ViewGroup.LayoutParams params) 
	{
    	// All content-view calls go through the delegate, so the action bar decor wraps whatever
    	// content a screen sets.
    	getSherlock().addContentView(view, params);
    }
    
    /**
     * Takes a long because Activity.requestWindowFeature(int) is final; the value is cast back to
     * int for the delegate.
     */
    public void requestWindowFeature(long featureId) 
    {
    	getSherlock().requestFeature((int) featureId);
    }
    
    @Override
    public void setContentView(int layoutResId) 
    {
    	getSherlock().setContentView(layoutResId);
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) 
    {
    	getSherlock().setContentView(view, params);
    }
    
    @Override
    public void setContentView(View view) 
    {
    	getSherlock().setContentView(view);
    }
    
    public void setSupportProgress(int progress) 
    {
    	getSherlock().setProgress(progress);
    }
    
    public void setSupportProgressBarIndeterminate(boolean indeterminate) 
    {
    	getSherlock().setProgressBarIndeterminate(indeterminate);
    }
    
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) 
    {
    	// setMyProgressBarVisibility uses this indeterminate spinner, not the determinate progress
    	// bar.
    	getSherlock().setProgressBarIndeterminateVisibility(visible);
    }
    
    public void setSupportProgressBarVisibility(boolean visible) 
    {
    	getSherlock().setProgressBarVisibility(visible);
    }
    
    public void setSupportSecondaryProgress(int secondaryProgress) 
    {
    	getSherlock().setSecondaryProgress(secondaryProgress);
    }
    
    // Stores fetched tweets in the background, then refreshes the list on the UI thread
    private class defaultUpdateListAsyncTask extends AsyncTask<Bundle, Bundle, Long>
  	
    {
  		@Override
  		protected Long doInBackground(Bundle... data) 
  		{
              try {
            	  
                  // If the back end throws, the batch is rolled back and the front end still runs
                  // from the catch below, to hide the progress bar and clear the loading state.
                  defaultUpdateListViewProcessBackEnd(data[0]);
                  // The same bundle is published as progress, so the front end runs on the UI
                  // thread; the task's own result is always null and is not used.
                  publishProgress(data[0]);

              } 
              catch (Exception e) {
                  publishProgress(data[0]);
              }
              return null; 
          }
  		/**
  		 * Called on the UI thread once per publishProgress, which doInBackground calls exactly
  		 * once.
  		 */
  		protected void onProgressUpdate(Bundle... data) 
  		{
  			defaultUpdateListViewProcessFrontEnd(data[0]);
          }
  		
  	}//end class
}
