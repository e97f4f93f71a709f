/*
 * Favorites timeline with its type fixed to CONSTANTS.TIMELINE_FAVORITES. Fetching, paging and
 * loading follow the same since and max-ID scheme as the other ID-based timelines. Results arrive
 * through the inherited handler at defaulthandleMessage.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class FavoriteTweet extends AbstractTweet {
	public FavoriteTweet(int total,int index,Context context,String account, String password,int tweetscount)
	{
		super(total,index,context,account,password,CONSTANTS.TIMELINE_FAVORITES,tweetscount);
		mTypeName="Favorites";
	}
	public void GetTimeLine() {
		App _app = (App) mContext.getApplicationContext();

		long maxid=_app._DBHelper.FetchMaxID(_app._Username, mType);
		// No stored favorite (max ID 0) triggers a full fetch; otherwise the fetch asks since
		// maxid-1.
		if (maxid==0)
		{
			_app._twitter.Get_timeline(mHandler,mType);
		}
		else
		{
			_app._twitter.Get_timeline_since(mHandler,maxid-1,mType);
		}
	}
	public void GetTimeLineGap(long gap) {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_timeline_gap(mHandler,mType,gap-1);
	}
	public void GetTimeLineMore() {
		App _app = (App) mContext.getApplicationContext();
		// Before any older page is seen, this passes Long.MAX_VALUE-1, effectively no upper bound.
		_app._twitter.Get_timeline_max(mHandler,mType,mPreviousID-1);
	}
	public Cursor LoadFromDB() {
		return LoadFromDB(mTweetsCount);
	}
	public Cursor LoadFromDB(int tweetscount) {
		
		App _app = (App) mContext.getApplicationContext();
		
		// Newest first, at most tweetscount rows.
		return _app._DBHelper.fetchAll(mAccount,mType, null, "time DESC",tweetscount, null);
		
	}

	public void defaulthandleMessage(Message msg)
	{
		App _app = (App) mContext.getApplicationContext();
		switch(msg.what)
		{
			case 16://FAV_U_MAX
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,true,false);
				break;
			case 15://FAV_U
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;

			case 17:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;
			// Unlike the inbox handler, nothing hides the progress bar here; the refetch happens
			// only when refresh-after-post is enabled.
			case 34://FavAdd
				if (_app._Refreshafterpost){
					mContext.setMyProgressBarVisibility(true);
					this.GetTimeLine();
				}
				break;
			// Other codes are ignored here, though the activity has already received them.
			default:
				break;
		}	
	}
	public void SaveToDB(TwitterItem item) {
		App _app = (App) mContext.getApplicationContext();
		item.mType=mType;
		item.mAccount=mAccount;
		_app._DBHelper.createtweet(mType, item);
	}
}
