/*
 * Screen for writing a tweet, reply or direct message, with optional photo upload and link
 * shortening through an external app. onCreate reads the compose type and seed text from the
 * intent extras. Sending and image upload call into mApp._twitter with mHandler, and their replies
 * come back through processMessage. processMessage closes the progress dialog and then shows an
 * error, inserts the uploaded picture link, or returns RESULT_OK and finishes. Gallery and camera
 * images come back through onActivityResult, decodeJPGFile shrinks them into the preview, and
 * mUploadFile keeps the uri that the upload button sends.
 */
package tice.twitterwalk.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ContactListAdapter;
import tice.twitterwalk.R;
import tice.twitterwalk.UI.MyEditText;
import tice.twitterwalk.Utils.AtTokenizer;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.Utils;

public class ComposeTweetActivity extends SherlockActivity {
	/**
	 * Id used by showDialog and dismissDialog; onCreateDialog builds a non-cancelable progress
	 * dialog for it, so each path that shows it must reach a dismissDialog or the screen stays
	 * blocked.
	 */
	private static final int PROGRESS_DIALOG = 10;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; each
	 * must be distinct.
	 */
	private static final int REQUEST_CODE_GALLERY = 1;
	private static final int REQUEST_CODE_CAMERA = 2;
	private static final int REQUEST_CODE_URLY_SHORTENURL = 3;
	private static final int REQUEST_CODE_URLY_FILE = 4;
	
	private App mApp = null;
	/**
	 * Set from the gallery result, or set before the camera starts so the capture result can be
	 * found; the upload button reads it.
	 */
	private Uri mUploadFile = null;
	/**
	 * Downsampled preview image; it is recycled before being replaced, when the preview is
	 * removed, and after a post or direct message completes.
	 */
	private Bitmap mBitmap = null;
	private String mPictureURL = ""; // 上传的图片地址

	private ImageButton mComposeSend = null;
	private MyEditText mComposeContent = null;
	private TextView mComposeTextLengthHint = null;
	private ImageButton mComposeLocation = null;
	private ImageButton mComposeGallery = null;
	private ImageButton mComposeCamera = null;
	private ImageButton mComposeUrlyShortenurl = null;
	private ImageButton mComposeUrlyFile = null;
	private View mComposePreviewPanel = null;
	private ImageView mComposePreviewImage = null;
	private EditText mComposePreviewReceive = null;
	private Button mComposePreviewRemove = null;
	private Button mComposePreviewUpload = null;
	private Button mComposePreviewPostUrl = null;

	private long mReplyId = 0; // 被回复的消息ID
	/**
	 * Chooses which post call sendTweet makes and where onCreate puts the seed text.
	 */
	private int mComposeType = CONSTANTS.INPUT_NEWPOST; // 发送类型，2:回复 6:私信

