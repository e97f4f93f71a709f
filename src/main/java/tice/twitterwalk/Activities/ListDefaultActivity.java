/*
 * Shows one user's Twitter lists a page at a time: each received page is stored in the app's
 * database, and the stored rows are displayed through a cursor adapter. onCreate reads the user
 * from the intent and, when one is given, calls the subclass's LoadMore, whose request answers on
 * mHandler. A page message starts UpdateListAsyncTask. Its background step writes the page in one
 * transaction, and its UI step swaps in a fresh cursor and updates the footer. mNextCursor carries
 * the paging position between requests, a footer click sends the next one, and onDestroy deletes
 * this screen's rows for the account.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ListsCursorAdapter;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;

public abstract class ListDefaultActivity extends SherlockListActivity {

	/**
	 * Row type used for every database read, write and delete here; subclasses assign their own
	 * value before calling super.onCreate, so it is set before the first request is sent.
	 */
	protected int mType = CONSTANTS.TIMELINE_LISTS_MEMBERSHIPS;
	public String mUser = null;
	public String mUserID = null;
	protected Cursor mCursor = null;
	private View mFootView = null;
	/**
	 * True while a footer-started load is pending; only the footer click sets it and SetEndLoading
	 * clears it, so a second click before the reply sends nothing.
	 */
	private Boolean mLoading = false;
	/**
	 * Paging cursor from the last stored page; it is null before the first page, is passed to
	 * LoadMore, and decides whether the footer is shown.
	 */
	protected String mNextCursor = null;
	/**
	 * Running count of list rows stored so far, passed as the position argument whenever the
	 * cursor is reloaded.
	 */
	private int mListsCount = 0;

	// ------------------------------------------------------------------------------------
	// 메시지
	public Handler mHandler = new Handler() {
		// Created with the no-argument constructor on the activity's thread, so messages are
		// handled on the UI thread, where toasts and views may be touched.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 네트워크 오류
				String ErrorMsg = String.format(
						"%s %s",
						getString(R.string.networkerror),
						msg.getData()
								.getString("value"));
				Toast.makeText(ListDefaultActivity.this,
						Html.fromHtml(ErrorMsg),
						Toast.LENGTH_LONG).show();
				// Clears both the window spinner and the footer state, so the footer can be
				// clicked again after a failed load.
				setMyProgressBarVisibility(false);
				SetEndLoading();
				break;
			// All three page codes share one path, and the database write runs off the UI thread
			// inside the task.
			case 73:
			case 75:
			case 77:
				// 리스트 데이터 수신
				UpdateListAsyncTask mTask = new UpdateListAsyncTask();
				mTask.execute(msg.getData());
				break;
			default:
				break;
			}
			// Called for every message after the base handling; because the task above runs
			// asynchronously, a subclass sees a page message before its rows are written.
			myHandleMessage(msg);
		}
	};

	/**
	 * Splits a page into a background database write and a UI-thread cursor refresh, which is
	 * delivered through publishProgress rather than onPostExecute.
	 */
	private class UpdateListAsyncTask extends
			AsyncTask<Bundle, Bundle, Long> {

		public UpdateListAsyncTask() {
			super();
		}

		@Override
		protected Long doInBackground(Bundle... params) {
			try {
				UpdateListViewProcessBackEnd(params[0]);
				// Hands the same bundle to onProgressUpdate, which runs on the UI thread.
				publishProgress(params[0]);
			} catch (Exception ex) {
				// The page was rolled back; the front end still clears the progress bar and footer.
				publishProgress(params[0]);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bundle... params) {
			UpdateListViewProcessFrontEnd(params[0]);
		}
	}

	// ------------------------------------------------------------------------------------
	// 리스트 메시지 선택
	public AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer is added as non-selectable and no header is added, so position indexes
			// the adapter's rows directly.
			ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();
			ListData list = adapter.Get(position);

			// 상세 정보 화면 표시
			Intent mIntent = new Intent(ListDefaultActivity.this,
					ListStatusesActivity.class);
			mIntent.putExtra("list", list);
			// Request code APP_CHAINCLOSE; the result is checked in onActivityResult.
			startActivityForResult(mIntent, CONSTANTS.APP_CHAINCLOSE);
		}
	};

	// ------------------------------------------------------------------------------------
	// UI 및 초기
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is created, hence before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// Either extra may be absent; a missing user skips the initial load below and also keeps
		// the footer from loading.
		this.mUser = getIntent().getStringExtra("user");
		this.mUserID = getIntent().getStringExtra("userid");

		setProgressBarIndeterminate(true);
		// The title joins app name, user and "lists" with " | "; a null user appears as "null".
		SetWindowTitle("lists", this.mUser);

		// -------------------------------------------------------------
		getListView().setSelector(R.drawable.abs__list_selector_holo_light);
		getListView().setFadingEdgeLength(2);
		getListView().setClickable(true);
		getListView().setFocusable(true);
		getListView().setFadingEdgeLength(0);
		getListView().setDrawSelectorOnTop(true);
		getListView().setAlwaysDrawnWithCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);
		getListView().setFocusableInTouchMode(true);

		// -------------------------------------------------------------
		// 초기화 데이터
		if (TextUtils.isEmpty(this.mUser) == false) {
			setMyProgressBarVisibility(true);
			// Sends the first request with mNextCursor still null, before the subclass has created
			// its footer and adapter.
			LoadMore();
		}
		// -------------------------------------------------------------
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		App app = (App) getApplicationContext();
		// Application-wide flag: it is false while this screen is paused and true again in
		// onResume.
		app._InApp = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		App app = (App) getApplicationContext();
		app._InApp = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App app = (App) getApplicationContext();
		// Deletes every stored row of this mType for the account, not only the rows for mUser, so
		// a later screen of this type starts with none of these cached rows.
		app._DBHelper.deleteAll(app._Username, mType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code APP_CHAINCLOSE_FINISH from the started detail screen re-reads the current
		// cursor.
		if (resultCode == CONSTANTS.APP_CHAINCLOSE_FINISH) {
			ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();
			adapter.requery();
		}
	}

	// ------------------------------------------------------------------------------------
	// 액션바
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's home button behaves as a back press.
			ListDefaultActivity.this.onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	// ------------------------------------------------------------------------------------
	// window
	private void setMyProgressBarVisibility(boolean visibilty) {
		this.setProgressBarIndeterminateVisibility(visibilty);
	}

	private void SetWindowTitle(String title, String user) {
		String app_name = getString(R.string.app_name);
		String titlestr = String.format("%s | %s | %s", app_name, user, title);
		setTitle(titlestr);
	}

	// ------------------------------------------------------------------------------------
	// DB
	private Cursor LoadFromDB(String user, int position) {
		// 화면에 표시할 데이터를 DB에서 읽어온다.
		App app = (App) getApplicationContext();

		// sqlEscapeString wraps the value in single quotes and doubles any inside (a'b becomes
		// 'a''b'), and String.valueOf turns a null user into "null"; the filter matches the mQuery
		// value written in UpdateListViewProcessBackEnd.
		String clause = "query="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(user));
		return app._DBHelper.fetchAll(app._Username, mType, null,
				null, position, clause);
	}

	// ------------------------------------------------------------------------------------
	// 로딩 메시지
	public void setFooterView() {
		// ----------------------------------------------
		// 리스트 하단에 표시될 로딩 메시지 초기화
		mFootView = LayoutInflater.from(this).inflate(R.layout.loading_item,
				null);
		// The text view, not the footer row, takes the click, because the row itself is added as
		// non-selectable.
		TextView ll = (TextView) mFootView.findViewById(R.id.loadingtext);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads only when no footer load is pending and a user is known.
				if (mLoading == false
						&& TextUtils.isEmpty(mUser) == false) {
					mLoading = true;
					SetBeginLoading();
					LoadMore();
					setMyProgressBarVisibility(true);
				}
			}
		});
		// The footer starts with the load-more prompt and hidden until a page reports more data.
		SetEndLoading();
		// Added before the subclass sets its adapter, which older Android versions require for
		// footer views.
		getListView().addFooterView(mFootView, null, false);
		SetFooterViewVisibility(View.GONE);
	}

	public void SetEndLoading() {
		// Each footer helper does nothing until setFooterView has run, so earlier calls from
		// onCreate or the handler are ignored.
		if (this.mFootView != null) {
			mLoading = false;
			TextView ll = (TextView) mFootView.findViewById(R.id.loadingtext);
			ll.setText(R.string.clickhereloadmore);
		}
	}

	public void SetBeginLoading() {
		if (this.mFootView != null) {
			TextView ll = (TextView) mFootView.findViewById(R.id.loadingtext);
			ll.setText(R.string.loadingmore);
		}
	}

	public void SetFooterViewVisibility(int visibility) {
		if (this.mFootView != null) {
			this.mFootView.setVisibility(visibility);
		}
	}

	// ------------------------------------------------------------------------------------
	// 리스트 표시
	public void UpdateListViewProcessFrontEnd(Bundle bundle) {
		// -------------------------------------------------------------
		// 화면 업데이트 전에 값을 초기화 한다.
		ListsCursorAdapter adapter = (ListsCursorAdapter) getListAdapter();

		// -------------------------------------------------------------
		// 기존 커서 해제
		if (mCursor != null) {
			// Taken out of activity management first, so the activity does not try to requery it
			// on restart after changeCursor below has closed it.
			stopManagingCursor(mCursor);
			mCursor.deactivate();
		}

		// -------------------------------------------------------------
		mCursor = LoadFromDB(this.mUser, mListsCount);

		// -------------------------------------------------------------
		// 커서 관리 위임
		startManagingCursor(mCursor);

		// -------------------------------------------------------------
		// 어댑터에 커서 변경 알림
		adapter.changeCursor(mCursor);

		// -------------------------------------------------------------
		// 어댑터에 데이터 갱신 요청
		// 이를 통해 뷰에 표시된다.
		adapter.notifyDataSetChanged();

		// -------------------------------------------------------------
		// 하단 표시 정리
		// -------------------------------------------------------------
		setMyProgressBarVisibility(false);
		// The footer is reset and hidden first, then shown again only if another page exists.
		SetEndLoading();
		SetFooterViewVisibility(View.GONE);

		// -------------------------------------------------------------
		// 데이터가 더있음
		if (mNextCursor != null && mNextCursor.equals("0") == false
				&& TextUtils.isEmpty(mNextCursor) == false) {
			// Shown only for a non-empty cursor other than "0"; for example, a page whose next
			// cursor is "0" leaves the footer hidden for good.
			SetFooterViewVisibility(View.VISIBLE);
		}
	}

	public void UpdateListViewProcessBackEnd(Bundle bundle) {
		// An empty or missing bundle writes nothing, but the task still refreshes the screen
		// afterwards.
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
		TwitterItem insertitem = new TwitterItem();

		// -------------------------------------------------------------
		try {
			// -------------------------------------------------------------
			// 가져온 트위터 리스트 데이터를 DB에 넣는다.
			app._DBHelper.beginTransaction();

			// -------------------------------------------------------------
			// 리스트 데이터를 Append
			for (int i = 0; i < mListCount; i++) {
				// Null entries are skipped and are not counted in mListsCount.
				ListData tweet = twitterList.Getlist(i);
				if (tweet == null) {
					continue;
				}

				mListsCount++;
				insertitem.mType = mType;
				// Long.valueOf throws on a non-numeric id; the transaction then ends without
				// success, the page is rolled back, and mNextCursor keeps its old value.
				insertitem.mID = Long.valueOf(tweet.mID);
				insertitem.mTitle = tweet.mName;
				insertitem.mAccount = app._Username;
				insertitem.mScreenname = tweet.mFullname;
				insertitem.mText = tweet.mDescription;
				// Tweet columns are reused for list data: source holds the subscriber count, geo
				// point the mode, time the member count, and reply id the owner's screen name.
				insertitem.mSource = tweet.mSubscriber_count;
				insertitem.mGeoPoint = tweet.mMode;
				insertitem.mTime = Long.valueOf(tweet.mMember_count);
				insertitem.mImageurl = tweet.mUser.mProfile_image_url;
				insertitem.mReplyID = tweet.mUser.mScreenname;
				// Tags each row with the viewed user so that LoadFromDB's query filter finds it.
				insertitem.mQuery = this.mUser;
				insertitem.mRead = getListFollowState();

				app._DBHelper.updatetweet(mType, insertitem);
			}

			// -------------------------------------------------------------
			app._DBHelper.setTransactionSuccessful();
			// Saved once the page is stored, so the next LoadMore asks for the following page; a
			// failed page is asked for again.
			mNextCursor = twitterList.mNext_cursor;
		} finally {
			// Runs in every case; unless setTransactionSuccessful was reached, the page's writes
			// are rolled back.
			app._DBHelper.endTransaction();
		}
	}

	// ------------------------------------------------------------------------------------
	public abstract void myHandleMessage(Message msg);

	/**
	 * Subclasses send the request for the next page here, passing mHandler, mUser and mNextCursor.
	 */
	public abstract void LoadMore();

	// DB에 저장할 리스트의 팔로우 상태
	public abstract int getListFollowState();
}
