/*
 * Caches image bytes per screen name in a SQLite database named "images", one row per name stamped
 * with the time it was stored. The constructor opens a writable handle that all later calls share,
 * and every method returns early if that handle is null. InsertImage replaces a name's row or adds
 * a new one, and fetchImage returns a cursor on it. CleanDB trims old rows by time, and ClearCache
 * empties the table. A version change drops and recreates the table, discarding the cache.
 */
package tice.twitterwalk.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DBImagesHelper extends SQLiteOpenHelper {
    public static final String KEY__ID = "_id";
    public static final String KEY_TIME = "time";
    public static final String KEY_SCREENNAME = "screenname";
    public static final String KEY_DATA = "data";
    /**
     * Queries use "images" while the table is created as Images; SQLite table names are
     * case-insensitive, so both refer to the same table.
     */
    private static final String DATABASE_IMAGES = "images";
	private static final int DATABASE_VERSION = 89;
	
	private SQLiteDatabase mDB = null;

	private static final String IMAGE_DATABASE_CREATE =
			"create table Images (" +
			"_id integer primary key autoincrement, " +
			"screenname text not null, " +
			"time NUMERIC not null, " +
			"data text not null" +
			")";

	/**
	 * getWritableDatabase runs onCreate or onUpgrade on first open, so the schema exists before
	 * any method uses mDB.
	 */
	DBImagesHelper(Context context) {
		super(context, DATABASE_IMAGES, null, DATABASE_VERSION);
		mDB = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(IMAGE_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS Images");
		onCreate(db);
		
	}

	// Once the cache holds 1000 images, drops the oldest two thirds
	public void CleanDB()
	{
		if (mDB == null)
			return ;		

		Cursor c = null;
		try {
	        c = mDB.query(true, DATABASE_IMAGES, null, null, null, null, null, KEY_TIME + " DESC", null);
	        if (c != null) {
				int count = c.getCount();
				if (count >= 1000)
				{
					c.moveToFirst();
					// Rows are sorted newest first, and column 2 is time. With 1200 rows the
					// cutoff row is position 400, and every row strictly older than its time is
					// deleted, so about 400 remain.
					c.moveToPosition(count/3);
					mDB.delete(DATABASE_IMAGES, KEY_TIME + " <" + c.getLong(2) , null);
				}
				
	        }
		} catch(Exception e) {
			// Any failure while counting or trimming wipes the whole cache instead, using an
			// always-true where clause.
			mDB.delete(DATABASE_IMAGES, "1" , null);
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	public void ClearCache()
	{
		if (mDB == null)
			return ;		
		try {
			mDB.beginTransaction();
			// The where clause "1" matches every row.
			mDB.delete(DATABASE_IMAGES, "1" , null);
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}
	
	public long InsertImage(String screenname, byte[] data)
	{
		if (mDB == null)
			return -1;		
		
        Date now = new Date();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SCREENNAME, screenname);
		initialValues.put(KEY_TIME, now.getTime());
		initialValues.put(KEY_DATA, data);

        Cursor mCursor = mDB.query(true, DATABASE_IMAGES, null,
				KEY_SCREENNAME + "=?", new String[] { screenname }, null, null, null, null);
        
        // The existing row count for the name decides between insert and update.
        int count = mCursor.getCount();
        mCursor.close();
        
		long ret = 0;
		mDB.beginTransaction();
		try {
	       // ret is the new row id after an insert, or -1 on failure, but the number of updated
	       // rows after an update.
	       if (count == 0)
				ret = mDB.insert(DATABASE_IMAGES, null, initialValues);
	        else
	        	ret =mDB.update(DATABASE_IMAGES, initialValues, KEY_SCREENNAME + "=?", new String[] { screenname });
    		mDB.setTransactionSuccessful();
		} finally {
    		mDB.endTransaction();
    	}	        
		return ret;
	}
	
    public Cursor fetchImage(String screenname)
    {
    	
    	if (mDB == null)
    		return null;
    	
        Cursor mCursor = mDB.query(true, DATABASE_IMAGES, null, 
        			KEY_SCREENNAME + "=?"
                	, new String[] { screenname }, null, null, null, null);
            // When no row matches, moveToFirst returns false and the cursor is empty, so callers
            // need to check the result before reading data.
            if (mCursor != null)
            	mCursor.moveToFirst();

        return mCursor;
    }	
}
