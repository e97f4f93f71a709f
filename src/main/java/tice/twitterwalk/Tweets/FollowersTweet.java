/*
 * Follower list for mUser, paged by cursor rather than by ID. Fetches pass mNextcursor, and rows
 * are stored and read tagged with mUser in their query column. Follow and unfollow requests issued
 * here report back through the same handler, which then marks or removes the user's row and
 * requeries the list. Every fetch, load and save reads mUser, so it must be set first.
 */
package tice.twitterwalk.Tweets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.TwitterItem;

public class FollowersTweet extends AbstractTweet {
	/**
	 * The account whose list is shown; it is sent with fetches, saved as each row's query and
	 * escaped into the load filter.
	 */
	public String mUser;
	public FollowersTweet(int total,int index,Context context,String account, String password, int type,int tweetscount)
	{
		super(total,index,context,account,password,type,tweetscount);
		mTypeName="Followers";
	}
	public void Get_friendships_create(String user)
	{
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_friendships_create(mHandler,user);
	}
	public void Get_friendships_destory(String user)
	{
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_friendships_destory(mHandler,user);
	}
	public void GetTimeLine() {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_friendsfollowers_timeline(mHandler,mType, mUser);
	}
	public void GetTimeLineGap(long gap) {
		// Cursor paging has no ID gap, so the gap ID is ignored and the next cursor page is
		// fetched.
		GetTimeLineMore();
	}
	public void GetTimeLineMore() {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_friendsfollowers_max(mHandler,mType,mNextcursor, mUser);
	}
	
	public Cursor LoadFromDB() {
		return LoadFromDB(mTweetsCount);
	}
	public Cursor LoadFromDB(int tweetscount) {
		
		App _app = (App) mContext.getApplicationContext();
		// sqlEscapeString quotes the value, so O'Neil gives the filter query='O''Neil'; no sort
		// order is requested.
		return _app._DBHelper.fetchAll(mAccount,mType, null, null,tweetscount, "query="+DatabaseUtils.sqlEscapeString(String.valueOf(mUser)));
	}
	
	public void defaulthandleMessage(Message msg)
	{
		switch(msg.what)
		{
			case 18://FOLLOWERS
			case 20:
			case 21:
			case 23:
				// Codes 18, 20, 21 and 23 set the fourth flag; codes 19 and 22 set the third.
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,true);
				break;

			case 19:
			case 22:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,true,false);
				break;

			case 34:
				App app = (App) mContext.getApplicationContext();
				
				if (app._Refreshafterpost)
				{
					mContext.setMyProgressBarVisibility(true);
					this.GetTimeLine();
				}
				break;

			case 62:
				// After a follow succeeds, the user's row gets following=1, so the list shows the
				// new state once requeried.
				ContentValues valuestofollow = new ContentValues();
				App appfollow = (App) mContext.getApplicationContext();
				String user_follow=mContext.findUserFromUser(msg);
				valuestofollow.put("following", 1);
				appfollow._DBHelper.updatetweet(user_follow, valuestofollow);
				mContext._ListMgr.ReQuery(mIndex);
				mContext.setMyProgressBarVisibility(false);
				break;


			case 63:
				App appunfollow = (App) mContext.getApplicationContext();
				String user_unfollow=mContext.findUserFromUser(msg);
				// Deletion is skipped when no user can be recovered, but the list is still
				// requeried and progress hidden.
				if(user_unfollow!=null) 
					appunfollow._DBHelper.delete(user_unfollow);
				mContext._ListMgr.ReQuery(mIndex);
				mContext.setMyProgressBarVisibility(false);
				break;
		}
	}

	public void SaveToDB(TwitterItem item) {
		App _app = (App) mContext.getApplicationContext();
		item.mType=mType;
		item.mAccount=mAccount;
		item.mQuery=mUser;
		_app._DBHelper.createtweet(mType, item);
	}
}
