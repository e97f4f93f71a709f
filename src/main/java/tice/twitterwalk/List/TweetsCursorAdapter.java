/*
 * Binds rows of a tweet cursor, read through the DBTweetsHelper column indices, to list item
 * views. Each row gets one of two layouts, chosen by whether its screen name matches the logged-in
 * user name held in App. newView inflates the layout and caches its child views in a ViewHolder
 * stored as the view's tag. bindView runs on both fresh and recycled views, so it reads one row
 * and then resets and sets every color, visibility and text. Rows whose read column is unknown
 * keep their read state in an id-keyed map that is not cleared by ReQuery and is shared with
 * GetReadStatus and SetReadStatus, while the Get helpers move the adapter's own cursor and return
 * -1 or null for an unreachable position.
 */
package tice.twitterwalk.List;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.Utils;

// ListView で表示するアダプタ
public class TweetsCursorAdapter extends CursorAdapter {
	/**
	 * View-type indices returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * minus 1, so 0 and 1 fit the count of 2.
	 */
	private static final int TWEET_TYPE_ME = 0;
	private static final int TWEET_TYPE_OTHERS = 1;
	
	public App _App = null;

	/**
	 * Supplies the selected row index, the self-mention pattern and the handler passed to icon
	 * loading.
	 */
	private AbstractTweet mTweet ;
	/**
	 * When false, every row gets the normal background regardless of retweet or mention.
	 */
	boolean mShowColors = false;
	
	boolean mInRefresh = false;
	
    /**
     * Static, so each new adapter decodes the indicator again and replaces the bitmap that later
     * newView calls on any instance use.
     */
    public static Bitmap mUnRead;

	/**
	 * These are color resource ids, not resolved colors; bindView passes them to
	 * setBackgroundResource.
	 */
	private int mTweetTypeNormalBg;
	private int mTweetTypeRTBg;
	private int mTweetTypeATBg;
	private int mTweetTypeMyBg;
	/**
	 * Resolved color values for setTextColor; the second is applied to the row at
	 * mTweet.mCurrentThread.
	 */
	private int mTweetItemTextColor;
	private int mTweetItemTextSelectedColor;
	/**
	 * Read state per tweet id for rows whose cursor read column is READ_STATE_UNKNOW; never
	 * cleared here, so entries outlive ReQuery.
	 */
	private HashMap<Long,Integer> mReadStatuses; 

	public TweetsCursorAdapter(Context context, MatrixCursor c, AbstractTweet tweets, boolean showColors) {
		super(context, c);
		mShowColors = showColors;
		mTweet = tweets;
		_App = (App) context.getApplicationContext();
		mUnRead = BitmapFactory.decodeResource(context.getResources(), R.drawable.unread_tweet_indicator);
		
		mTweetTypeNormalBg = R.color.tweet_type_normal_bgcolor;
		mTweetTypeRTBg = R.color.tweet_type_rt_bgcolor;
		mTweetTypeATBg = R.color.tweet_type_at_bgcolor;
		mTweetTypeMyBg = R.color.tweet_type_my_bgcolor;
		mTweetItemTextColor = context.getResources().getColor(R.color.tweet_item_text_color);
		mTweetItemTextSelectedColor = context.getResources().getColor(R.color.tweet_item_text_color);
		mReadStatuses = new HashMap<Long,Integer>();				
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are dropped here instead of being passed on to the CursorAdapter
		// implementation.
		if (observer != null ) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// One layout per TWEET_TYPE constant, so the list recycles a view only into rows of the
		// same type.
		return 2; 
	}

