/*
 * Shows trending topics in a single list. onCreate builds a TrendTweet from the app's stored
 * account settings and takes the trends type from the intent, using 0 when the extra is absent. It
 * then starts loading with the spinner shown. Refresh reloads the same list unless a load is
 * already flagged, and the up button acts as Back.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.TrendTweet;

public class TrendActivity extends BaseActivity {

        
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		
		App app = (App)getApplicationContext();
		Intent i = getIntent();
		TrendTweet tmpTweet = new TrendTweet(1, 0, this, app._Username, app._Password, app._Tweetscount);
		tmpTweet.mTrendsType = i.getIntExtra("trends_type", 0);
		AddListView(tmpTweet, 0, false, false);

		setMyProgressBarVisibility(true);		
		tmpTweet.GetTimeLine();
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
	public void Refresh()
	{
		// Setting the loading flag before GetTimeLine makes further Refresh calls no-ops until
		// something clears the flag.
		if (_ListMgr.GetCurrentListViewLoadingStatus() == false)
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
			tweet.GetTimeLine();
		}
	}

	
}
