/*
 * Shows direct messages in two tab-navigated lists, one fed by a DirectInTweet for the
 * TIMELINE_DIRECT timeline and one by a DirectOutTweet for TIMELINE_DIRECT_SENT, both registered
 * with the base activity's list manager. Selecting a tab moves the manager's pager to the same
 * position, and Refresh reloads whichever list is current.
 */
package tice.twitterwalk.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.DirectInTweet;
import tice.twitterwalk.Tweets.DirectOutTweet;
import tice.twitterwalk.Utils.CONSTANTS;

//私信Activity
public class DirectActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App app = (App)getApplicationContext();
		
		 AddListView(new DirectInTweet(
				 2,
				 0,
				 this,
				 app._Username,
				 app._Password,
				 CONSTANTS.TIMELINE_DIRECT,
				 app._Tweetscount
				 ), 
				 0, 
				 true,
				 false);

		 AddListView(new DirectOutTweet(
				 2,
				 1,
				 this,
				 app._Username,
				 app._Password,
				 CONSTANTS.TIMELINE_DIRECT_SENT,
				 app._Tweetscount
				 ), 
				 0,
				 true,
				 false);
	}
	
	public void initActionBar()
	{
		super.initActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// Tab navigation pairs with onTabSelected, which keeps the pager in step with the chosen
		// tab.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		super.onTabSelected(tab, transaction);
		_ListMgr.setSelectedPagerItem(tab.getPosition());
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
		// The loading flag stops a second fetch for the same list; it is set before GetTimeLine,
		// so a repeated Refresh during the request does nothing.
		if (!_ListMgr.GetCurrentListViewLoadingStatus())
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			
			AbstractTweet current_tweet = _ListMgr.GetCurrentListViewTweet();
			current_tweet.GetTimeLine();
		}
	}
}
