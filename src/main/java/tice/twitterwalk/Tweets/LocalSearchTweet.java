/*
 * Searches tweets already stored for this account instead of the network. GetTimeLine only closes
 * the page's loading state, while the gap, more and save hooks do nothing. LoadFromDB matches the
 * search text against three columns with no type filter.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class LocalSearchTweet extends AbstractTweet {

    /**
     * Search text set by the caller; only LoadFromDB reads it.
     */
    public String mQuery = null;

    public LocalSearchTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_SEARCH, tweetscount);

        mTypeName = "Local Search";
    }

    public void GetTimeLine(){
        // Nothing is fetched, so the current list view's loading state is ended at once.
        mContext._ListMgr.SetCurrentEndLoading();
        mContext._ListMgr.SetCurrentListViewLoadingStatus(false);
    }

    public void GetTimeLineGap(long GapID) {
    }

    public void GetTimeLineMore() {
    }

    public Cursor LoadFromDB(){

        // Uses the fixed MAX_TWEETS_COUNT_200 cap instead of mTweetsCount.
        return LoadFromDB(CONSTANTS.MAX_TWEETS_COUNT_200);
    }

    /**
     * For mQuery say "hi", the text say ""hi"" goes into each of the three LIKE patterns.
     */
    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        // double any quotes so the search text stays inside the quoted literal
        String query = mQuery == null ? null : mQuery.replace("\"", "\"\"");
        // Substring match on text, screenname or title, newest first, at most maxcount rows.
        return app._DBHelper.searchAll(mAccount, "time DESC", maxcount,
                "text like \"%" + query + "%\" OR screenname like \"%" + query + "%\" OR title like \"%" + query + "%\"");
    }

    public void defaulthandleMessage(Message msg){
        switch(msg.what){
            default:
                break;
        }
    }

    public void SaveToDB(TwitterItem item){
    }
}
