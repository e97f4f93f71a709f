/*
 * Fills the shared list screen with Get_list_memberships pages for the user given in the intent,
 * and selecting a row opens that list's statuses.
 */
package tice.twitterwalk.Activities;

import android.os.Bundle;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ListsCursorAdapter;
import tice.twitterwalk.Utils.CONSTANTS;

public class ListMembershpisActivity extends ListDefaultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the base class uses this type from the first request on.
		mType = CONSTANTS.TIMELINE_LISTS_MEMBERSHIPS;

		super.onCreate(savedInstanceState);

		// ---------------------------------------------------------------------------------------
		setFooterView();

		// ---------------------------------------------------------------------------------------
		// 리스트를 관리하기 위해서 어뎁터를 가져온다.
		// 어뎁터에 커서를 지정해준다.
		// 이는 뷰에서 표시할 리스트 데이터를 의미한다.
		ListsCursorAdapter adapter = new ListsCursorAdapter(this, mCursor);

		// ---------------------------------------------------------------------------------------
		// 어뎁터를 지정해준다.
		setListAdapter(adapter);
		getListView().setOnItemClickListener(OnItemClickListener);

	}

	@Override
	public void myHandleMessage(Message msg) {

	}

	@Override
	public void LoadMore() {
		App app = (App) getApplicationContext();
		app._twitter.Get_list_memberships(mHandler, mUser, mNextCursor);
	}

	@Override
	public int getListFollowState() {
		// Rows from this screen are stored with no follow state.
		return CONSTANTS.LIST_STATE_NONE;
	}
}
