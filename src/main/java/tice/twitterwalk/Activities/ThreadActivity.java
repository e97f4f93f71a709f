/*
 * Shows the reply chain above a tweet in one list, starting from the "replyid" extra of the
 * launching intent. ReadStatuses walks the chain one tweet at a time. A tweet already in the local
 * database is copied into the thread list and the walk recurses on its own reply id. A missing
 * tweet is requested from the network client and the walk pauses. UpdateListViewProcess takes the
 * fetched items, stores any that are new and resumes the walk from each item's reply id.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.Tweets.ThreadTweet;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;

public class ThreadActivity extends BaseActivity {

	// Walks the reply chain: cached tweets are read from the DB, missing ones are fetched
	private void ReadStatuses(ThreadTweet ttweet, String replyid)
	{

		// An empty id or the literal string "null" ends the chain. The spinner is hidden, the list
		// requeried and its loading flag cleared, which lets Refresh start a new walk.
		if (replyid.length() == 0 || replyid.matches("null")) {			
			setMyProgressBarVisibility(false);
			_ListMgr.ReQuery();
			_ListMgr.SetCurrentEndLoading();
			_ListMgr.SetCurrentListViewLoadingStatus(false);
			return;
		}
		
		
		App app = (App)getApplicationContext();
		Handler handler = _ListMgr.GetCurrentListViewHandler();
		// Looks up this one tweet id in the local store for the signed-in user.
		Cursor c = app._DBHelper.QueryTweet(app._Username, -1, replyid);

		String newreplyid;
		try {
    		// On a cache miss the walk stops here. It continues only when UpdateListViewProcess
    		// receives fetched items and calls ReadStatuses with their reply ids.
    		if (c.moveToFirst() == false)
    		{
				if (app._twitter != null)
				{
					app._twitter.Get_statuses_show(handler, replyid);
				}
				_ListMgr.ReQuery();
				return;
    		}
    		else
    		{
    		    TwitterItem item = new TwitterItem();
    		    item.mScreenname = c.getString(DBTweetsHelper.COL_SCREENNAME);
				item.mTitle = c.getString(DBTweetsHelper.COL_TITLE);
				item.mText = c.getString(DBTweetsHelper.COL_TEXT);
				item.mTime = c.getLong(DBTweetsHelper.COL_TIME);
				item.mID = c.getLong(DBTweetsHelper.COL_ID);
				item.mSource = c.getString(DBTweetsHelper.COL_SOURCE);
				// The row's own reply id is the next step, so each call moves one tweet further up
				// the thread.
				newreplyid = c.getString(DBTweetsHelper.COL_REPLYID);
				item.mReplyID = newreplyid;
				item.mFavorite = (c.getInt(DBTweetsHelper.COL_FAVORITE) == 1) ? true : false;
				item.mFollowing = (c.getInt(DBTweetsHelper.COL_FOLLOWING) == 1) ? true : false;
				item.mRead = c.getInt(DBTweetsHelper.COL_READ);
				item.mImageurl = c.getString(DBTweetsHelper.COL_ICONURL);				
				// The copy is tagged with the thread's starting id, type and account before
				// updatetweet writes it under the thread's type.
				item.mQuery = ttweet.mReplyID;
				item.mType = ttweet.mType;
				item.mAccount = ttweet.mAccount;
				app._DBHelper.updatetweet(ttweet.mType, item);
    		}
		}
		finally {
			// The cursor is closed before recursing, so a long cached chain never holds one open
			// cursor per level.
			c.close();
		}

		setMyProgressBarVisibility(true);
		// Depth equals the run of cached tweets; three cached replies in a row give three nested
		// calls before a miss or the end.
		ReadStatuses(ttweet, newreplyid);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		
		App app = (App)getApplicationContext();
		Intent i = getIntent();
		ThreadTweet ttweet = new ThreadTweet(1, 0, this, app._Username, app._Password, app._Tweetscount);
		ttweet.mTweetsCount = CONSTANTS.MAX_TWEETS_COUNT_200;
		
		// The starting id serves both as the first step of the walk and as the query tag stored on
		// every item.
		ttweet.mReplyID = i.getStringExtra("replyid");
		AddListView(ttweet, 0, false, false);

		setMyProgressBarVisibility(true);		
		ReadStatuses(ttweet, ttweet.mReplyID);
	
		return ;
	}
	@Override
	public void setWindowFeature() {
		super.setWindowFeature();
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	@Override
	public void initActionBar() {
		super.initActionBar();
    	mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
	    switch (item.getItemId()) {  
	        // The action bar's home button behaves like Back.
	        case android.R.id.home:  
				onBackPressed();
	        	ret = true;
	        	break;
	  		default:
	  			ret = super.onOptionsItemSelected(item);	  			
	  			break;
	    }  
	    return ret;
	}

	
	/**
	 * Expects the "value" entry of the bundle to hold TweetsData for list Index. A null or empty
	 * bundle, or missing data, returns without changing the spinner or the loading state.
	 */
	public void UpdateListViewProcess(Bundle bundle, int Index, boolean result)
	{
		
		if (bundle == null || bundle.isEmpty() == true)
		{
			return ;
		}

		App app = (App)getApplicationContext();
		TweetsData tweetsdata = (TweetsData) bundle.getSerializable("value");
		if (tweetsdata == null || tweetsdata.items == null)
		{
			return ;
		}

		int size = 0;
		if (tweetsdata.items != null)
			size = tweetsdata.items.size();

		Handler hhandler = _ListMgr.GetListViewHandler(Index);
		ThreadTweet ttweet = (ThreadTweet) _ListMgr.GetListViewTweet(Index);
		
		for(int i = 0; i <size ; i++)
		{
			TwitterItem insertitem = tweetsdata.Get(i);
			// An empty or zero-id item clears loading for the list, but the loop still goes on to
			// the remaining items.
			if (insertitem == null || insertitem.mID == 0)
			{
				setMyProgressBarVisibility(false);
				_ListMgr.SetCurrentListViewLoadingStatus(false);
				_ListMgr.ReQuery();
				continue;
			}
			// Only tweets not yet stored for this account and type are saved and get their avatar
			// fetched. Known tweets just continue the walk.
			boolean isExist = app._DBHelper.FindTweet(ttweet.mAccount, ttweet.mType, insertitem.mID);
			if (isExist == false) {
				ttweet.SaveToDB(insertitem);

				if (app._twitter != null) {
					app._twitter.FrechImg(hhandler, insertitem.mImageurl, insertitem.mScreenname);
				}
				_ListMgr.ReQuery();
			}
			ReadStatuses(ttweet, insertitem.mReplyID);
		}
	}

	@Override
	public void Refresh()
	{
		// Does nothing while a walk is flagged as loading. Otherwise it restarts from the intent's
		// reply id, re-reading cached tweets from the database.
		if (_ListMgr.GetCurrentListViewLoadingStatus() == false)
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			ThreadTweet ttweet = (ThreadTweet) _ListMgr.GetCurrentListViewTweet();
			Intent intent = getIntent();
			String replyid= intent.getStringExtra("replyid");
			ReadStatuses(ttweet, replyid);
		}
	}

	
}
