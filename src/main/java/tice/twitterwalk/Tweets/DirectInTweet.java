/*
 * Direct-message inbox timeline. Fetch requests go through the app's shared twitter client with
 * this object's handler. Replies come back to defaulthandleMessage, which refreshes the list at
 * mIndex or updates the database. Rows are stored and read by mAccount and mType.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.TwitterItem;

public class DirectInTweet extends AbstractTweet {
public DirectInTweet(int total,int index,Context context,String account, String password, int type,int tweetscount)
	{
		super(total,index,context,account,password,type,tweetscount);
		mTypeName="InBox";
	}
	@Override
	public void GetTimeLine() {
		App _app = (App) mContext.getApplicationContext();
		// A max ID of 0 means nothing is stored for this type, so the full timeline is fetched;
		// otherwise, for example, a stored max of 500 asks for items since 499.
		long maxid=_app._DBHelper.FetchMaxID(_app._Username, mType);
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
		// Passes one less than the gap ID, like the other ID boundaries.
		_app._twitter.Get_timeline_gap(mHandler,mType,gap-1);
	}
	public void GetTimeLineMore() {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_timeline_max(mHandler,mType,mPreviousID-1);
	}
	public Cursor LoadFromDB() {
		return LoadFromDB(mTweetsCount);
	}
	public Cursor LoadFromDB(int tweetscount) {
		
		App _app = (App) mContext.getApplicationContext();

		return _app._DBHelper.fetchAll(mAccount, mType, null, "time DESC",tweetscount, null);
		
	}

	@Override
	public void defaulthandleMessage(Message msg) {
		App _app = (App) mContext.getApplicationContext();
		long id;
		switch(msg.what)
		{
			case 9://DIRECT_U
			case 11://SENT

				// The third argument of defaultUpdateListViewThread is true for codes 10 and 13
				// and false for 9, 11, 12 and 14.
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;
			case 10://DIRECT_U_MAX
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,true,false);
				break;

			case 12:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;
			case 13:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,true,false);
				break;
			case 14:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;
			case 35://DirectSend
				// Progress is hidden first; with refresh-after-post enabled, it is shown again and
				// the timeline refetched.
				mContext.setMyProgressBarVisibility(false);
				if (_app._Refreshafterpost)
				{
					mContext.setMyProgressBarVisibility(true);
					this.GetTimeLine();
				}
				break;

			case 38://Delete from DB 
			case 39:
				mContext.setMyProgressBarVisibility(false);
				// Removes the row whose ID is recovered from the message, then requeries the list
				// so the deleted item disappears.
				id=mContext.findIDFromStatus(msg);
				_app._DBHelper.delete(id);
				mContext._ListMgr.ReQuery(mIndex);
				break;
		}
	}
	@Override
	public void SaveToDB(TwitterItem item) {
		App _app = (App) mContext.getApplicationContext();
		item.mType=mType;
		item.mAccount=mAccount;
		_app._DBHelper.createtweet(mType, item);
	}
}
