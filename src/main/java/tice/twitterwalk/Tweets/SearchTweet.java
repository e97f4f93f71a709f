/*
 * Network search page. Each fetch reads the text from the search box, sends nothing when the box
 * is empty, and otherwise stores the text in mQuery. Rows are saved tagged with the URL-encoded
 * mQuery, and LoadFromDB filters on the same encoded form, so results of different searches are
 * stored and loaded separately. Each incoming reply turns the search box and Send button back on
 * before it is handled.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.UI.MyEditText;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class SearchTweet extends AbstractTweet {

    /**
     * The last non-empty search text sent. It changes only when a fetch finds text in the box.
     */
    public String mQuery = null;

    public SearchTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_SEARCH, tweetscount);

        mTypeName = "Search";
    }

    public void GetTimeLine(){

        App app = (App) mContext.getApplicationContext();

        MyEditText searchcontent = (MyEditText) mContext.findViewById(R.id.search_content);
        String tempquery = searchcontent.getText().toString();
        // An empty box sends no request, leaves mQuery as it was, and gets no reply.
        if (!TextUtils.isEmpty(tempquery)){
            mQuery = tempquery;
            app._twitter.Get_search(mHandler, mQuery);
        }
    }

    public void GetTimeLineGap(long GapID) {
        App app = (App) mContext.getApplicationContext();

        MyEditText searchcontent = (MyEditText) mContext.findViewById(R.id.search_content);
        String tempquery = searchcontent.getText().toString();
        if (!TextUtils.isEmpty(tempquery)){
            mQuery = tempquery;
            // Sends the gap row's ID minus one; for example, GapID 500 sends 499.
            app._twitter.Get_search_gap(mHandler, mQuery, GapID - 1);
        }
    }

    public void GetTimeLineMore() {
        App app = (App) mContext.getApplicationContext();

        MyEditText searchcontent = (MyEditText) mContext.findViewById(R.id.search_content);
        String tempquery = searchcontent.getText().toString();
        if (!TextUtils.isEmpty(tempquery)){
            mQuery = tempquery;
            // Sends the oldest loaded ID minus one, so the next page starts below it.
            app._twitter.Get_search_next(mHandler, mQuery, mPreviousID - 1);
        }
    }

    public Cursor LoadFromDB(){
        return LoadFromDB(mTweetsCount);
    }

    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        // Uri.encode leaves no double quotes in the text; for example, a "b becomes a%20%22b. It
        // fits between the quotes here and matches the value SaveToDB wrote.
        return app._DBHelper.fetchAll(mAccount, mType, null, "time DESC", maxcount, "query=\"" + Uri.encode(mQuery) + "\"");
    }

    public void defaulthandleMessage(Message msg){

        // Runs for every code, including unknown ones, so the search controls are turned back on
        // whatever the reply is.
        MyEditText searchcontent = (MyEditText) mContext.findViewById(R.id.search_content);
        Button Send = (Button) mContext.findViewById(R.id.Send);
        searchcontent.setEnabled(true);
        Send.setEnabled(true);

        switch(msg.what){
            // Code 56 updates the list with the third argument false, and code 57 with it true.
            case 56:
                mContext.defaultUpdateListViewThread(msg.getData(), mIndex, false, false);
                break;
            case 57:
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
        // Must use the same encoding as LoadFromDB, or saved rows will not match its filter.
        item.mQuery         = Uri.encode(mQuery);
        app._DBHelper.createtweet(mType, item);
    }
}