	@Override
	public int getItemViewType(int position) {
		
		// getItem returns the adapter cursor already moved to this position, so the overload reads
		// that row.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}
	
	// Screenname がログインユーザと一致するなら TWEET_TYPE_ME 
	private int getItemViewType(Cursor cursor) {
		// The comparison ignores case, so a stored name that differs from _App._Username only in
		// case still counts as the user's own tweet.
		String screenName = cursor.getString(DBTweetsHelper.COL_SCREENNAME);
		return (screenName.equalsIgnoreCase(_App._Username)) ? TWEET_TYPE_ME : TWEET_TYPE_OTHERS; 		
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is chosen by the same type that getItemViewType reports, which keeps recycled
        // views matching their row's layout.
        View view = inflater.inflate(
        		(getItemViewType(cursor) == TWEET_TYPE_OTHERS) ? R.layout.tweet_list_item_others : R.layout.tweet_list_item_my , null);
                
        // The holder caches the findViewById results, so bindView does no lookups on each bind.
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.text = (TextView) view.findViewById(R.id.text);
        holder.timesource = (TextView)  view.findViewById(R.id.timesource);
        holder.title.setTextSize(_App._Fontsize);
        holder.text.setTextSize(_App._Fontsize);
        // Example: with _Fontsize 14, the time and source line is drawn at 10.
        holder.timesource.setTextSize(_App._Fontsize-4); // ちょっと小さく

        holder.imagelayout = view.findViewById(R.id.image_left);
        holder.icon = (ImageView) view.findViewById(R.id.icon_left);
        holder.itemline = view.findViewById(R.id.itemline);
        
        holder.unread = (ImageView) view.findViewById(R.id.unreadimage);
        // The indicator image is set only once here; bindView just toggles its visibility.
        holder.unread.setImageBitmap(mUnRead);
        
        holder.favorite = (ImageView) view.findViewById(R.id.favoriteindicate);
        holder.conversation = (ImageView) view.findViewById(R.id.conversation);
        holder.geopoint = (ImageView) view.findViewById(R.id.geopointindicate);
        holder.retweet = (ImageView) view.findViewById(R.id.retweetindicate);
        holder.picture = (ImageView) view.findViewById(R.id.pictureindicate);
        view.setTag(holder);
        
        return view;
	}
	

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        
        // Position of the row being bound, compared with the selected thread index below.
        int position = cursor.getPosition();
        
        // Tweetから情報読み出し
        String screenname = cursor.getString(DBTweetsHelper.COL_SCREENNAME);
        String title = cursor.getString(DBTweetsHelper.COL_TITLE);
        String text = cursor.getString(DBTweetsHelper.COL_TEXT);
        long time = cursor.getLong(DBTweetsHelper.COL_TIME);
        String replyid = cursor.getString(DBTweetsHelper.COL_REPLYID);
        boolean favorite = (cursor.getInt(DBTweetsHelper.COL_FAVORITE) == 0) ? false : true;
        String imageurl = cursor.getString(DBTweetsHelper.COL_ICONURL);
        String geopoint = cursor.getString(DBTweetsHelper.COL_GEOPOINT);
        boolean retweet = (cursor.getInt(DBTweetsHelper.COL_RETWEET) == 0) ? false : true;
        String  retweetbyuser = cursor.getString(DBTweetsHelper.COL_RETWEETBYUSER);
        long id = cursor.getLong(DBTweetsHelper.COL_ID);
        Integer read = cursor.getInt(DBTweetsHelper.COL_READ);
        boolean isgap = (cursor.getInt(DBTweetsHelper.COL_ISGAP) == 0) ? false : true;   // gap or loadmore or firestload item
        int mimetype = cursor.getInt(DBTweetsHelper.COL_MIMETYPE);
        
        // 既読状態の初期化 (0 のときは保持している状態を使う)
        if ( read.intValue() == CONSTANTS.READ_STATE_UNKNOW ) {
        	// Example: a row with id 42 and unknown state binds as unread the first time and
        	// stores 42 as UNREAD. Later binds reuse that entry, so SetReadStatus(42,
        	// READ_STATE_READ) hides its marker on the next bind.
        	read = mReadStatuses.get(id);
        	if (read == null ) {
        		read = CONSTANTS.READ_STATE_UNREAD;
        		mReadStatuses.put(id,read);
        	}
		}
        
        // 選択中の行の文字色
        if( position == mTweet.mCurrentThread ) {
        	// Both branches set all three text views because a recycled view keeps the colors of
        	// its previous row.
        	holder.title.setTextColor(mTweetItemTextSelectedColor);
            holder.timesource.setTextColor(mTweetItemTextSelectedColor);
            holder.text.setTextColor(mTweetItemTextSelectedColor);
        } else {
        	holder.title.setTextColor(mTweetItemTextColor);
            holder.timesource.setTextColor(mTweetItemTextColor);
            holder.text.setTextColor(mTweetItemTextColor);
        }
        
        // 色の設定
        if ( mShowColors ) {
            // A retweet gets the RT background only when _App._Username made the retweet; retweets
            // by others look like normal tweets.
            if (!retweet) {
                holder.itemline.setBackgroundResource(mTweetTypeNormalBg);
            } else {
            	if (_App._Username.equalsIgnoreCase(retweetbyuser)) {
            		holder.itemline.setBackgroundResource(mTweetTypeRTBg);
            	} else {
            		holder.itemline.setBackgroundResource(mTweetTypeNormalBg);
            	}
            }
            
            // 自分宛てのメンションなら mTweetTypeATBg にかえる
            Matcher m = mTweet.mSelfMentionPattern.matcher(text);   
            // This check runs after the retweet choice, so a self-mention background overrides it.
            if (m.find()) {
            	holder.itemline.setBackgroundResource(mTweetTypeATBg);
            }
            
        } else {
            holder.itemline.setBackgroundResource(mTweetTypeNormalBg);
        }
                
        // アイコンの初期化
        holder.favorite.setVisibility(View.GONE);
        // Every indicator is hidden first and only the applicable ones are shown, since the view
        // may be recycled from a row with other flags.
        holder.conversation.setVisibility(View.GONE);
        holder.geopoint.setVisibility(View.GONE);
        holder.retweet.setVisibility(View.GONE);
        holder.picture.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE); // gap のときに、消す
        holder.imagelayout.setVisibility(View.VISIBLE);// gap のときに、消す
        // Any state other than READ_STATE_READ, including UNREAD taken from the map, shows the
        // unread marker.
        if ( read.intValue() == CONSTANTS.READ_STATE_READ ) {
        	holder.unread.setVisibility(View.INVISIBLE);
        } else {
        	holder.unread.setVisibility(View.VISIBLE);
        }
        if (favorite) {
            holder.favorite.setVisibility(View.VISIBLE);
        }
        // A null or empty value counts as absent, and so does the literal text "null", since
        // matches requires the whole string to equal the pattern.
        if (!TextUtils.isEmpty(replyid)&&!(replyid.matches("null"))) {
            holder.conversation.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(geopoint)&&!(geopoint.matches("null"))) {
            holder.geopoint.setVisibility(View.VISIBLE);
        }
        if (retweet) {
            holder.retweet.setVisibility(View.VISIBLE);
        }
        if (mimetype == CONSTANTS.MIME_TYPE_PICTURE) {
            holder.picture.setVisibility(View.VISIBLE);
        }
        