	/**
	 * Built on the UI thread, so messages posted to it by the network calls run processMessage on
	 * that thread, where views can be touched.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			processMessage(msg);
		}
	}; // Handler mHandler

    /**
     * Dispatches on msg.what; error cases read their text from the "value" string in the message
     * data.
     */
    public void processMessage(Message msg){
        switch (msg.what) {
            case 1:
				// Views were disabled by sendTweet; enabling them again lets the user edit and
				// resend.
				setAllViewsEnabled(true);

				String errorMsg = msg.getData().getString("value");
				try {
					new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.error)
					.setMessage(errorMsg)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The progress dialog stays up behind the error until the user presses
							// OK.
							dismissDialog(PROGRESS_DIALOG);
						}
					}).show();
				} catch (Exception e) {
				}
                break;
            case 34:
				// Post finished: free the preview bitmap before leaving.
				if (null != mBitmap) mBitmap.recycle();
				mBitmap = null;

				// Geotagging is switched off after each post, and InitLocation applies the new
				// setting.
				mApp._Geotagging = false;
				mApp.InitLocation();

				dismissDialog(PROGRESS_DIALOG);

				// Send App Result
				Message message = new Message();
				// The caller gets a Message under COMPOSE_RESPOND_RESULT; Message is Parcelable,
				// so it can go into the Bundle, and what=34 tells the caller which kind of send
				// finished.
				message.what = 34;
				Intent respondIntent = new Intent();
				Bundle respondBundle = new Bundle();
				respondBundle.putParcelable("COMPOSE_RESPOND_RESULT", message);
				respondIntent.putExtras(respondBundle);
				setResult(Activity.RESULT_OK, respondIntent);

				finish();
                break;
            case 35:
				// Direct message finished; same result path as a post, but the geotagging setting
				// is left alone.
				if (null != mBitmap) mBitmap.recycle();
				mBitmap = null;

				dismissDialog(PROGRESS_DIALOG);

				// Send App Result
				Message dmMessage = new Message();
				dmMessage.what = 35;
				Intent dmRespondIntent = new Intent();
				Bundle dmRespondBundle = new Bundle();
				dmRespondBundle.putParcelable("COMPOSE_RESPOND_RESULT", dmMessage);
				dmRespondIntent.putExtras(dmRespondBundle);
				setResult(Activity.RESULT_OK, dmRespondIntent);

				finish();
                break;
            case 68: {
				dismissDialog(PROGRESS_DIALOG);
				// Text is read before the dismiss has any effect on focus, so the link can be put
				// in front of it below.
				String existingText = mComposeContent.getEditableText().toString();

				String response = msg.getData().getString("value");
				// Only the first match of App.pLink in the upload response is used; with no match,
				// mPictureURL keeps whatever value it had before.
				Matcher matcher = App.pLink.matcher(response);
				if (matcher.find()) {
					mPictureURL = matcher.group();
				}
				if (mPictureURL != null && mPictureURL.length() != 0) {

					mComposeContent.setText(mPictureURL + " " + existingText);
				}

			} 
                break;
            case 67: 
				// Upload error: views are not re-enabled here because an upload never disables
				// them.
				dismissDialog(PROGRESS_DIALOG);

				String errorMsgPicture = msg.getData().getString("value");
				try {
					new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(errorMsgPicture)
					.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {}
					}).show();
				} catch (Exception e) {
				}
				break;
            default:
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_content);

		mApp = (App) getApplicationContext();
		mReplyId = 0;

		// Must follow the mApp assignment, because initInterface reads mApp._Geotagging and
		// mApp._DBHelper.
		initInterface();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			// Without the extra, the screen acts as a new post.
			mComposeType = bundle.getInt("COMPOSE_TYPE", CONSTANTS.INPUT_NEWPOST);
			String content = bundle.getString("COMPOSE_CONTENT");

			switch (mComposeType) {
				case CONSTANTS.INPUT_NEWPOST:
					mComposeContent.setText(content);
					break;
				case CONSTANTS.INPUT_REPLY:
					// A missing reply id gives 0, the same value sendTweet passes for a non-reply.
					mReplyId = bundle.getLong("COMPOSE_REPLY_ID", 0);
					mComposeContent.setText(content);
					break;
				case CONSTANTS.INPUT_QUOTE:
					mComposeContent.setText(content);
					break;
				case CONSTANTS.INPUT_DIRECT_WITH_D:
					mComposeContent.setText(content);

					break;
				case CONSTANTS.INPUT_DIRECT_WITHOUT_D:
					// Here the extra is the recipient, not the body; sendTweet reads the recipient
					// back from this field.
					mComposePreviewReceive.setText(content);
					break;
				default:
			}
            // A quote puts the cursor at 0 so the user types before the quoted text; other types
            // put it at the end, e.g. length 12 for a 12-character seed.
            mComposeContent.setSelection(mComposeType == CONSTANTS.INPUT_QUOTE ? 0 : mComposeContent.getText().length());
		} // if.. bundle != null
	}

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled results are ignored; after a canceled capture, mUploadFile still points at the
		// empty file created for it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_GALLERY:
					mUploadFile = data.getData();
					if (mUploadFile != null) decodeJPGFile(mUploadFile);

					break;
				case REQUEST_CODE_CAMERA:
					// The result intent is not read; the photo is in the file whose uri was stored
					// before the capture started.
					decodeJPGFile(mUploadFile);

					break;
				case REQUEST_CODE_URLY_SHORTENURL:
					Bundle urlyShortenUrlBundle = data.getExtras();
					if (urlyShortenUrlBundle != null) {
						boolean urlySHortenUrlSuccess = urlyShortenUrlBundle.getBoolean("success");
						if (urlySHortenUrlSuccess) {
							String returnStr = urlyShortenUrlBundle.getString("android.intent.extra.TEXT");
							if (!TextUtils.isEmpty(returnStr)) {
								// The whole composed text was sent out, so the returned text
								// replaces it rather than being inserted.
								mComposeContent.setText(returnStr + " ");
							}
						} else {
							String error = urlyShortenUrlBundle.getString("error");
							if (!TextUtils.isEmpty(error)) {
								Utils.showErrorMessage(this, error);
							}
						}
					}

					break;
				case REQUEST_CODE_URLY_FILE:
					Bundle urlyFileBundle = data.getExtras();
					if (urlyFileBundle != null) {
						boolean urlyFileSuccess = urlyFileBundle.getBoolean("success");
						if (urlyFileSuccess) {
							String urlyFileUrl = urlyFileBundle.getString("fileURL");
							String existingText = mComposeContent.getEditableText().toString();
							if (!TextUtils.isEmpty(urlyFileUrl)) {
								// The URL goes in at the cursor with spaces around it; when
								// getSelectionEnd is -1 it is put in front of the text instead.
								int position = mComposeContent.getSelectionEnd();
								if (position != -1) {
									mComposeContent.getText().insert(position, " " + urlyFileUrl + " ");
								} else {
									mComposeContent.setText(urlyFileUrl + " " + existingText);
								}
							}
						} else {
							String urlyFileStatus = urlyFileBundle.getString("status");
							if (!TextUtils.isEmpty(urlyFileStatus)) {
								Utils.showErrorMessage(this, urlyFileStatus);
							}
						}
					}
					break;
				default:
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		// Only PROGRESS_DIALOG is built; any other id returns null.
		switch (id) {
			case PROGRESS_DIALOG:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.your_msg_is_being_send));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
		}
		return dialog;
	}

	private void sendTweet()
	{
		String content = mComposeContent.getText().toString();
		// TextUtils.isEmpty covers both null and empty, so a blank box sends nothing and shows no
		// dialog.
		if (!TextUtils.isEmpty(content) && content.length() != 0) {
			// Hide keyboard
       		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			// Hide the soft keyboard so the progress dialog is not covered.
			keyboard.hideSoftInputFromWindow(mComposeContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 

			// If there is no client, nothing is sent and no dialog appears.
			if (mApp._twitter != null) {
  				showDialog(PROGRESS_DIALOG);

				switch (mComposeType) {
					// New posts, quotes and direct messages typed with the D prefix all go out as
					// statuses with reply id 0; only a reply passes mReplyId.
					case CONSTANTS.INPUT_NEWPOST:
					case CONSTANTS.INPUT_QUOTE:
					case CONSTANTS.INPUT_DIRECT_WITH_D:
						mApp._twitter.Post_statuses_post(mHandler, 0, content);

						break;
					case CONSTANTS.INPUT_REPLY:
						mApp._twitter.Post_statuses_post(mHandler, mReplyId, content);

						break;
					case CONSTANTS.INPUT_DIRECT_WITHOUT_D:{
						String user = mComposePreviewReceive.getText().toString();
						// The recipient comes from the preview field filled in onCreate.
						if(user.length() != 0) mApp._twitter.Post_direct_messages_new(mHandler, user, content);
						else {
							// Nothing is sent without a recipient, so nothing would close the dialog.
							dismissDialog(PROGRESS_DIALOG);
							return;
						}
						} break;
					default:
				}
				// Views stay disabled until processMessage case 1 enables them again, or cases 34
				// and 35 finish the screen.
				setAllViewsEnabled(false); // 不允许此时修改照片，输入框之类.
			} // if (mApp._twitter != null)
		} 
    }

	private void initInterface() {
		// Every view must be found before any listener below uses it.
		mComposeSend = (ImageButton)findViewById(R.id.compose_send);
		mComposeContent = (MyEditText)findViewById(R.id.compose_content);
		mComposeTextLengthHint = (TextView)findViewById(R.id.compose_text_length_hint);
		mComposeLocation = (ImageButton)findViewById(R.id.compose_location);
		mComposeGallery = (ImageButton)findViewById(R.id.compose_gallery);
		mComposeCamera = (ImageButton)findViewById(R.id.compose_camera);
		mComposeUrlyShortenurl = (ImageButton)findViewById(R.id.compose_urly_shortenurl);
		mComposeUrlyFile = (ImageButton)findViewById(R.id.compose_urly_file);
		mComposePreviewPanel = findViewById(R.id.compose_preview);
		mComposePreviewImage = (ImageView)findViewById(R.id.compose_preview_image);
		mComposePreviewReceive = (EditText)findViewById(R.id.compose_preview_receive);
		mComposePreviewRemove = (Button)findViewById(R.id.compose_preview_remove);
		mComposePreviewUpload = (Button)findViewById(R.id.compose_preview_upload);
		mComposePreviewPostUrl = (Button)findViewById(R.id.compose_preview_postURL);

		// The description follows the geotagging setting at creation time.
		mComposeLocation.setContentDescription(mApp._Geotagging ? getResources().getString(R.string.location_close) : getResources().getString(R.string.location_open));

		mComposeSend.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
                sendTweet();
			} 
		});

		// Auto-completion for the text box: AtTokenizer marks the token to complete, and
		// ContactListAdapter supplies candidates from mApp._DBHelper.
		ContactListAdapter adapter = new ContactListAdapter(this, mApp._DBHelper);
		mComposeContent.setAdapter(adapter);
		mComposeContent.setTokenizer(new AtTokenizer());
		mComposeContent.addTextChangedListener(new TextWatcher () {
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void afterTextChanged (Editable s) {
				// Characters left out of 140, e.g. 150 typed gives -10, which disables Send.
				int length = 140 - s.toString().length();
				if (length > 10) {
					mComposeSend.setEnabled(true);
					mComposeTextLengthHint.setHintTextColor(0xFF808080);
				} else if (length <= 10 && length >= 0) {
					mComposeSend.setEnabled(true);
					// Alpha grows by 0x10 for each character inside the last ten: 10 left gives
					// 0x4FFF0000, 5 left gives 0x9FFF0000, 0 left gives 0xEFFF0000.
					mComposeTextLengthHint.setHintTextColor(0x4FFF0000 + (0x10000000 * (10-length)));
				} else if (length < 0) {
					mComposeSend.setEnabled(false);
					mComposeTextLengthHint.setHintTextColor(0xFFFF0000);
				}

				mComposeTextLengthHint.setHint(String.valueOf(length));
			}
		});
		mComposeContent.setOnKeyListener(new OnKeyListener(){
		    public boolean onKey(View v, int keyCode, KeyEvent event){
				boolean ret = false;
				// With enter-to-send on, Enter sends and is consumed; otherwise it is passed on to
				// the text box.
				if (keyCode == KeyEvent.KEYCODE_ENTER && mApp.mEnterToSend)
				{
					sendTweet();
					ret = true;
				}
	    	    return ret;
			}
		});
		mComposeLocation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				if (mApp._Geotagging) {
					mApp._Geotagging = false;
					Toast.makeText(ComposeTweetActivity.this, getResources().getString(R.string.location_close), Toast.LENGTH_SHORT).show();
				} else {
					mApp._Geotagging = true;
					Toast.makeText(ComposeTweetActivity.this, getResources().getString(R.string.location_open), Toast.LENGTH_SHORT).show();
				}
				mApp.InitLocation(); // starts or stops location updates for the new setting
			}
        });

		mComposeGallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any image provider may answer; its uri comes back as the result data.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
				i.setType("image/*");
				startActivityForResult(i,REQUEST_CODE_GALLERY);
			}
		});
		mComposeCamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String sdcardState = Environment.getExternalStorageState();
				if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
					// The picture directory is on external storage, and the file name is the md5
					// of the current time, so each capture gets a new file.
					String mPictureStoreDirectory = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "Twigee/pictures/";
					String file = mPictureStoreDirectory + Utils.md5(System.currentTimeMillis()) + ".jpg";
					File myCaptureFile = new File(file);
					try {
						// The parent directories and an empty file are created first, so the
						// camera has a place to write.
						if (!myCaptureFile.exists()){
							myCaptureFile.getParentFile().mkdirs();
							myCaptureFile.createNewFile();
						}
					} catch (IOException e) {
						// Without this file the photo would be lost, so the camera is not started.
						Utils.showErrorMessage(ComposeTweetActivity.this, e.getMessage());
						return;
					}
					Uri simpleUri = Uri.fromFile(myCaptureFile);
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, simpleUri);
					// Stored before launch, because the camera result is read through this uri.
					mUploadFile = simpleUri;
					startActivityForResult(captureIntent, REQUEST_CODE_CAMERA);
				} else {
					new AlertDialog.Builder(ComposeTweetActivity.this).setMessage(String.format(getString(R.string.need_sdcard),sdcardState)).setCancelable(true).create().show();
				}
			}
		});
		mComposeUrlyShortenurl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	            Intent i = new Intent("com.mndroid.apps.urly.API_SHORTEN");
				// If no installed activity handles the action, the user is offered the download
				// instead.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (0 == list.size())
                	downloadURLy();
				else {
                	String fullstr = mComposeContent.getEditableText().toString();
	                i.putExtra("investigateString", true);
	                // The full text is sent, and the result handler replaces the text box with
	                // what comes back.
	                i.putExtra(Intent.EXTRA_TEXT, fullstr);
	                startActivityForResult(i, REQUEST_CODE_URLY_SHORTENURL);
				}
			}
		});
		mComposeUrlyFile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	            Intent i = new Intent("com.mndroid.apps.urly.API_UPLOAD");
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (0 == list.size())
                	downloadURLy();
				else {
	                // The upload request carries the signed-in user name.
	                i.putExtra("twitterName", mApp._Username);
	                startActivityForResult(i, REQUEST_CODE_URLY_FILE);
				}
			}
		});
		mComposePreviewRemove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mComposePreviewImage.setImageBitmap(null);
				mComposePreviewPanel.setVisibility(View.GONE);
				// Clearing the URL keeps the post-URL button from inserting the old link.
				mPictureURL = "";

				if (null != mBitmap){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		});
		mComposePreviewUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				URI url;
				String uplodeUrl;
				List<NameValuePair> postValues;

				// Nothing happens until an image has been picked or captured.
				if (mUploadFile != null) {
  					showDialog(PROGRESS_DIALOG);

					postValues = new ArrayList<NameValuePair>();
					if (mApp._PictureHostingCustomize) {

						// The format only builds a full URI so the stored parameter string can be
						// parsed as its query; the host is never contacted, because uplodeUrl is
						// replaced by the endpoint after parsing.
						uplodeUrl = String.format("http://twitter.com/?%s",mApp._PictureHostingParameters);

						url = mApp._twitter.TestURI(uplodeUrl);
						if (null == url) {
							// No request goes out, so no result would close the dialog.
							dismissDialog(PROGRESS_DIALOG);
							return;
						}

						List<NameValuePair> parameters = URLEncodedUtils.parse(url, HTTP.UTF_8);
						for (int i = 0; i < parameters.size(); i++) {
							NameValuePair pair = parameters.get(i);
							if (pair != null) {
								String name = pair.getName();
								String value = pair.getValue();

								// Placeholder values are swapped for credentials: parameters
								// "key=abc&u=$user$&p=$pass$" post key=abc, u set to the user name
								// and p set to the password.
								if ("$pass$".equals(value)) {
									postValues.add(new BasicNameValuePair(name, mApp._Password));
								} else if ("$user$".equals(value)) {
									postValues.add(new BasicNameValuePair(name, mApp._Username));
								} else {
									postValues.add(new BasicNameValuePair(name, value));
								}
							}
						}
						uplodeUrl = mApp._PictureHostingEndpoint;
					} else {
						uplodeUrl = mApp._Pictureapi;
						// Without custom hosting, one "media" field with the "$pic$" value goes to
						// _Pictureapi.
						postValues.add(new BasicNameValuePair("media","$pic$"));
					}
					if (mApp._twitter != null) {
						// The result comes back to mHandler as case 68 on success or case 67 on
						// error.
						mApp._twitter.Post_image(mHandler, uplodeUrl, postValues, mUploadFile);
					}
				}
			}
		});
		mComposePreviewPostUrl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPictureURL != null && mPictureURL.length() != 0) {
					// Inserted at the cursor with spaces around it, or put in front of the text
					// when there is no cursor position.
					int position = mComposeContent.getSelectionEnd();
					if (position != -1) {
						mComposeContent.getText().insert(position, " " + mPictureURL + " ");
					} else {
						mComposeContent.setText(mPictureURL + " " + mComposeContent.getEditableText().toString());
					}
				}
			}
		});
	}

	/**
	 * Turns every input and button on or off together, so a send cannot be changed or repeated
	 * while it is running.
	 */
	private void setAllViewsEnabled(boolean enable) {
		mComposeSend.setEnabled(enable);
		mComposeContent.setEnabled(enable);
		mComposeLocation.setEnabled(enable);
		mComposeGallery.setEnabled(enable);
		mComposeCamera.setEnabled(enable);
		mComposeUrlyShortenurl.setEnabled(enable);
		mComposeUrlyFile.setEnabled(enable);

		mComposePreviewReceive.setEnabled(enable);
		mComposePreviewRemove.setEnabled(enable);
		mComposePreviewUpload.setEnabled(enable);
		mComposePreviewPostUrl.setEnabled(enable);
	}

	/**
	 * Asks whether to get the missing link app; Yes opens its store listing with a market: uri,
	 * and No only closes the dialog.
	 */
	private void downloadURLy() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.urly_download)
            .setMessage(getResources().getString(R.string.urly_downloadconfirm))
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            } })
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mndroid.apps.urly"));
                    startActivity(goToMarket);
            } })
            .show();
	}

	/**
	 * Shows a small preview of the image at the given uri and keeps it in mBitmap.
	 */
	protected void decodeJPGFile(Uri jpguri) {
		if (mUploadFile != null){
			try {
				try {
					// Two streams are opened: the bounds-only pass reads through one, and the real
					// decode needs a fresh one.
					InputStream thePhoto = this.getContentResolver().openInputStream(jpguri);
					InputStream testSize = this.getContentResolver().openInputStream(jpguri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeStream(testSize,null,options);
					int sampleSize ;
					// The longer side picks the divisor, so a 2000 by 1500 image is sized against
					// PREVIEW_HEIGHT.
					if(options.outHeight>=options.outWidth){
						sampleSize=options.outHeight / CONSTANTS.PREVIEW_HEIGHT;
					} else {
						sampleSize=options.outWidth / CONSTANTS.PREVIEW_WIDTH;
					}
					if (null != mBitmap){
						mBitmap.recycle();
						mBitmap = null;
					}
					options.inDither = true;
					// inSampleSize divides each side, e.g. 4 reads a 2000 by 1500 image as 500 by
					// 375; values below 1 act as 1.
					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;
					// RGB_565 takes two bytes per pixel instead of four, which halves the
					// preview's memory.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					mBitmap = BitmapFactory.decodeStream(thePhoto,null,options);
					mComposePreviewPanel.setVisibility(View.VISIBLE);
					mComposePreviewImage.setImageBitmap(mBitmap);
		
					thePhoto.close();
					testSize.close();
				} catch (FileNotFoundException e) {
					// openInputStream throws this when the uri cannot be opened; the outer catch
					// handles read and close errors.
					Utils.showErrorMessage(this, e.getMessage());
				}
			} catch (IOException e) {
				Utils.showErrorMessage(this, e.getMessage());
			}
		}

	}
}
