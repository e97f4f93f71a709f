/*
 * Manages the stored accounts: it lists them from the App database helper, switches the active
 * one, and adds, edits or deletes entries. A new or edited account is verified before it is saved.
 * Basic sign-in calls Get_verify_credentials directly, xAuth first fetches a token through
 * OAuthRequest on a worker thread, and OAuth fetches a request token, gets a PIN from
 * OAuthWebAuthorizer, then trades it for an access token. Every path reports to mHandler, which
 * saves the account on success or restores the App token and address snapshot taken by
 * ShowProgressDlg on failure. Shared state lives in App fields, the App consumer and the default
 * SharedPreferences.
 */
package tice.twitterwalk.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.OAuthRequest;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;

public class AccountsActivity extends SherlockActivity {

	/**
	 * Ties the startActivityForResult call in OAuthReuqestWithWebThread to the branch in
	 * onActivityResult that reads the PIN.
	 */
	private final int ACTIVE_REQUEST_CODE = 1000;
	
	public App _App = null;
	ArrayAdapter<String> _Accounts;
	public ProgressDialog mProgressdialog = null;
	
	private ListView listview;
	private ListAdapter listadapter;
	
	private AlertDialog mEditDialog;
	private LinearLayout mUsernamePassLayout;
	
	/**
	 * Snapshot of the active account's token, secret and API address, taken by ShowProgressDlg
	 * before they are cleared, so the error branch of mHandler can put them back.
	 */
	private String oldToken;
	private String oldTokenSecret;
	private String oldAPI;
	/**
	 * Address of the account being verified; mHandler writes it into the new account row and the
	 * preferences on success.
	 */
	private String mAPIaddress;
	
	/**
	 * Credentials of the account being verified. The OAuth path blanks them, and mHandler then
	 * takes the screen name from the verified user.
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * Set by the request-token thread and reused by OAuthAccessWithWebThread, so the access step
	 * only works after a request token was fetched with this same provider.
	 */
	private String mOAuthBaseUri;
	private OAuthProvider mProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_App = (App) getApplicationContext();
		