        // アイコンの設定
        if (_App._Displayicon) {
            holder.imagelayout.setVisibility(View.VISIBLE);
            // The blank bitmap is set first, so a recycled view never shows the previous row's
            // icon when no load happens.
            holder.icon.setImageBitmap(_App._bitmapBlank);
            // スクリーン名があるときだけアイコンを更新
            if ((screenname.length() != 0) && (_App._twitter != null)) {
                // LoadIcon receives mTweet.mHandler together with the name and URL, and the bitmap
                // it returns is shown at once.
                holder.icon.setImageBitmap(_App._twitter.LoadIcon(mTweet.mHandler , screenname, imageurl)); 
            }            
        } else {
            holder.imagelayout.setVisibility(View.GONE);
        }

        // テキストのレイアウトも特別対応
        if ( isgap ) {
        	// Gap rows show only bold, bottom-centered text, with no icon, title, time or unread
        	// marker, overriding the visibilities set above.
        	holder.title.setText("");
            holder.favorite.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.imagelayout.setVisibility(View.GONE);
            holder.timesource.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.text.setText(text);
            holder.text.setTypeface(Typeface.DEFAULT_BOLD);
            holder.text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        	holder.unread.setVisibility(View.INVISIBLE);
        	// Only these two texts get the gap background, the second matched ignoring case; other
        	// gap rows keep the view's existing background.
        	if ( ("--- Loading ---".equals(text)) || ("--- Gap ---".equalsIgnoreCase(text)) ) {
        		view.setBackgroundResource(R.drawable.timeline_gap_bg);
        	}
        } else {
	        // Title and time are made visible again because a recycled view may come from a gap
	        // row that hid them.
	        holder.timesource.setVisibility(View.VISIBLE);
	        holder.title.setVisibility(View.VISIBLE);
            if (_App._DisplayScreenname) {
            	holder.title.setText(screenname);
            } else {
            	holder.title.setText(title);
            }
            // Utils.CreateTime turns the stored time value into the displayed text.
            holder.timesource.setText(Utils.CreateTime( time  ));
	        
	        // テキストの設定
	        holder.text.setTypeface(Typeface.DEFAULT);
	        holder.text.setGravity(Gravity.LEFT);
	        holder.text.setText(text);
        }
    }
	
	public void ReQuery(Cursor c) {
		// changeCursor swaps in the new cursor and closes the old one; the read states in
		// mReadStatuses are kept.
		changeCursor(c);
	}
	
    public void SetScrollState(int state) {
    	
    }
	
    public long GetID(int i) {
        Cursor cursor = getCursor();
        // This moves the adapter's shared cursor and leaves it at i; -1 is returned for a position
        // outside the cursor.
        if ( ! cursor.moveToPosition(i)) {
        	return -1;
        } else {
        	return cursor.getLong(DBTweetsHelper.COL_ID);
        }
    }
    
	/**
	 * Child views of one inflated row, stored as the view's tag in newView and read back in
	 * bindView.
	 */
	public class ViewHolder {
        // 上段
        TextView title;
        TextView timesource;
 
        // 中段
        TextView text;
 
        // レイアウト
        View imagelayout;

        // アイテム線 
        View itemline;
        
        // アイコン
        ImageView icon;

        // 旗
        ImageView unread;                
        ImageView favorite;                
        ImageView conversation;                
        ImageView geopoint;                
        ImageView retweet;
        ImageView picture;                
    }

	public void Clear() {}
	public void Remove(int i) {}
	
    /**
     * Copies every column of row i into a TwitterItem, turning integer flags into booleans by a
     * non-zero test; returns null when i is out of range.
     */
    public TwitterItem Get(int i) {
        Cursor cursor = getCursor();
        if ( ! cursor.moveToPosition(i)) {
        	return null;
        } else {       
            return new TwitterItem(
            		cursor.getInt(DBTweetsHelper.COL_READ),
            		cursor.getString(DBTweetsHelper.COL_SCREENNAME), 
                    cursor.getString(DBTweetsHelper.COL_TITLE), 
            		cursor.getString(DBTweetsHelper.COL_TEXT), 
            		cursor.getLong(DBTweetsHelper.COL_TIME), 
            		cursor.getString(DBTweetsHelper.COL_SOURCE), 
            		cursor.getLong(DBTweetsHelper.COL_ID), 
            		cursor.getString(DBTweetsHelper.COL_REPLYID), 
            		(cursor.getInt(DBTweetsHelper.COL_FAVORITE) != 0), 
            		(cursor.getInt(DBTweetsHelper.COL_FOLLOWING) != 0), 
            		cursor.getString(DBTweetsHelper.COL_ICONURL),
            		cursor.getInt(DBTweetsHelper.COL_TYPE),
            		cursor.getString(DBTweetsHelper.COL_ACCOUNT),
            		cursor.getString(DBTweetsHelper.COL_QUERY),
            		cursor.getString(DBTweetsHelper.COL_GEOPOINT),
            		(cursor.getInt(DBTweetsHelper.COL_RETWEET) != 0),
            		cursor.getString(DBTweetsHelper.COL_RETWEETBYUSER),   
            		(cursor.getInt(DBTweetsHelper.COL_ISGAP) != 0),   
            		cursor.getInt(DBTweetsHelper.COL_MIMETYPE)   
            		);
        }
        
    }

	/**
	 * Returns -1 for an unreachable position, which callers cannot tell apart from a stored value
	 * of -1.
	 */
	public long GetLong(int position, int cloumIndex) {
		Cursor c = getCursor();
		if( c.moveToPosition(position) ) {
			return c.getLong(cloumIndex);
		}else {
			return -1;
		}
	}

	/**
	 * Uses the same -1 convention as GetLong for positions the cursor cannot reach.
	 */
	public int GetInt(int position, int cloumIndex) {
		
		Cursor c = getCursor();
		if( c.moveToPosition(position) ) {
			return c.getInt(cloumIndex);
		}else {
			return -1;
		}
	}

	/**
	 * Ids with no entry report READ_STATE_READ, whereas bindView stores READ_STATE_UNREAD for an
	 * unknown-state row the first time it binds it.
	 */
	public int GetReadStatus(long id) {
		Integer read = mReadStatuses.get(id);
		if (read == null) {
			return CONSTANTS.READ_STATE_READ;
		}
		return read;
	}
	/**
	 * Overwrites any earlier state; the change shows on the next bindView of a row whose read
	 * column is READ_STATE_UNKNOW.
	 */
	public void SetReadStatus(long id, int read) {
		mReadStatuses.put(id, read);
	}
	
}
