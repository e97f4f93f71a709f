/*
 * Holds one timeline entry with its display fields, cached icon and URL expansion data.
 * writeToParcel packs the fields into typed arrays, ten strings, three ints, two longs and five
 * booleans, followed by the bitmap and two URL lists. CREATOR reads them back in that same order
 * into fixed-size arrays, so any added field means changing both sides and the array sizes
 * together. getPrettyText rewrites the text by swapping each original URL for its expanded form.
 */
package tice.twitterwalk.Utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TwitterItem implements Parcelable {
	public String mScreenname;
	public String mTitle;
	public long mTime;
	public String mSource;
	public String mText;
	public long mID;
	public String mReplyID;
	public boolean mFavorite;
	public boolean mFollowing;
	public String mImageurl;
	public Bitmap mImage;
	public int mRead;
	public String mQuery;
	public int mType;
	public String mAccount;
	public String mGeoPoint;
	public boolean mReTweet;
	public String mReTweetByUser;
	public boolean mLoading;
	public int mMIMEType;
	// Gap
	public boolean mIsGap;
	
	// Prettyfiy
	public ArrayList<String> mOriginalURLs;
	/**
	 * Paired by index with mOriginalURLs; getPrettyText only uses the two lists when their sizes
	 * match.
	 */
	public ArrayList<String> mExpandedURLs;

	public static final Parcelable.Creator<TwitterItem> CREATOR = new Parcelable.Creator<TwitterItem>() {

		@Override
		public TwitterItem createFromParcel(Parcel source) {
			
			
			TwitterItem item = new TwitterItem();
			
			// The array length must match what writeToParcel wrote, which is 10 strings in this
			// exact order.
			String[] ItemStrs = new String[10];
			source.readStringArray(ItemStrs);
			item.mScreenname = ItemStrs[0];
			item.mTitle = ItemStrs[1];
			item.mSource = ItemStrs[2];
			item.mText = ItemStrs[3];
			item.mReplyID = ItemStrs[4];
			item.mImageurl = ItemStrs[5];
			item.mAccount = ItemStrs[6];
			item.mQuery = ItemStrs[7];
			item.mGeoPoint = ItemStrs[8];
			item.mReTweetByUser = ItemStrs[9];
						
			int[] ItemInts = new int[3];
			source.readIntArray(ItemInts);
			item.mRead = ItemInts[0];
			item.mType = ItemInts[1];
			item.mMIMEType = ItemInts[2];
			
			long[] ItemLongs = new long[2];
			source.readLongArray(ItemLongs);
			item.mTime = ItemLongs[0];
			item.mID = ItemLongs[1];
			
			boolean[] ItemBooleans = new boolean[5];
			source.readBooleanArray(ItemBooleans);
			item.mFavorite = ItemBooleans[0];
			item.mFollowing = ItemBooleans[1];
			item.mLoading = ItemBooleans[2];
			item.mReTweet = ItemBooleans[3];
			item.mIsGap = ItemBooleans[4];
			
			// The Bitmap class loader is passed so the nested parcelable can be rebuilt; an image
			// written as null comes back as null.
			item.mImage = source.readParcelable(Bitmap.class.getClassLoader());
			
			item.mOriginalURLs = source.readArrayList(null);
			item.mExpandedURLs = source.readArrayList(null);
			
			
			return item;
		}

		@Override
		public TwitterItem[] newArray(int size) {
			return new TwitterItem[size];
		}
	};
	
	/**
	 * The URL lists start empty rather than null, so getPrettyText can call size() without a
	 * check; read state and MIME type start as unknown.
	 */
	public TwitterItem() {
		try {
	        mScreenname = "";
	        mTitle = "";
	        mTime = 0;
	        mSource = "";
	        mText = "";
	        mID = 0;
	        mReplyID = "";
	        mFavorite = false;
	        mFollowing = false;
	        mImageurl = "";
	        mImage = null;
	        mRead = CONSTANTS.READ_STATE_UNKNOW;
	        mQuery = "";
	        mType = 0;
	        mAccount = "";
	        mGeoPoint = "";
	        mReTweet = false;
	        mReTweetByUser = "";
	        mIsGap = false;
	        mMIMEType = CONSTANTS.MIME_TYPE_UNKNOW;
	        mOriginalURLs = new ArrayList<String>();
	        mExpandedURLs = new ArrayList<String>();
		} catch (Exception e) {

		}
	}
	
	/**
	 * mImage always starts as null here; only the text fields and flags come from the arguments.
	 */
	public TwitterItem(int read, String screenname, String title, String text, long time, String source, long id, String replyid, boolean fav, boolean following, String iconuri, int type, String account, String query, String geopoint, boolean retweet, String retweetbyuser, boolean isgap, int mimetype) {
		try {
	        mScreenname = screenname;
	        mTitle = title;
	        mTime = time;
	        mSource = source;
	        mText = text;
	        mID = id;
	        mReplyID = replyid;
	        mFavorite = fav;
	        mFollowing = following;
	        mImageurl = iconuri;
	        mImage = null;
	        mRead = read;
	        mType = type;
	        mAccount = account;
	        mQuery = query;
	        mGeoPoint = geopoint;
	        mReTweet = retweet;
	        mReTweetByUser = retweetbyuser;
	        mIsGap = isgap;
	        mMIMEType = mimetype;
	        mOriginalURLs = new ArrayList<String>();
	        mExpandedURLs = new ArrayList<String>();
		} catch (Exception e) {

		}
	}
		
	/**
	 * Replacements run in list order on the running result, and each one replaces every
	 * occurrence, e.g. text "see u1 and u1" with originals ["u1"] and expansions ["long1"] gives
	 * "see long1 and long1". When the list sizes differ, the text is returned unchanged.
	 */
	public String getPrettyText() {
		String ret = new String(mText);
		Log.d("Twigee", mOriginalURLs.size() + ", " + mExpandedURLs.size());
		if(mOriginalURLs.size() == mExpandedURLs.size()) {
			for(int i = 0 ; i < mOriginalURLs.size() ; i ++) {
				Log.d("Twigee", "replace " + mOriginalURLs.get(i) + " with " + mExpandedURLs.get(i));
				ret = ret.replace(mOriginalURLs.get(i), mExpandedURLs.get(i));
			}
		} else {
			ret = mText;
		}
		return ret;
	}
	
	public String getOriginalText() {
		return mText;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {mScreenname, mTitle, mSource, mText, mReplyID,
				mImageurl, mAccount, mQuery, mGeoPoint, mReTweetByUser});
		dest.writeIntArray(new int[] {mRead, mType, mMIMEType});
		dest.writeLongArray(new long[] {mTime, mID});
		dest.writeBooleanArray(new boolean[] {mFavorite, mFollowing, mLoading, mReTweet, mIsGap});
		dest.writeParcelable(mImage, flags);
		
		dest.writeList(mOriginalURLs);
		dest.writeList(mExpandedURLs);
	}
	
	/**
	 * Encodes the bitmap as PNG into a byte array; PNG is lossless, so the quality value 100 has
	 * no effect.
	 */
	private byte[] bitmap2Bytes( Bitmap bm ){
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}
}