		this.setContentView(R.layout.accounts);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Placeholder adapter; LoadAccountsFromDB in onResume replaces it with one holding the
		// stored user names.
		listadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		listview = (ListView)this.findViewById(android.R.id.list);
		listview.setAdapter(listadapter);
		listview.setEmptyView(findViewById(android.R.id.empty));
		listview.setItemsCanFocus(false);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(mListOnItemClickListener);
		registerForContextMenu(listview);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LoadAccountsFromDB();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.accounts_menu, menu);	
		return true;
	}
	
	@SuppressLint("NewApi")
	private void showEditDialog(boolean editMode, String username, String password, String apiaddress, String token) {

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.userpass, null);
		final EditText user = (EditText)textEntryView.findViewById(R.id.username_edit);
		final EditText pass = (EditText)textEntryView.findViewById(R.id.password_edit);
		final EditText api = (EditText)textEntryView.findViewById(R.id.apiaddress_edit);
		final RadioGroup authgroup = (RadioGroup)textEntryView.findViewById(R.id.auth_radiogroup);
		mUsernamePassLayout = (LinearLayout)textEntryView.findViewById(R.id.usernamepass);
		
		user.addTextChangedListener(mTextWatcher);
		pass.addTextChangedListener(mTextWatcher);
		api.addTextChangedListener(mTextWatcher);
		authgroup.setOnCheckedChangeListener(mRadioGroupWatcher);
		
		if (editMode == true) {
			user.setText(username);
			pass.setText(password);
			api.setText(_App.normalizeURL(apiaddress));
			
			// OAuth is the default; a stored non-empty password marks a Basic account, so the
			// radio group is switched to Basic.
			authgroup.check(R.id.auth_oauth);
			if (!TextUtils.isEmpty(password)) {
				authgroup.check(R.id.auth_basic);
			}
			api.setText(_App.normalizeURL(apiaddress));
		} else {
			authgroup.check(R.id.auth_oauth);
			api.setText("api.twitter.com/1");
		}
		
		mEditDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog))
			.setTitle(R.string.account_addaccount)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		
		// Replace the positive button handler so the dialog stays open while the account is verified
		mEditDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Button pbtn = mEditDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				pbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						App app = (App) getApplicationContext();
						// Views are looked up again from textEntryView, so the values read are
						// those on screen when OK is pressed.
						final EditText user = (EditText)textEntryView.findViewById(R.id.username_edit);
						final EditText pass = (EditText)textEntryView.findViewById(R.id.password_edit);
						final EditText api = (EditText)textEntryView.findViewById(R.id.apiaddress_edit);
						final RadioGroup authgroup = (RadioGroup)textEntryView.findViewById(R.id.auth_radiogroup);
										
						String username = user.getText().toString();
						String password = pass.getText().toString();
						String apiaddress = app.normalizeURL(api.getText().toString());
						
						if (authgroup.getCheckedRadioButtonId() == R.id.auth_basic) {
							// Basic and xAuth both need a user name and a password; if either is
							// empty the click does nothing and the dialog stays open.
							if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
								return;
							_App._mMyProfile = null;
							mUsername = username;
							mPassword = password;
							// ShowProgressDlg must run first: it sets the twitter API address that
							// GetApiAddress reads on the next line, and takes the snapshot used to
							// roll back on failure.
							ShowProgressDlg(apiaddress);
							GetOAuthTokenProcess(app._twitter.GetApiAddress(), username, password, false);
						} else if (authgroup.getCheckedRadioButtonId() == R.id.auth_xauth) {
							if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
								return;
							_App._mMyProfile = null;
							mUsername = username;
							mPassword = password;
							ShowProgressDlg(apiaddress);
							GetOAuthTokenProcess(app._twitter.GetApiAddress(), username, password, true);
						} else {
							// Blank user name tells mHandler to use the screen name returned for
							// the verified OAuth user.
							mUsername = "";
							mPassword = "";
							ShowProgressDlg(apiaddress);
							requestTokenWithOAuthWebAuthorizer(app, app._twitter.GetApiAddress());
						}
					}
				});
			}
		});
		mEditDialog.show();
	}
	
	/**
	 * Saves the current token, secret and API address, clears the token on App and the consumer so
	 * the new request is not signed as the previous account, points App and the twitter API at the
	 * new address, and shows a cancelable spinner.
	 */
	protected void ShowProgressDlg(String apiaddress) {
		App app = (App)getApplicationContext();
		oldToken = app._Token;
		oldTokenSecret = app._TokenSecret;
		oldAPI = app._Baseapi;
		app._Token = "";
		app._TokenSecret = "";
		mAPIaddress = apiaddress;
		app._Baseapi = apiaddress;
		
		mProgressdialog = new ProgressDialog(this);
		mProgressdialog.setMessage(getString(R.string.account_verifyaccount_1));
		mProgressdialog.setIndeterminate(false);
		mProgressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressdialog.setCancelable(true);
		mProgressdialog.show();
		app._Consumer.setTokenWithSecret("", "");
		app._twitter.SetApiAddress(apiaddress);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTIVE_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				final String pinCode = data.getStringExtra("pinCode");
				new OAuthAccessWithWebThread(pinCode).start();
			} else {
				if (mProgressdialog.isShowing())
					mProgressdialog.dismiss();
			}
	 		break;
		}
	}	
	
	/**
	 * Shows the user name and password fields only for Basic and xAuth, since OAuth signs in
	 * through the web authorizer.
	 */
	private RadioGroup.OnCheckedChangeListener mRadioGroupWatcher = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getCheckedRadioButtonId() == R.id.auth_basic || group.getCheckedRadioButtonId() == R.id.auth_xauth) {
				mUsernamePassLayout.setVisibility(View.VISIBLE);
			} else {
				mUsernamePassLayout.setVisibility(View.GONE);
			}
		}
		
	};
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
	};

	private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

		// Makes the tapped account active by reading its row columns one query each through
		// GetDataFromUsername.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String user = (String)listadapter.getItem(position);
			String pass = GetDataFromUsername(DBTweetsHelper.COL_PASSWORD, user);
			String userid = GetDataFromUsername(DBTweetsHelper.COL_USERID, user);
			String apiaddress = GetDataFromUsername(DBTweetsHelper.COL_APIADDRESS, user);
			String token = GetDataFromUsername(DBTweetsHelper.COL_TOKEN, user);
			String tokensecret = GetDataFromUsername(DBTweetsHelper.COL_TOKENSECRET, user);
			
			// A Basic account signs in by its password, an OAuth or xAuth account by its token.
			if (!TextUtils.isEmpty(pass) || !TextUtils.isEmpty(token))
				SaveUsernameAndPassword(user, userid, pass, apiaddress, token, tokensecret);
			// Cleared on every tap, even when the account is not switched.
			_App._mMyProfile = null;
		}
		
	};
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.addaccount) {
			showEditDialog(false, null, null, null, null);
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();

		if (itemId == R.id.editaccount) {	
			// The row position maps to a user name, and the rest of the account is reloaded from
			// the database by that name.
			String username = (String)(listadapter.getItem(info.position));
			String password = GetDataFromUsername(DBTweetsHelper.COL_PASSWORD, username);
			String apiaddress = GetDataFromUsername(DBTweetsHelper.COL_APIADDRESS, username);
			String token = GetDataFromUsername(DBTweetsHelper.COL_TOKEN, username);
			showEditDialog(true, username, password, apiaddress, token);
		} else if (itemId == R.id.delaccount) {
			// Position is captured now; the name is read from the adapter only when the user
			// confirms.
			final int position = info.position;
			new AlertDialog.Builder(this)
				.setTitle(R.string.account_delaccount)
				.setMessage(getString(R.string.account_deleteconfirm))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String username = (String)(listadapter.getItem(position));
						App app = (App)getApplicationContext();
						
						app._DBHelper.deleteAccount(username);
						app._DBHelper.deleteUser(username);
						// Reloads first so the adapter holds only the remaining accounts before
						// one is chosen below.
						LoadAccountsFromDB();
						
						// Switch to the first remaining account, or clear the saved one
						String user = "";
						String pass = "";
						String userid = "";
						String apiaddress = "api.twitter.com/1";
						String token = "";
						String tokensecret = "";
						// Number of remaining accounts minus one; for example, with two accounts
						// left it is 1, so item 0 becomes active, and with none left it is -1 and
						// the blank defaults are saved.
						int count = listadapter.getCount() - 1;
						if (count >= 0) {
							user = (String)(listadapter.getItem(0));
							pass = GetDataFromUsername(DBTweetsHelper.COL_PASSWORD, user);
							userid = GetDataFromUsername(DBTweetsHelper.COL_USERID, user);
							apiaddress = GetDataFromUsername(DBTweetsHelper.COL_APIADDRESS, user);
							token = GetDataFromUsername(DBTweetsHelper.COL_TOKEN, user);
							tokensecret = GetDataFromUsername(DBTweetsHelper.COL_TOKENSECRET, user);
							_App._mMyProfile = null;
						}
						SaveUsernameAndPassword(user, userid, pass, apiaddress, token, tokensecret);
						
						// Reloads again so CheckAllItem marks the account just made active, since
						// it matches on _App._Username.
						LoadAccountsFromDB();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
	
					}
				})
				.show();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
  }	
	
	/**
	 * Makes an account active: the normalized address, the credentials and the https flag go to
	 * the default preferences, the same values go to App fields, and the consumer takes the token
	 * pair so later requests are signed as this account.
	 */
	private void SaveUsernameAndPassword(String user, String id, String pass, String apiaddress, String token, String tokensecret) {
		String baseapi = _App.normalizeURL(apiaddress);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", user);
		editor.putString("userid", id);
		editor.putString("password", pass);
		editor.putString("apiaddress", baseapi);
		editor.putString("token", token);
		editor.putString("tokensecret", tokensecret);
		editor.putBoolean("https", _App._Https);
		_App._Username = user;
		_App._Userid = id;
		_App._Password = pass;
		_App._Baseapi = baseapi;
		_App._Token = token;
		_App._TokenSecret = tokensecret;
		_App._Consumer.setTokenWithSecret(token, tokensecret);
		editor.commit();
	}
	
	/**
	 * Returns one column of the first row QueryAccounts gives for the user, or an empty string
	 * when there is no cursor or no row; col is a column index such as DBTweetsHelper.COL_TOKEN.
	 */
	private String GetDataFromUsername(int col, String user) {
		String data = "";
		App app = (App)getApplicationContext();
		
		Cursor c = app._DBHelper.QueryAccounts(user);
		if (c != null) {
			if (c.getCount() != 0) {
				c.moveToFirst();
				data = c.getString(col);
			}
			c.close();
		}		
		return data;
	}
	
	/**
	 * Rebuilds the list from every stored account's user name and sets a new adapter, then marks
	 * the active account.
	 */
	private void LoadAccountsFromDB() {
		App app = (App)getApplicationContext();
		ArrayList<String> accounts = new ArrayList<String>(0);
		int row = 0;
		Cursor c = app._DBHelper.QueryAccounts(null);
		if (c != null) {
			if (c.getCount() != 0) {
				c.moveToFirst();
				// Row count drives the loop; the do form is safe only because the count was
				// checked to be non-zero.
				do {
					String user = c.getString(DBTweetsHelper.COL_USERNAME);
					accounts.add(user);
					c.moveToNext();
				} while(++row < c.getCount());
			}
			c.close();
		}
		
		listadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, accounts);
		listview.setAdapter(listadapter);
		
		CheckAllItem();
	}
	
	/**
	 * Keeps the last index whose name equals the active user name, ignoring case; it stays -1 when
	 * none matches.
	 */
	private void CheckAllItem() {
		int checked = -1;
		
		for (int i = 0; i < listadapter.getCount(); i++) {
			String user = (String)listadapter.getItem(i);
			if (user.equalsIgnoreCase(_App._Username)) {
				checked = i;
			}
		}
		listview.setItemChecked(checked, true);
	}	

	/**
	 * With oauth true (xAuth) the token request runs on OAuthReuqestThread; with false (Basic) the
	 * credentials go straight to Get_verify_credentials.
	 */
	private void GetOAuthTokenProcess(String apiaddress, String username, String password, boolean oauth) {
		if (oauth) {
			new OAuthReuqestThread(apiaddress, username, password, oauth).start();
		} else {
			App app = (App)getApplicationContext();
			app._twitter.Get_verify_credentials(mHandler, username, password);
		}
	}
	
	/**
	 * Packs the text under "value" and sends it to mHandler with code 1, the branch that shows the
	 * error and restores the previous account.
	 */
	private void SendErrorMessage(String errorString) {
		Bundle err = new Bundle();
		err.putString("value", errorString);
		TwitterAPI.SendMessage(mHandler, 1, err);
	}

	
	/**
	 * Clears the token on App and the consumer, then starts the request-token thread; returns true
	 * when the thread was started, and false with an error message when the database helper or
	 * consumer is missing.
	 */
	public boolean requestTokenWithOAuthWebAuthorizer(App app, String BaseUri) {
		boolean success = false;
		
		if (app._DBHelper != null && app._Consumer != null) {
			app._Token = "";
			app._TokenSecret = "";
			app._Consumer.setTokenWithSecret(app._Token, app._TokenSecret);
			new OAuthReuqestWithWebThread(this, BaseUri).start();
			success = true;
		} else {
			SendErrorMessage("Failed to get consumer infomation");
		}
		return success;
	} // requestTokenWithOAuthWebAuthorizer

	
	class OAuthReuqestWithWebThread extends Thread {
		
		private String apiaddress;
		
		public OAuthReuqestWithWebThread(Context context, String apiaddress) {
			this.apiaddress = apiaddress;
		}

		@Override
		public void run() {
			App app = (App)getApplicationContext();
			mOAuthBaseUri = "https://api.twitter.com/oauth";
			// Any address other than the default API gets its own endpoints: an address A gives
			// A/oauth/request_token, A/oauth/access_token and A/oauth/authorize.
			if (!"https://api.twitter.com/1".equals(apiaddress))
				mOAuthBaseUri = apiaddress + "/oauth";
			Log.d("Twigee", mOAuthBaseUri);
			mProvider = new DefaultOAuthProvider(app._Consumer, 
				mOAuthBaseUri + "/request_token", 
				mOAuthBaseUri + "/access_token",
				mOAuthBaseUri + "/authorize");
			
			try {
				String authUrl = mProvider.retrieveRequestToken("oob");
				
				Intent intent = new Intent(app, OAuthWebAuthorizer.class);
				intent.setAction(Intent.ACTION_VIEW);
				// The authorize address is wrapped in the twigee_web scheme for
				// OAuthWebAuthorizer, whose result comes back to onActivityResult.
				intent.setData(Uri.parse("twigee_web://" + authUrl));
				
				startActivityForResult(intent, ACTIVE_REQUEST_CODE);
			} catch (OAuthMessageSignerException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthNotAuthorizedException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthExpectationFailedException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthCommunicationException e) {
				SendErrorMessage(e.getLocalizedMessage());
			}
		}
	}
	
	
	class OAuthAccessWithWebThread extends Thread {
		private String mPinCode;
		
		public OAuthAccessWithWebThread(String pinCode) {
			mPinCode = pinCode;
		}
		
		@Override
		public void run() {
			try {
				App app = (App)getApplicationContext();
				mProvider.retrieveAccessToken(mPinCode);
				
				String token = app._Consumer.getToken();
				String tokensecret = app._Consumer.getTokenSecret();
				// An empty token or secret is raised as an IOException so it takes the same error
				// path as the OAuth failures below.
				if (TextUtils.isEmpty(token)) {
					throw new IOException("Failed to get token 3");
				}
				if (TextUtils.isEmpty(tokensecret)) {
					throw new IOException("Failed to token 4");
				}
				app._Consumer.setTokenWithSecret(token, tokensecret);
				app._Token = token;
				app._TokenSecret = tokensecret;
				// Empty credentials because the request is now signed with the new token pair.
				app._twitter.Get_verify_credentials(mHandler, "", "");
			} catch (OAuthMessageSignerException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthNotAuthorizedException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthExpectationFailedException e) {
				SendErrorMessage(e.getLocalizedMessage());
			} catch (OAuthCommunicationException e) {
				SendErrorMessage(e.getLocalizedMessage());
			}  catch (IOException e) {
				SendErrorMessage(e.getLocalizedMessage());
			}
		}
	}
	
	class OAuthReuqestThread extends Thread {
		private String username;
		private String password;
		private String apiaddress;
		private boolean oauth;
		
		public OAuthReuqestThread(String apiaddress, String username, String password, boolean oauth) {
			this.apiaddress = apiaddress;
			this.username = username;
			this.password = password;
			this.oauth = oauth;
		}

		@Override
		public void run() {
			boolean ret = false;
			App app = (App)getApplicationContext();
			OAuthRequest oauthrequest = new OAuthRequest();
			
			if (oauth) {
				ret = oauthrequest.requestxAuthToken(mHandler, app, apiaddress, username, password);
			} else {
				app._twitter.Get_verify_credentials(mHandler, username, password);
			}
			if (ret) {
				app._twitter.Get_verify_credentials(mHandler, username, password);
			}
		}
	}		

	/**
	 * Created as a field, so it runs on the thread that builds the activity, and the worker
	 * threads' results are handled there. Code 2 carries the verified user as TweetsData under
	 * "value"; code 1 carries an error text.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			App app = (App)getApplicationContext();
			
	 		switch (msg.what) {
	 		case 2:
	 			// Both dialogs close once verification returns, whether or not the reply holds a
	 			// user.
	 			if (mProgressdialog.isShowing())
	 				mProgressdialog.dismiss();
	 			if (mEditDialog.isShowing())
	 				mEditDialog.dismiss();
	 			
				Bundle bundle = msg.getData();
				if (bundle != null && !bundle.isEmpty()) {
					TweetsData tweet = (TweetsData)bundle.getSerializable("value");
					if (tweet != null && tweet.user != null) {
						String userid = tweet.user.mID;
						
						if (mUsername.length() == 0)
							mUsername = tweet.user.mScreenname;

						// Only a Basic account keeps its password: an OAuth or xAuth one signs in by its token.
						if (!TextUtils.isEmpty(app._Token))
							mPassword = "";
						// The account row is written under mUsername with the address and token
						// pair used for verification, then made active and the list reloaded.
						ContentValues initialValues = new ContentValues();
						initialValues.put("username", mUsername);
						initialValues.put("userid", userid);
						initialValues.put("password", mPassword);
						initialValues.put("apiaddress", mAPIaddress);
						initialValues.put("token", app._Token);
						initialValues.put("tokensecret", app._TokenSecret);
						app._DBHelper.updateAccounts(mUsername, initialValues);
						
						SaveUsernameAndPassword(mUsername, userid, mPassword, mAPIaddress, app._Token, app._TokenSecret);
						
						LoadAccountsFromDB();
					} else {
						// A reply without a user is turned into an error message, so the code 1
						// branch restores the previous account.
						SendErrorMessage(getResources().getString(R.string.account_verifyerror));
					}
				} else {
					SendErrorMessage(getResources().getString(R.string.account_verifyerror));
				}
		 		break;
	 			
			case 1:
				// The error label and the message are joined with one space and shown as HTML.
				String ErrorMsg = String.format("%s %s", getString(R.string.error), msg.getData().getString("value"));
				Toast toast = Toast.makeText(AccountsActivity.this, Html.fromHtml(ErrorMsg), Toast.LENGTH_LONG);
				toast.show();
				
				if (mProgressdialog.isShowing()) {
					mProgressdialog.dismiss();
				}
				// Restores the snapshot taken by ShowProgressDlg, so a failed add leaves the
				// previous account active.
				app._Token = oldToken;
				app._TokenSecret = oldTokenSecret;
				app._Baseapi = app.normalizeURL(oldAPI);
				app._Consumer.setTokenWithSecret(oldToken, oldTokenSecret);
				app._twitter.SetApiAddress(oldAPI);
				break;
	 		}
	 	}
	};	
}
