/*
 * Lists the accounts one user follows through a FollowingTweet on the TIMELINE_FRIENDS timeline;
 * the user comes from the "user" extra under ACTION_VIEW and is otherwise the logged-in user.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.FollowingTweet;
import tice.twitterwalk.Utils.CONSTANTS;

public class FollowingActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App app = (App)getApplicationContext();

		FollowingTweet following = new FollowingTweet(
				1,
				0,
				this,
				app._Username,
				app._Password,
				CONSTANTS.TIMELINE_FRIENDS,
				app._Tweetscount
				);

		Intent intent = getIntent();
		String action = intent.getAction();
		// Any other action, including none, falls back to the logged-in account.
		if (Intent.ACTION_VIEW.equals(action))
		{
			following.mUser = getIntent().getStringExtra("user");
		}
		else
		{
			following.mUser = app._Username;
		}

		// When AddListView returns false, the first load is started here: the progress indicator
		// is shown, the timeline requested and the footer of list 0 hidden.
		if(!AddListView(following,
				0,
				true,
				false))
		{
			setMyProgressBarVisibility(true);
			
			//取得好友时间线
			following.GetTimeLine();
			_ListMgr.SetFooterViewVisibility(0, View.GONE);
		}
	}

	@Override
	public void setWindowFeature()
	{
		super.setWindowFeature();

		// This must run before content is set, as Android requires for requestWindowFeature; it
		// enables the indeterminate title-bar progress indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void initActionBar()
	{
		super.initActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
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

	@Override
	public void Refresh()
	{
		// Refresh is ignored while the current list is loading; the flag is set before the fetch.
		if (!_ListMgr.GetCurrentListViewLoadingStatus())
		{

			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			
			//根据当前列表类型刷新
			AbstractTweet current_tweet = _ListMgr.GetCurrentListViewTweet();
			current_tweet.GetTimeLine();
		}
	}

}
