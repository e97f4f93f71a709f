/*
 * Typed text after '@' is passed to searchSuggestion on the filter's background thread. The cursor
 * it returns supplies the screen-name column twice: once as the text of each dropdown row, and
 * once as the string inserted on a pick.
 */
package tice.twitterwalk.List;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import tice.twitterwalk.DB.DBTweetsHelper;

/**
 * Suggests screen names stored in the tweets database (DBTweetsHelper.searchSuggestion) for the
 * '@' completion of MyEditText.
 */
public class ContactListAdapter extends CursorAdapter {

	private final DBTweetsHelper mDB;

	public ContactListAdapter(Context context, DBTweetsHelper db) {
		// The adapter starts with no cursor and no auto-requery, so rows appear only after
		// filtering supplies a cursor.
		super(context, null, false);
		mDB = db;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view).setText(convertToString(cursor));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(DBTweetsHelper.KEY_SCREENNAME));
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// With no database or a null constraint, the cursor is null and the dropdown stays empty.
		if (mDB == null || constraint == null)
			return null;
		return mDB.searchSuggestion(constraint.toString());
	}
}
