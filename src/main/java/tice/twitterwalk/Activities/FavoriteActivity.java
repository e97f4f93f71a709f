/*
 * Shows the user's favorites in a single list backed by a FavoriteTweet, with an Up button, a
 * title-bar progress indicator and the same guarded Refresh used by the other timeline screens.
 */
package tice.twitterwalk.Activities;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.FavoriteTweet;
import tice.twitterwalk.Utils.CONSTANTS;

//收藏夹Activity
public class FavoriteActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		App app = (App)getApplicationContext();

		//初始化第一个收藏夹列表
		 AddListView(new FavoriteTweet(
				 1, 
				 0,
				 this, 
				 app._Username,
				 app._Password,
				 app._Tweetscount
				 ), 
				 0, 
				 true,
				 false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AbstractTweet current_tweet = _ListMgr.GetCurrentListViewTweet();
		if (current_tweet.mType == CONSTANTS.TIMELINE_HOME)
		{
			Date time = new Date();
			// Resets the tweet count once 30 minutes (30 × 60 × 1000 = 1,800,000 ms) have passed
			// since mPreviousTime, but only for a list whose type is TIMELINE_HOME; for example,
			// 31 minutes gives 1,860,000 ms and the count drops to 0.
			if (time.getTime() - current_tweet.mPreviousTime >= 30 * 60 * 1000)
				current_tweet.mTweetsCount = 0;
		}
	}
	
	@Override
	public void initActionBar()
	{
		super.initActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	public void setWindowFeature()
	{
		super.setWindowFeature();
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
			break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	//刷新
	@Override
	public void Refresh()
	{
		// Skips the request while the current list is already loading; otherwise marks it loading
		// before fetching.
		if (!_ListMgr.GetCurrentListViewLoadingStatus())
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			
			AbstractTweet current_tweet = _ListMgr.GetCurrentListViewTweet();
			current_tweet.GetTimeLine();
		}
	}
}
