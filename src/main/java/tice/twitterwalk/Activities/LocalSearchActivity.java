/*
 * Searches tweets stored on the device and shows the matches in a single list. A search intent
 * supplies the query as an extra, and a view intent supplies it as the last segment of its data
 * URI. In the view case the matching cursor comes straight from the database helper and is loaded
 * into list 0.
 */
package tice.twitterwalk.Activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.LocalSearchTweet;

public class LocalSearchActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App app = (App)getApplicationContext();
		
		LocalSearchTweet tweet = new LocalSearchTweet(1, 0, this, app._Username, app._Password, app._Tweetscount);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			tweet.mQuery = intent.getStringExtra(SearchManager.QUERY);
			// An empty query adds no list at all, so nothing is shown.
			if(!TextUtils.isEmpty(tweet.mQuery)) {
				AddListView(tweet, 0, false, false);
			}
		}
		else if(Intent.ACTION_VIEW.equals(action)) {
			// Added before the query so that list index 0 exists when ReQuery(0, c) loads the
			// cursor into it.
			AddListView(tweet, 0, false, false);
			Uri intentData = intent.getData();
			tweet.mQuery = intentData.getLastPathSegment();
			
			if(!TextUtils.isEmpty(tweet.mQuery)) {
				Cursor c = app._DBHelper.QueryTweet(tweet.mQuery);
				_ListMgr.ReQuery(0, c);
			}
		}
		
		// The paging footer is hidden whichever intent started the activity.
		_ListMgr.SetCurrentFooterViewVisibility(View.GONE);
	}
	
	@Override
	public void setWindowFeature() {
		super.setWindowFeature();
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	@Override
	public void initActionBar() {
		super.initActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId())
		{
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

	@Override
	public void Refresh() {
		
	}
}
