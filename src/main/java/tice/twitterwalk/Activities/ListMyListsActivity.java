/*
 * Shows the lists owned by the user given in the intent and marks each one by whether mUserID
 * belongs to it. The base class stores each page with a pending state. On message 77 this class
 * also starts CheckListAsyncTask, which sends one membership check per list. Replies with code 82
 * overwrite that row's read column with checked or unchecked and then requery the view. Messages
 * 85 and 86 set the same column for the first list in their payload. No item click listener is
 * registered here, so selecting a row does not open a detail screen.
 */
package tice.twitterwalk.Activities;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ListsCursorAdapter;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;
import tice.twitterwalk.Utils.TweetsData;

public class ListMyListsActivity extends ListDefaultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mType = CONSTANTS.TIMELINE_LISTS_USERLISTS;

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

	}

	@Override
	public void myHandleMessage(Message msg) {
		Bundle bundle = msg.getData();
		App app = (App) getApplicationContext();

		switch (msg.what) {
		// The base handler has already started storing this page; the membership checks are sent
		// from a second background task running alongside it.
		case 77: {
			// 받은 리스트마다 멤버 여부를 확인한다.
			CheckListAsyncTask mTask = new CheckListAsyncTask();
			mTask.execute(msg.getData());
		}
			break;
		case 82: {
			// The reply's "data" text is parsed as the list id; when it is empty, the id stays -1.
			String retdata = bundle.getString("data");
			long listID = -1;
			if (TextUtils.isEmpty(retdata) == false) {
				listID = Long.valueOf(retdata);
			}
			// A missing status counts as 404, so the list is marked unchecked; any status other
			// than 404 or 200 writes nothing but still requeries.
			int httpstatus = bundle.getInt("httpstatus", 404);

			ContentValues values = new ContentValues();

			if (httpstatus == 404) {
				values.put("read", CONSTANTS.LIST_STATE_UNCHECKED);
				app._DBHelper.updatetweet(listID, values);
			} else if (httpstatus == 200) {
				values.put("read", CONSTANTS.LIST_STATE_CHECKED);
				app._DBHelper.updatetweet(listID, values);
			}
			ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();
			adapter.requery();
		}
			break;
		case 85:
			try {
				// Only the first list in the payload is updated, an empty payload leaves the rows
				// untouched, and any exception is ignored.
				if (bundle != null && !bundle.isEmpty()) {
					TweetsData twitterList = (TweetsData) bundle
							.getSerializable("value");
					if (twitterList == null || twitterList.lists == null
							|| twitterList.lists.size() == 0) {
						break;
					}

					ContentValues values = new ContentValues();
					ListData list = twitterList.lists.get(0);
					values.put("read", CONSTANTS.LIST_STATE_CHECKED);
					app._DBHelper.updatetweet(Long.valueOf(list.mID), values);

					ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();
					adapter.requery();
				}
			} catch (Exception ex) {

			}
			break;
		// Same steps as 85, except that the list is marked unchecked.
		case 86:
			try {
				if (bundle != null && !bundle.isEmpty()) {
					TweetsData twitterList = (TweetsData) bundle
							.getSerializable("value");
					if (twitterList == null || twitterList.lists == null
							|| twitterList.lists.size() == 0) {
						break;
					}

					ContentValues values = new ContentValues();
					ListData list = twitterList.lists.get(0);
					values.put("read", CONSTANTS.LIST_STATE_UNCHECKED);
					app._DBHelper.updatetweet(Long.valueOf(list.mID), values);

					ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();
					adapter.requery();
				}
			} catch (Exception ex) {

			}
			break;
		default:
			break;
		}
	}

	private class CheckListAsyncTask extends AsyncTask<Bundle, Bundle, Long> {

		public CheckListAsyncTask() {
			super();
		}

		@Override
		protected Long doInBackground(Bundle... params) {
			try {
				ProcessBackEnd(params[0]);

				publishProgress(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Bundle... params) {

		}
	}

	@Override
	public void LoadMore() {
		App app = (App) getApplicationContext();
		app._twitter.Get_list_userlists(mHandler, mUser, mNextCursor);
	}

	@Override
	public int getListFollowState() {
		// Rows start as pending until the membership check for their list answers.
		return CONSTANTS.LIST_STATE_PROGRESS;
	}

	private void CheckListMembers(Bundle bundle) {
		if (bundle == null || bundle.isEmpty()) {
			return;
		}

		App app = (App) getApplicationContext();

		// -------------------------------------------------------------
		// 리턴받은 리스트 데이터를 가져옴
		TweetsData twitterList = (TweetsData) bundle
				.getSerializable("value");

		// -------------------------------------------------------------
		if (twitterList == null || twitterList.lists == null) {
			return;
		}

		int mListCount = (twitterList.lists == null) ? 0
				: twitterList.lists.size();

		// -------------------------------------------------------------
		mNextCursor = twitterList.mNext_cursor;

		for (int i = 0; i < mListCount; i++) {
			ListData tweet = twitterList.Getlist(i);
			if (tweet == null) {
				continue;
			}

			// One request per non-null list, carrying the owner's screen name, the list id and the
			// user being checked; answers come back through mHandler.
			app._twitter.Get_list_check_members_join(mHandler,
					tweet.mUser.mScreenname, tweet.mID, this.mUserID);
		}
	}

	public void ProcessBackEnd(Bundle bundle) {
		CheckListMembers(bundle);
	}
}
