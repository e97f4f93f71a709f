/*
 * Trends page. GetTimeLine asks for the kind of trend held in mTrendsType, and there is no gap or
 * older-page fetching. Each trends reply first calls deleteAll for the user and that page's type,
 * then updates the list, so only the latest reply's rows remain.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class TrendTweet extends AbstractTweet {

    /**
     * Kind of trend passed straight to Get_trends; 0 unless the caller sets it.
     */
    public int mTrendsType = 0;

    public TrendTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_TRENDS, tweetscount);

        mTypeName = "Trend";
    }

    public void GetTimeLine(){
        App app = (App) mContext.getApplicationContext();
        app._twitter.Get_trends(mHandler, mTrendsType);
    }

    public void GetTimeLineGap(long GapID) {
    }

    public void GetTimeLineMore() {
    }

    public Cursor LoadFromDB(){
        return LoadFromDB(mTweetsCount);
    }

    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        return app._DBHelper.fetchAll(mAccount, mType, null, "time DESC", maxcount, null);
    }

    public void defaulthandleMessage(Message msg){

        switch(msg.what){
            // Codes 64, 65 and 66 are handled alike. The type comes from the page at mIndex in the
            // list manager, not from mType, and the rows are cleared before the list is updated
            // with the third argument true.
            case 64:
            case 65:
            case 66:
                App app = (App) mContext.getApplicationContext();
                AbstractTweet tweet = mContext._ListMgr.GetListViewTweet(mIndex);
                app._DBHelper.deleteAll(app._Username, tweet.mType);
                mContext.defaultUpdateListViewThread(msg.getData(), mIndex, true, false);
                break;
            default:
                break;
        }
    }

    public void SaveToDB(TwitterItem item){
        App app = (App) mContext.getApplicationContext();
        item.mType          = mType;
        item.mAccount       = mAccount;
        // The stamped account is mAccount, while the clearing above uses app._Username.
        app._DBHelper.createtweet(mType, item);

    }
}
