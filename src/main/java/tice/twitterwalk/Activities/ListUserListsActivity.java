/*
 * Shows the lists that one user owns as a paged list. The base list activity's cursor feeds a
 * ListsCursorAdapter, and further pages are fetched with the stored next cursor.
 */
package tice.twitterwalk.Activities;

import android.os.Bundle;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ListsCursorAdapter;
import tice.twitterwalk.Utils.CONSTANTS;

public class ListUserListsActivity extends ListDefaultActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so that the base setup runs with the user-lists timeline type
		// already chosen.
		mType = CONSTANTS.TIMELINE_LISTS_USERLISTS;
		super.onCreate(savedInstanceState);
		setFooterView();
		
		ListsCursorAdapter adapter = new ListsCursorAdapter(this, mCursor);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(OnItemClickListener); 
	}

	@Override
	public void myHandleMessage(Message msg) {
		
	}

	@Override
	public void LoadMore() {
		App app = (App)getApplicationContext();
		app._twitter.Get_list_userlists(mHandler, mUser, mNextCursor);
	}

	@Override
	public int getListFollowState() {
		return CONSTANTS.LIST_STATE_NONE;
	}
	
}
