/*
 * Binds rows of a cursor of lists to two-line items, each showing a checkbox or a progress bar for
 * a per-row state, and turns checkbox clicks into create or destroy calls on list members.
 * bindView reads the two texts from columns 2 and 1 and the state from column 12. It also tags the
 * checkbox with a ListData built from the same row. A click writes the progress state to the row's
 * read column through the app's database helper and posts the member call with the activity's
 * handler, user and user id. It then requeries the cursor so the rows are bound again.
 */
package tice.twitterwalk.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import tice.twitterwalk.Activities.ListDefaultActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;

public class ListsCursorAdapter extends CursorAdapter {
    private ListDefaultActivity mContext;

    public App _App = null;

    /**
     * A resource id applied with setBackgroundResource, whereas mtextviewcolor holds a resolved
     * color value for setTextColor.
     */
    private int mListbackground;
    private int mtextviewcolor;

    /**
     * The context must be a ListDefaultActivity and its application an App; the click listener
     * uses both.
     */
    public ListsCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = (ListDefaultActivity) context;
        _App = (App) context.getApplicationContext();
        mListbackground = R.color.tweet_type_normal_bgcolor;
        mtextviewcolor = context.getResources().getColor(
                R.color.tweet_item_text_color);
    }

    /**
     * Views are inflated without a parent and keep their child views in a ViewHolder tag, so
     * bindView skips findViewById. The single shared click listener is attached once per new view.
     */
    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(
                R.layout.list_item_line_two, null);
        ViewHolder holder = new ViewHolder();
        holder.text1 = (TextView) v.findViewById(R.id.text1);
        holder.text2 = (TextView) v.findViewById(R.id.text2);
        holder.checkbox = (CheckBox) v.findViewById(R.id.listscheckbox);
        holder.checkbox.setOnClickListener(OnClickListener);
        holder.progress = (ProgressBar) v.findViewById(R.id.listprogressbar);
        holder.itemline = v.findViewById(R.id.itemline);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(final View view, final Context context,
            final Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.itemline.setBackgroundResource(mListbackground);

        String text1 = cursor.getString(2);
        String text2 = cursor.getString(1);

        holder.text1.setText(text1);
        holder.text2.setText(text2);
        holder.text1.setTextColor(mtextviewcolor);
        holder.text2.setTextColor(mtextviewcolor);

        // Both widgets are hidden first because recycled views keep the previous row's state. A
        // value that matches none of the three constants leaves both hidden.
        int following = cursor.getInt(12);
        
        holder.checkbox.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        
        if (following == CONSTANTS.LIST_STATE_PROGRESS){
            holder.progress.setVisibility(View.VISIBLE);
        } else if (following == CONSTANTS.LIST_STATE_UNCHECKED) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(false);
        } else if (following == CONSTANTS.LIST_STATE_CHECKED) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(true);
        }

        // The tag carries this row's data to the click listener, because the cursor will have
        // moved on by the time of a click.
        holder.checkbox.setTag(this.Get(cursor));
    }

    public void requery() {
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.requery();
        }
    }

    /**
     * Copies the cursor's current row into a new ListData without moving the cursor; a null cursor
     * yields null. Column 2 becomes mName and column 1 mFullname, the same columns bindView shows.
     */
    public ListData Get(Cursor cursor) {
        ListData listdata = null;

        if (cursor == null) {
            return listdata;
        }

        listdata = new ListData();
        listdata.mDescription = cursor.getString(3);
        listdata.mFullname = cursor.getString(1);
        listdata.mID = cursor.getString(5);
        listdata.mMode = cursor.getString(15);
        listdata.mMember_count = cursor.getString(4);
        listdata.mName = cursor.getString(2);
        listdata.mSubscriber_count = cursor.getString(6);
        listdata.mUri = cursor.getString(10);
        listdata.mUsername = cursor.getString(7);

        return listdata;
    }

    /**
     * Moves the adapter's shared cursor to the position and returns null when the move fails, e.g.
     * for a position equal to the row count.
     */
    public ListData Get(int position) {
        Cursor cursor = getCursor();
        if (!cursor.moveToPosition(position)) {
            return null;
        }

        return Get(cursor);

    }
    
    public class ViewHolder {
        TextView text1, text2;
        CheckBox checkbox;
        ProgressBar progress;
        View itemline;
    }
    
    /**
     * isChecked already reflects the new state after the click, so a now-unchecked box requests
     * the destroy call and a checked one the create call. Both branches first set the row's read
     * column to the progress state, keyed by the list id.
     */
    public View.OnClickListener OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean checked = ((CheckBox) v).isChecked();
            ListData data = (ListData) v.getTag();
            ContentValues updateValues = new ContentValues();
            if (!checked && data !=null) {
                updateValues.put("read", CONSTANTS.LIST_STATE_PROGRESS);
                _App._DBHelper.updatetweet(Long.valueOf(data.mID), updateValues);
                _App._twitter.Post_list_members_destory(mContext.mHandler, mContext.mUser,
                        data.mID, mContext.mUserID);
            } else {
                updateValues.put("read", CONSTANTS.LIST_STATE_PROGRESS);
                _App._DBHelper.updatetweet(Long.valueOf(data.mID), updateValues);
                _App._twitter.Post_list_members_create(mContext.mHandler, mContext.mUser,
                        data.mID, mContext.mUserID);
            }
            ListsCursorAdapter.this.requery();
        }
    };
    
}
