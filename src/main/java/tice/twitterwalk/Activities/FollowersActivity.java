/*
 * Lists the followers of one user through a FollowersTweet: the user named by the "user" extra
 * when started with ACTION_VIEW, otherwise the logged-in user. When AddListView returns false, the
 * activity starts the first load itself and hides list 0's footer; Refresh reloads the current
 * list unless it is already loading.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.FollowersTweet;
import tice.twitterwalk.Utils.CONSTANTS;

//追随者Activity
public class FollowersActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		App app = (App)getApplicationContext();
		
		FollowersTweet followers = new FollowersTweet(
				1,
				0,
				this,
				app._Username,
				app._Password,
				CONSTANTS.TIMELINE_FOLLOWERS,
				app._Tweetscount
				);

		//从Intent中获得用户名
		Intent intent = getIntent();
		String action = intent.getAction();
		//判断进行的动作，并进行相应的处理
		if (Intent.ACTION_VIEW.equals(action))
		{
			followers.mUser = getIntent().getStringExtra("user");
		}
		else
		{
			followers.mUser = app._Username;
		}
		
		//添加列表
		if(!AddListView(followers,
				0,
				true,
				false))
		{
			setMyProgressBarVisibility(true);
			
			//取得时间线
			followers.GetTimeLine();
			//隐藏列表底部视图
			_ListMgr.SetFooterViewVisibility(0, View.GONE);
		}
	}
	
	//为Activity设置窗口特征，这里是启用标题栏进度条
	@Override
	public void setWindowFeature()
	{
		super.setWindowFeature();
		
		// Android accepts requestWindowFeature only before content is added to the window, so this
		// call must happen before the layout is set; it enables the indeterminate title-bar
		// progress indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	//初始化ActionBar
	@Override
	public void initActionBar()
	{
		super.initActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	//响应用户选择的ActionBar菜单事件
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
	
	//刷新
	@Override
	public void Refresh()
	{
		// A second Refresh during a load is ignored because the flag is set before GetTimeLine.
		if (!_ListMgr.GetCurrentListViewLoadingStatus())
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			
			//获取正在显示的列表，并刷新时间线
			AbstractTweet current_tweet = _ListMgr.GetCurrentListViewTweet();
			current_tweet.GetTimeLine();
		}
	}
}
