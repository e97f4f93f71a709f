/*
 * Stores the app's local data in one SQLite database with four tables: tweets, Accounts, Pages and
 * filters. All four are created together and are all dropped and rebuilt when the schema version
 * changes. The constructor opens one writable handle and shares it across the methods, most of
 * which return -1, false or null rather than touch a null handle. TwitterItem fields become column
 * values through decodeContent, and full-row Cursors are read back by the COL_ position constants.
 * Cursors returned here are left open for the caller to close, and the transaction wrappers let a
 * caller group several writes into one commit.
 */
package tice.twitterwalk.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class DBTweetsHelper extends SQLiteOpenHelper {
	/**
	 * This is the database file name handed to SQLiteOpenHelper, not a table name.
	 */
	private static final String DATABASE_TWEETS = "data";
	/**
	 * Column order here fixes the positions that COLUMS and the COL_ constants rely on whenever a
	 * query passes a null projection: _id is 0, screenname is 1, and so on up to mimetype at 19.
	 */
	private static final String DATABASE_CREATE = "create table "
		+ "tweets" + " (_id integer primary key autoincrement, "
		+ "screenname text not null, " + "title text not null, "
		+ "text text not null, " + "time NUMERIC not null, "
		+ "id NUMERIC not null, "
		+ "source text not null, " + "replyid text not null, "
		+ "favorite INTEGER not null, " + "following INTEGER not null, "
		+ "iconuri text not null," + "type INTEGER not null,"
		+ "read INTEGER not null,"
		+ "account text not null,"
		+ "query text,"
		+ "geopoint text,"
		+ "rt INTEGER not null,"
		+ "rtby text,"
		+ "isgap INTEGER not null,"
		+ "mimetype INTEGER not null"
		+ ")";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database, which discards
	 * every table's rows.
	 */
	private static final int DATABASE_VERSION = 102;
	public static final String DATABASE_TABLE = "tweets";
	public static final String KEY__ID = "_id";
	public static final String KEY_SCREENNAME = "screenname";
	public static final String KEY_TEXT = "text";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TIME = "time";
	public static final String KEY_ID = "id";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_REPLYID = "replyid";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_FOLLOWING = "following";
	public static final String KEY_ICONURI = "iconuri";
	public static final String KEY_TYPE = "type";
	public static final String KEY_READ = "read";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_QUERY = "query";
	public static final String KEY_GEOPOINT = "geopoint";
	public static final String KEY_RETWEET = "rt";
	public static final String KEY_RETWEETBYUSER = "rtby";
	public static final String KEY_ISGAP = "isgap";
	public static final String KEY_MIMETYPE = "mimetype";
	
	/**
	 * Column names of the Pages table, which is keyed per username.
	 */
	public static final String KEY_PAGETYPE = "pagetype";
	/**
	 * Column names of the Accounts table; username is also used by Pages and filters.
	 */
	public static final String KEY_PASSWORD = "password";
	
	public static final String KEY_USERNAME = "username";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_TOKENSECRET = "tokensecret";
	public static final String KEY_USERID = "userid";
	public static final String KEY_APIADDRESS = "apiaddress";
	
	/**
	 * Free-text column of Pages, the only nullable one there besides none other.
	 */
	public static final String KEY_EXTRAS = "extras";
	
	/**
	 * Column names of the filters table.
	 */
	public static final String KEY_FILTER_CONTENT = "filtercontent";
	public static final String KEY_FILTER_TYPE = "filtertype";
	
	/**
	 * In Accounts, password, token and tokensecret may be null, but username, userid and
	 * apiaddress must be given on insert.
	 */
	private static final String ACCOUNTS_DATABASE_CREATE = "create table "
			+ "Accounts" + " (_id integer primary key autoincrement, "
			+ "username text not null, "
			+ "password text, "
			+ "token text,"
			+ "tokensecret text,"
			+ "userid text not null,"
			+ "apiaddress text not null"
			+ ")";	
	
	private static final String PAGES_DATABASE_CREATE = "create table "
			+ "Pages" + " (_id integer primary key autoincrement, "
			+ "username text not null, "
			+ "pagetype INTEGER not null,"
			+ "extras text"
			+ ")";	
	
	private static final String FILTERS_DATABASE_CREATE = "create table "
			+ "filters" + " (_id integer primary key autoincrement, "
			+ "username text not null, "
			+ "filtercontent text not null, "
			+ "filtertype integer not null"
			+ ")";

	/**
	 * Indexed by the tweet type value. Type 0 may hold 2000 rows before CleanDB trims it and every
	 * other type 1000. Adding a type means adding an entry here and raising
	 * CONSTANTS.TIMELINE_COUNT, CleanDB's loop bound.
	 */
	public static final int MAX_TWEETS[] = {
		           2000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		           1000,
		};

	/**
	 * Lists the tweets columns in table order, so each entry's index equals its COL_ constant, for
	 * example KEY_TIME at 4 and COL_TIME = 4.
	 */
	public static final String[] COLUMS = {
		   KEY__ID,  //0
		   KEY_SCREENNAME,//1
		   KEY_TITLE,//2
		   KEY_TEXT,//3
		   KEY_TIME,//4
		   KEY_ID,//5
		   KEY_SOURCE,//6
		   KEY_REPLYID,//7
		   KEY_FAVORITE,//8
		   KEY_FOLLOWING,//9
		   KEY_ICONURI,//10
		   KEY_TYPE,//11
		   KEY_READ,//12
		   KEY_ACCOUNT,//13
		   KEY_QUERY,//14
		   KEY_GEOPOINT,//15
		   KEY_RETWEET,//16
		   KEY_RETWEETBYUSER,//17
		   KEY_ISGAP,//18
		   KEY_MIMETYPE,//19
	};
	
	/**
	 * These are cursor positions for full-row queries, and one number names different columns per
	 * table: 1 is screenname in tweets but username in Accounts, Pages and filters, and 5 is id in
	 * tweets but userid in Accounts.
	 */
	public static final int COL__ID = 0;
	public static final int COL_SCREENNAME = 1;
	public static final int COL_USERNAME = 1;
	public static final int COL_PASSWORD = 2;
	public static final int COL_TOKEN = 3;
	public static final int COL_TOKENSECRET = 4;
	public static final int COL_PAGE_USERNAME = 1;
	public static final int COL_PAGE_TYPE = 2;
	public static final int COL_PAGE_EXTRA = 3;
	
	public static final int COL_FILTER_CONTENT = 2;
	public static final int COL_FILTER_TYPE = 3;
	
	public static final int COL_TEXT = 3;
	public static final int COL_TITLE = 2;
	public static final int COL_ID = 5;
	public static final int COL_TIME = 4;
	public static final int COL_SOURCE = 6;
	public static final int COL_USERID = 5;
	public static final int COL_APIADDRESS = 6;
	public static final int COL_REPLYID = 7;
	public static final int COL_FAVORITE = 8;
	public static final int COL_FOLLOWING = 9;
	public static final int COL_ICONURL = 10;
	public static final int COL_TYPE = 11;
	public static final int COL_READ = 12;
	public static final int COL_ACCOUNT = 13;
	public static final int COL_QUERY = 14;
	public static final int COL_GEOPOINT = 15;
	public static final int COL_RETWEET = 16;
	public static final int COL_RETWEETBYUSER = 17;
	public static final int COL_ISGAP = 18;
	public static final int COL_MIMETYPE = 19;

	/**
	 * The single handle shared by every method; its null checks guard calls made when it was never
	 * set.
	 */
	private SQLiteDatabase mDB = null;

	/**
	 * Package-private, so instances are made only from within the DB package.
	 */
	DBTweetsHelper(final Context context) {
		super(context, DATABASE_TWEETS, null, DATABASE_VERSION);
		// Opening here runs onCreate or onUpgrade at construction time, so constructing the helper
		// does disk work on the calling thread.
		mDB = this.getWritableDatabase();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// onUpgrade reuses this after dropping, so any new table must be created here and dropped
		// there too.
		db.execSQL(DATABASE_CREATE);
		db.execSQL(ACCOUNTS_DATABASE_CREATE);
		db.execSQL(PAGES_DATABASE_CREATE);
		db.execSQL(FILTERS_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// All tables are dropped whatever oldVersion is, so an upgrade loses cached tweets as well
		// as accounts, pages and filters.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS Accounts");
		db.execSQL("DROP TABLE IF EXISTS Pages");
		db.execSQL("DROP TABLE IF EXISTS " + "filters");
		onCreate(db);
	}

	public void ClearCache() {
		if (mDB != null) {
			try{
				mDB.beginTransaction();
				// The where clause "1" matches every row, which empties tweets and leaves
				// Accounts, Pages and filters untouched.
				mDB.delete(DATABASE_TABLE, "1", null);
				mDB.setTransactionSuccessful();
			}finally{
				mDB.endTransaction();
			}
		}
	}
	
	// For each type over its limit, keep the newest third and drop older rows whose read state is not 3.
	// Any failure wipes the whole tweets table.
	public void CleanDB() {
		if (mDB != null) {
			Cursor c = null;
			try{
				// The bound, TIMELINE_COUNT (18), matches the length of MAX_TWEETS, so each type value
				// from 0 to 17 is trimmed against its own limit. For example, 2000 rows of type 0 sorted
				// newest first put position 666 at 2000/3. Rows older than that row's time are
				// removed, which keeps the newest 667 rows plus any that share its time. Rows
				// whose read value is 3 are never removed here.
				for (int i = 0; i < CONSTANTS.TIMELINE_COUNT; i++) {
					// The null projection returns all columns, which lets COL_TIME below read the
					// time column.
					c = mDB.query(false, DATABASE_TABLE, null,
							KEY_TYPE + "=" + i, null, null, null, KEY_TIME + " DESC", null);
					if (c != null) {
						int count = c.getCount();
						// The test uses >=, so a type holding exactly its limit, such as 1000 rows
						// of type 3, is trimmed too.
						if (count >= MAX_TWEETS[i]) {
							c.moveToFirst();
							c.moveToPosition(count/3);
							// The delete is limited to the current type i, so trimming one
							// timeline never removes rows of another.
							mDB.delete(DATABASE_TABLE, KEY_TIME+" <"+c.getLong(COL_TIME) + " AND " + KEY_TYPE + "=" + i+ " AND " + KEY_READ +"<>"+CONSTANTS.READ_STATE_MARKUNREAD, null);
						}
						c.close();
					}
				}
			}catch (Exception e) {
				mDB.delete(DATABASE_TABLE, "1", null);
			}finally{
				c.close();
			}
		}
	}

	/**
	 * No _id is put, so an insert gets a fresh _id and an update leaves _id as it is; the stored
	 * type always comes from tw.mType.
	 */
	public ContentValues decodeContent(final TwitterItem tw) {
		final ContentValues values = new ContentValues();
		values.put(KEY_SCREENNAME, tw.mScreenname);
		values.put(KEY_TITLE, tw.mTitle);
		values.put(KEY_TEXT, tw.mText);
		values.put(KEY_TIME, tw.mTime);
		values.put(KEY_ID, tw.mID);
		values.put(KEY_SOURCE, tw.mSource);
		values.put(KEY_REPLYID, tw.mReplyID);
		values.put(KEY_FAVORITE, tw.mFavorite);
		values.put(KEY_FOLLOWING, tw.mFollowing);
		values.put(KEY_ICONURI, tw.mImageurl);
		values.put(KEY_TYPE, tw.mType);
		values.put(KEY_READ, tw.mRead);
		values.put(KEY_ACCOUNT, tw.mAccount);
		values.put(KEY_QUERY, tw.mQuery);
		values.put(KEY_GEOPOINT, tw.mGeoPoint);
		values.put(KEY_RETWEET, tw.mReTweet);
		values.put(KEY_RETWEETBYUSER, tw.mReTweetByUser);
		values.put(KEY_ISGAP, tw.mIsGap);
		values.put(KEY_MIMETYPE, tw.mMIMEType);
		return values;
	}

	/**
	 * Each begin must be matched by endTransaction, usually in a finally block; the writes commit
	 * only if setTransactionSuccessful was called before that end, otherwise they roll back.
	 */
	public void beginTransaction(){
		if (mDB != null) {
			mDB.beginTransaction();
		}
	}
	
	public void endTransaction(){
		if (mDB != null) {
			mDB.endTransaction();
		}
	}
	
	public void setTransactionSuccessful(){
		if (mDB != null) {
			mDB.setTransactionSuccessful();
		}
	}
	
	/**
	 * Returns the number of rows changed, which is every tweet row sharing that screenname.
	 */
	public long updatetweet(final String screenname, final ContentValues values) {
		if (mDB == null)
			return -1;
		return mDB.update(DATABASE_TABLE, values, KEY_SCREENNAME + "=?",
				args(screenname));
	}

	/**
	 * Matches on the tweet id column rather than _id, across every type and account, and returns
	 * the count of rows changed.
	 */
	public long updatetweet(final long id, final ContentValues values) {
		if (mDB == null)
			return -1;
		return mDB.update(
				DATABASE_TABLE,
				values,
				KEY_ID + "=\"" + id + "\"", null);
	}
	
	/**
	 * extrawhere must be a complete SQL condition; it is appended after AND without parentheses,
	 * so an OR inside it binds by SQL precedence.
	 */
	public long updatetweet(final long id, final ContentValues values, final String extrawhere) {
		if (mDB == null)
			return -1;
		return mDB.update(
				DATABASE_TABLE,
				values,
				KEY_ID + "=\"" + id + "\" AND "+extrawhere, null);
	}
	
	/**
	 * A null where updates every row in tweets.
	 */
	public long updatetweet(final ContentValues values, final String where) {
		if (mDB == null)
			return -1;
		return mDB.update(DATABASE_TABLE, values, where, null);
	}

	/**
	 * Returns the new row's _id, or -1 if the insert fails; the row's type comes from tw.mType,
	 * not from this parameter.
	 */
	public long createtweet(final int type,final TwitterItem tw) {
		if (mDB == null)
			return -1;
		ContentValues values = decodeContent(tw);
		return mDB.insert(DATABASE_TABLE, null, values);
	}
	
	/**
	 * Upsert keyed on tweet id and type: with no match it inserts and returns the new _id, for
	 * example 57; with a match it rewrites all matching rows and returns their count, for example
	 * 1. The two branches therefore can't be told apart by the returned value.
	 */
	public long updatetweet(final int type,final TwitterItem tw) {
		if (mDB == null)
			return -1;
		// args turns the id into its string form for the ? placeholder.
		Cursor c = mDB.query(DATABASE_TABLE, null,
				KEY_ID + "=? AND type=\"" + type + "\"", args(tw.mID),
				null, null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				long rt = createtweet(type, tw);
				c.close();
				return rt;
			} else {
				ContentValues values = decodeContent(tw);
				long rt = mDB.update(
						DATABASE_TABLE,
						values,
						KEY_ID + "=? AND type=\"" + type + "\"", args(tw.mID));
				c.close();
				return rt;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Matches the account column and removes every tweet stored for that account; it returns true
	 * only if at least one row went.
	 */
	public boolean deleteUser(final String user) {
		if (mDB == null)
			return false;
		return mDB.delete(DATABASE_TABLE, KEY_ACCOUNT + "=?",
				args(user)) > 0;
	}

	/**
	 * Unlike deleteUser, this matches the screenname column.
	 */
	public boolean delete(final String user) {
		if (mDB == null)
			return false;
		return mDB.delete(DATABASE_TABLE,
				KEY_SCREENNAME + "=?", args(user)) > 0;
	}

	public boolean delete(final long id) {
		if (mDB == null)
			return false;
		// Removes each row with this tweet id across all types and accounts.
		return mDB.delete(DATABASE_TABLE, KEY_ID + "=" + id, null) > 0;
	}

	public boolean delete(final long id, final int type) {
		if (mDB == null)
			return false;
		return mDB.delete(DATABASE_TABLE,
				KEY_ID + "=" + id + " AND " + KEY_TYPE + "=" + type, null) > 0;
	}

	/**
	 * Removes one timeline type for one account, and returns true if any row was removed.
	 */
	public boolean deleteAll(final String account, final int type) {
		if (mDB == null)
			return false;
		return mDB
				.delete(DATABASE_TABLE,
						KEY_TYPE + "=\"" + type + "\" AND " + KEY_ACCOUNT
								+ "=?", args(account)) > 0;
	}

	/**
	 * Unlike fetchAll, where is not checked for null or empty, so it must be a complete condition.
	 */
	public boolean deleteAll(final String account, final int type,
			final String where) {
		if (mDB == null)
			return false;
		return mDB.delete(DATABASE_TABLE, KEY_TYPE + "=\"" + type + "\" AND "
				+ KEY_ACCOUNT + "=? AND " + where, args(account)) > 0;
	}
	
	public boolean deleteAll(final String account, final String where) {
		if (mDB == null)
			return false;
		return mDB.delete(DATABASE_TABLE, KEY_ACCOUNT + "=? AND " + where, args(account)) > 0;
	}
	
	/**
	 * String.format("%s", where) leaves where unchanged, except that a null becomes the text
	 * "null", which SQLite reads as NULL and so matches no rows. A negative limit means no limit.
	 */
	public Cursor searchAll(final String orderby, final int limit, final String where) {
		Cursor ret = null;
		if (mDB != null) {
			String selection = String.format("%s", where);
			
			ret = mDB.query(DATABASE_TABLE,
					null, selection, 
					null, null,
					null, orderby,
					limit >= 0 ? String.valueOf(limit) : null);
		}
		return ret;
	}
	
	public Cursor searchAll(final String account,final String orderby, final int limit, final String where) {
		Cursor ret = null;
		if (mDB != null) {
			// The account test is ANDed with where, so where must be a complete condition here as
			// well.
			String selection = String.format("%s=? AND %s",KEY_ACCOUNT, where);
			
			ret = mDB.query(DATABASE_TABLE,
					null, selection, 
					args(account), null,
					null, orderby,
					limit >= 0 ? String.valueOf(limit) : null);
		}
		return ret;
	}

	/**
	 * Builds the selection step by step: the account test always, the type test only when type
	 * isn't -1, and where only when non-empty. For example, account "a", type 2 and where "read=0"
	 * give account=? AND type=2 AND read=0. The query is DISTINCT.
	 */
	public Cursor fetchAll(final String account,final int type, 
			final String groupby, final String orderby,
			final int limit, final String where) {
		Cursor ret = null;
		if (mDB != null) {
			StringBuilder selection = new StringBuilder();
			selection.append(String.format("%s=?",KEY_ACCOUNT));
			if (type != -1) {
				selection.append(String.format(" AND %s=%d", KEY_TYPE, type));
			}

			if (!TextUtils.isEmpty(where)) {
				selection.append(String.format(" AND %s", where));
			}
			ret = mDB.query(true, DATABASE_TABLE, null,
					selection.toString(), args(account), groupby, null, orderby,
					limit >= 0 ? String.valueOf(limit) : null);
		}
		return ret;
	}

	/**
	 * Matches the tweet id across every account and type.
	 */
	public Cursor QueryTweet(String id) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, DATABASE_TABLE, null, KEY_ID
					+ "=?", args(id), null, null, null, null);
		}
		return mCursor;
	}
	
	public Cursor QueryTweet(String account,int type,String id) {
		Cursor mCursor = null;
		if (mDB != null) {
			// A negative type drops the type test, so rows of every type for the account match.
			if (type >= 0) {
				mCursor = mDB.query(true, DATABASE_TABLE, null, KEY_ACCOUNT
						+ "=? AND " 
						+ KEY_ID
						+ "=? AND " 
						+ KEY_TYPE
						+ "=\"" + type + "\"", args(account, id), null, null, null, null);
			} else {
				mCursor = mDB.query(true, DATABASE_TABLE, null, KEY_ACCOUNT
						+ "=? AND " 
						+ KEY_ID
						+ "=?", args(account, id), null, null, null, null);
			}
		}
		return mCursor;
	}
	
	/**
	 * Closes the cursor in both branches and reports whether at least one matching row exists; it
	 * returns false when the handle is null.
	 */
	public boolean FindTweet(String account,int type,long id) {
		boolean found = false;
		if (mDB != null) {
			Cursor mCursor = QueryTweet(account,type,String.valueOf(id));
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					mCursor.close();
					found = true;
				} else {
					mCursor.close();
					found = false;
				}
			} else {
				found = false;
			}
		}
		return found;
	}
	
	/**
	 * Sorts the account's rows by id ascending and reads the first, giving the smallest tweet id;
	 * with type -1 it covers all types, and 0 means no rows were found.
	 */
	public long FetchMInID(String account, int type) {
		long retid = 0;
		Cursor cursor = fetchAll(account,type,null," id ASC",-1,null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			retid = cursor
					.getLong(COL_ID);
		}
		cursor.close();
		return retid;
	}
	
	/**
	 * The same scan sorted descending gives the largest tweet id, or 0 when none match.
	 */
	public long FetchMaxID(String account,int type) {
		long retid = 0;
		Cursor cursor = fetchAll(account,type,null," id DESC",-1,null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			retid = cursor
					.getLong(COL_ID);
		}
		cursor.close();
		return retid;
	}
	
	/**
	 * Like FetchMaxID above, but only rows passing the extra where condition are considered.
	 */
	public long FetchMaxID(String account,int type,String where) {
		long retid = 0;
		Cursor cursor = fetchAll(account,type,null," id DESC",-1,where);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			retid = cursor
					.getLong(COL_ID);
		}
		cursor.close();
		return retid;
	}
	
	/**
	 * A null or empty username returns every account row.
	 */
	public Cursor QueryAccounts(String username) {
		Cursor mCursor = null;
		if (mDB != null) {
			if(!TextUtils.isEmpty(username)){
				mCursor = mDB.query(true, "Accounts", null, KEY_USERNAME
						+ "=?", args(username), null, null, null, null);
			}else{
				mCursor = mDB.query(true, "Accounts", null, null
						, null, null, null, null, null);
			}
		}
		return mCursor;
	}
	
	public long deleteAccount(String username) {
		if (mDB == null)
			return -1;
		return mDB.delete("Accounts", KEY_USERNAME + "=?",
				args(username));
	}
	
	/**
	 * Inserts when no account has this username, returning the new _id, and otherwise updates and
	 * returns the row count. The insert needs initialValues to hold username, userid and
	 * apiaddress, which are not null; a null cursor leaves the result at 0.
	 */
	public long updateAccounts(String username,ContentValues initialValues) {
		if (mDB == null)
			return -1;
		long rt = 0;
		Cursor c = QueryAccounts(username);
		if (c != null) {
			if (c.getCount() == 0) {
				rt = mDB.insert("Accounts", null, initialValues);
			} else {
				rt = mDB.update("Accounts", initialValues,
						KEY_USERNAME + "=?", args(username));
			}
			c.close();
		}
		return rt;
	}
	
	/**
	 * Returns at most 6 pages with no ORDER BY, so which six come back isn't fixed when more
	 * exist.
	 */
	public Cursor QueryAllPages(String username) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, "Pages", null, KEY_USERNAME
					+ "=?", args(username), null, null, null, String.valueOf(6));
		}
		return mCursor;
	}
	
	public Cursor QueryPages(String username,long id) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, "Pages", null, KEY_USERNAME
					+ "=? AND " + KEY__ID + "=" + id
					, args(username), null, null, null, null);
		}
		return mCursor;
	}
	
	public long deletePage(String username,long id) {
		if (mDB == null)
			return -1;
		return mDB.delete("Pages", 
				KEY_USERNAME + "=? AND " + KEY__ID + "=" + id, args(username));
	}
	
	/**
	 * With no row matching username and id, the values are inserted as a new row, which gets a
	 * fresh _id rather than id unless initialValues holds one.
	 */
	public long updatePage(String username,long id,ContentValues initialValues) {
		if (mDB == null)
			return -1;
		long rt = 0;
		Cursor c = QueryPages(username,id);
		if (c != null) {
			if (c.getCount() == 0) {
				rt = mDB.insert("Pages", null, initialValues);
			} else {
				rt = mDB.update("Pages", initialValues,
						KEY_USERNAME + "=? AND " + KEY__ID + "=" + id,
						args(username));
			}
			c.close();
		}
		return rt;
	}
	
	public Cursor queryAllFilters(String username) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, "filters", null, KEY_USERNAME
					+ "=?", args(username), null, null, null, null);
		}
		return mCursor;
	}
	
	public Cursor queryFilters(String username,long id) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, "filters", null, KEY_USERNAME
					+ "=? AND " + KEY__ID + "=" + id
					, args(username), null, null, null, null);
		}
		return mCursor;
	}
	
	public Cursor queryFilters(String username,int type) {
		Cursor mCursor = null;
		if (mDB != null) {
			mCursor = mDB.query(true, "filters", null, KEY_USERNAME
					+ "=? AND " + KEY_FILTER_TYPE + "=" + type
					, args(username), null, null, null, null);
		}
		return mCursor;
	}
	
	/**
	 * The row's username comes only from initialValues, which must hold username, filtercontent
	 * and filtertype since all three are not null.
	 */
	public long insertFilter(String username,ContentValues initialValues) {
		if (mDB == null)
			return -1;
		return mDB.insert("filters", null, initialValues);
	}
	
	public long deleteFilter(String username,long id) {
		if (mDB == null)
			return -1;
		return mDB.delete("filters", 
				KEY_USERNAME + "=? AND " + KEY__ID + "=" + id, args(username));
	}
	
	/**
	 * No insert fallback here: it returns the number of rows changed, 0 when username and id match
	 * none.
	 */
	public long updateFilter(String username,long id,ContentValues initialValues) {
		if (mDB == null)
			return -1;
		return mDB.update("filters", initialValues,
						KEY_USERNAME + "=? AND " + KEY__ID + "=" + id,
						args(username));
	}

	/**
	 * Converts each value with String.valueOf for ? placeholders, so args(42L) gives {"42"} and a
	 * null becomes the text "null".
	 */
	private static String[] args(final Object... values) {
		final String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}
	
	/**
	 * Substring-matches screennames, so % and _ typed in query act as LIKE wildcards. It groups by
	 * screenname to return each name once, with at most 10 rows, and only _id at 0 and screenname
	 * at 1 are selected.
	 */
	public Cursor searchSuggestion(String query){
		return mDB.query(true, DATABASE_TABLE, new String[] {KEY__ID, KEY_SCREENNAME},
				KEY_SCREENNAME + " like ?", new String[] {"%" + query + "%"},
				KEY_SCREENNAME, null, null,String.valueOf(10));
	}

}
