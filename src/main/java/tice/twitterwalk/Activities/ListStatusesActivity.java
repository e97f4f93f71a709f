/*
 * Shows the statuses of the one list passed in the "list" extra, as a single page built by the
 * inherited list manager with a userinfo header. onCreate creates the ListStatusesTweet, shows the
 * spinner, starts the timeline fetch, fills the header with the list's details, and asks whether
 * the account subscribes. InitFollowbutton, given whether the account follows the list, sets up
 * the follow or unfollow button. It then shows the edit and delete buttons when the account owns
 * the list. Each button sends its request through the current page's ListStatusesTweet with the
 * spinner shown, and Refresh refetches the timeline unless a load is already running.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.ListStatusesTweet;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;

public class ListStatusesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		App app = (App) getApplicationContext();
		// The first argument is the page count; the list's type is TIMELINE_LIST_STATUSES, so the
		// 30-minute reset in onResume, which is only for TIMELINE_HOME, does not apply.
		ListStatusesTweet mTweet = new ListStatusesTweet(//
				1, // 전체 수
				0, // 번호
				this, // 콘텍스트
				app._Username, // 계정
				app._Password, // 계정비번
				app._Tweetscount // 읽을 트윗 개수
				);

		// InitEditListbutton and InitDeleteListbutton later read the owner, name, description and
		// mode through this field.
		mTweet.mList = (ListData) getIntent().getSerializableExtra("list");
		AddListView(mTweet, R.layout.userinfo, true, false);
		_ListMgr.SetCurrentFooterViewVisibility(View.GONE);

		setMyProgressBarVisibility(true);
		mTweet.GetTimeLine();

		mTweet.UpdateListInforView();

		mTweet.Check_subscribers();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// ------------------------------------------------------------
		AbstractTweet mTweet = _ListMgr.GetCurrentListViewTweet();
		if (mTweet.mType == CONSTANTS.TIMELINE_HOME) {
			// 30분이 지나가면 tweetscount를 리셋한다.
			Date mDate = new Date();
			// Elapsed time is in milliseconds: 30 * 60 * 1000 = 1,800,000 ms.
			if (mDate.getTime() - mTweet.mPreviousTime >= (30 * 60 * 1000)) {
				mTweet.mTweetsCount = 0;
			}
		}

	}

	@Override
	public void setWindowFeature() {
		super.setWindowFeature();
		// Adds the indeterminate progress feature that setMyProgressBarVisibility shows and hides.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void initActionBar() {
		super.initActionBar();
		// Home-as-up is answered in onOptionsItemSelected as a back press.
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			ListStatusesActivity.this.onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	// ------------------------------------------------------------------------------------
	// 나의 리스트인경우에는 delete button을 표시한다
	public void InitDeleteListbutton(ListStatusesTweet list) {
		App app = (App) getApplicationContext();
		// Case-insensitive match of the account name against the list's owner; for any other owner
		// the button keeps whatever state the layout gives it.
		if (app._Username.equalsIgnoreCase(list.mList.mUsername) == true) {
			Button btn = (Button) _ListMgr.GetCurrentListView().findViewById(R.id.userinfo_list_delete);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					new AlertDialog.Builder(ListStatusesActivity.this)
							.setTitle(R.string.list_delete)
							.setMessage(getString(R.string.list_deleteconfirm))
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									})
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Reads the current page's list again instead of using
											// the method argument.
											ListStatusesTweet mList = (ListStatusesTweet) _ListMgr
													.GetCurrentListViewTweet();
											setMyProgressBarVisibility(true);
											mList.Post_list_destory();
										}
									}).show();
				}
			});
		}
	}

	// ------------------------------------------------------------------------------------
	// 나의 리스트인경우에는 edit button을 표시한다
	public void InitEditListbutton(ListStatusesTweet list) {
		App app = (App) getApplicationContext();
		if (app._Username.equalsIgnoreCase(list.mList.mUsername) == true) {
			Button btn = (Button) _ListMgr.GetCurrentListView().findViewById(R.id.userinfo_list_edit);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ListStatusesTweet _myTweet = (ListStatusesTweet) _ListMgr
							.GetCurrentListViewTweet();

					LayoutInflater factorye = LayoutInflater
							.from(ListStatusesActivity.this);
					final View listEntryView = factorye.inflate(
							R.layout.listedit, null);

					final EditText name = (EditText) listEntryView
							.findViewById(R.id.list_namee_dit);
					final EditText dec = (EditText) listEntryView
							.findViewById(R.id.list_desc_edit);
					final RadioGroup group = (RadioGroup) listEntryView
							.findViewById(R.id.list_RadioGroup);

					name.setText(_myTweet.mList.mName);
					dec.setText(_myTweet.mList.mDescription);
					// Any mode other than exactly "public", null included, preselects the private
					// option.
					if ("public".equals(_myTweet.mList.mMode)) {
						group.check(R.id.list_mode_public);
					} else {
						group.check(R.id.list_mode_private);
					}

					new AlertDialog.Builder(ListStatusesActivity.this)
							.setTitle(R.string.base_editlist)
							.setView(listEntryView)
							// 뷰설정
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											ListStatusesTweet mList = (ListStatusesTweet) _ListMgr
													.GetCurrentListViewTweet();
											setMyProgressBarVisibility(true);
											// Mode defaults to "public" and becomes "private" only
											// when that radio button is checked; name and
											// description are sent as typed, even when empty.
											String mode = "public";
											String List_name = name.getText()
													.toString();
											String List_dec = dec.getText()
													.toString();
											if (group.getCheckedRadioButtonId() == R.id.list_mode_private) {
												mode = "private";
											}
											mList.Post_list_update(List_name,
													mode, List_dec);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).show();
				}

			});

		}
	}

	// ------------------------------------------------------------------------------------
	// Follow버튼
	public void InitFollowbutton(boolean follow) {
		// The header is looked up in the page, which is attached to the window only after the
		// first layout; the subscriber check may answer before that.
		Button btn = (Button) _ListMgr.GetCurrentListView().findViewById(R.id.userinfo_btnfollow);
		// A null button skips the follow setup, but the edit and delete buttons below are still
		// initialised.
		if (btn != null) {
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
			// When follow is true, the button offers to unfollow, and only behind a confirmation
			// dialog.
			if (follow == true) {
				btn.setText(R.string.list_unfollow);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						new AlertDialog.Builder(ListStatusesActivity.this)
								.setTitle(R.string.follow_unfollow)
								.setMessage(
										getString(R.string.list_unfollowconfirm))
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										})
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												ListStatusesTweet mList = (ListStatusesTweet) _ListMgr
														.GetCurrentListViewTweet();
												setMyProgressBarVisibility(true);
												mList.Post_list_subscribers_destory();
												// This lookup searches the activity's content view
												// rather than the current list view used above.
												Button btn = (Button) findViewById(R.id.userinfo_btnfollow);
												btn.setEnabled(false);
											}
										}).show();
					}
				});
			} else {
				btn.setText(R.string.list_follow);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ListStatusesTweet mList = (ListStatusesTweet) _ListMgr
								.GetCurrentListViewTweet();
						setMyProgressBarVisibility(true);
						// Following needs no confirmation.
						mList.Post_list_subscribers_create();
						// The button stays disabled after the request; only a later
						// InitFollowbutton call enables it again.
						v.setEnabled(false);
					}
				});
			}
		}

		ListStatusesTweet mList = (ListStatusesTweet) _ListMgr
				.GetCurrentListViewTweet();
		InitEditListbutton(mList);
		InitDeleteListbutton(mList);
	}

	// ------------------------------------------------------------------------------------
	// 새로고침
	@Override
	public void Refresh() {
		// The loading status is set before the fetch, so another Refresh does nothing until the
		// status is cleared.
		if (_ListMgr.GetCurrentListViewLoadingStatus() == false) {
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			AbstractTweet mTweet = _ListMgr.GetCurrentListViewTweet();
			mTweet.GetTimeLine();
		}
	}
}
