/*
 * Lets the user set the page type and its extra text (a user name or a list name) for one
 * PageProfile, then returns the edited profile as the activity result. onCreate builds the type
 * list and the text field through loadPreferencesTo, and their change listeners write straight
 * into mProfile. onCreate also keeps a marshalled byte snapshot of the profile. Save, Up and Back
 * all run validateAndSetResult, which checks the type and extra text and sets RESULT_OK with the
 * profile only when profileChanged() finds the bytes now differ from that snapshot. Cancel asks
 * for confirmation when there are changes.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.PageProfile;
import tice.twitterwalk.Utils.Utils;

public class PageEditor extends SherlockPreferenceActivity {
    /**
     * Bundle keys for the profile being edited and for its snapshot, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_ORIGINAL_PROFILE_DATA = "original_profile_data";
    
    private static final int MENU_SAVE = 1;
    private static final int MENU_CANCEL = 2;
    
    private static final int CONFIRM_DIALOG_ID = 0;
    
    private EditTextPreference mExtraPref;
    private ListPreference mListPref;
    private PageProfile mProfile;
    /**
     * False after every onCreate because it is not saved in the Bundle; the type list's listener
     * sets it to true. It picks the Cancel or Revert label and the wording of the confirmation
     * message.
     */
    private Boolean mAddingProfile;
    /**
     * Baseline bytes for profileChanged(); it is never replaced while the activity lives.
     */
    private byte[] mOriginalProfileData;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Receive the profile object if possible
        mProfile = savedInstanceState == null
                ? (PageProfile) getIntent().getParcelableExtra(PagesActivity.KEY_PAGE_PROFILE)
                : (PageProfile) savedInstanceState.getParcelable(KEY_PROFILE);
        
        mAddingProfile = false;
        
        // mProfile must be set before this point, since loadPreferencesTo reads its type and extra
        // data to fill the two preferences it appends to the screen.
        addPreferencesFromResource(R.xml.page_edit);
        loadPreferencesTo(getPreferenceScreen());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saving profile data for subsequent edit detection.
        Parcel p = Parcel.obtain();
        // Snapshot of the profile as loaded, compared byte for byte by profileChanged(). After
        // recreation the first snapshot is restored, so edits made before it still count.
        mProfile.writeToParcel(p, 0);
        mOriginalProfileData = savedInstanceState == null
                ? p.marshall()
                : savedInstanceState.getByteArray(KEY_ORIGINAL_PROFILE_DATA);
    }
    
    @Override
    protected synchronized void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved together, so a restored profile always comes with the snapshot
        // taken before it was edited.
        if (mProfile != null) {
            outState.putParcelable(KEY_PROFILE, mProfile);
            outState.putByteArray(KEY_ORIGINAL_PROFILE_DATA, mOriginalProfileData);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE, 0, R.string.page_menu_done)
                .setIcon(android.R.drawable.ic_menu_save);
        
        // The label is chosen when the menu is created, so it reflects mAddingProfile at that
        // moment.
        menu.add(0, MENU_CANCEL, 0,
                mAddingProfile ? R.string.page_menu_cancel : R.string.page_menu_revert)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case MENU_SAVE:
                if (validateAndSetResult()) {
                    finish();
                }
                break;
                
            case MENU_CANCEL:
                // With no changes, Cancel just finishes and sets no result; otherwise the dialog
                // decides.
                if (profileChanged()) {
                    showDialog(CONFIRM_DIALOG_ID);
                } else {
                    finish();
                }
                break;
                
            case android.R.id.home:
                // Up saves like Back and the Done item.
                if (validateAndSetResult()) {
                    finish();
                }
                break;
                
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                // Back does not discard edits: it validates like Done, and stays on screen after
                // showing the error if the check fails. The key is consumed either way.
                if (validateAndSetResult()) {
                    finish();
                }
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // We have only 1 dialog.
        return id == CONFIRM_DIALOG_ID
                ? new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(mAddingProfile ? 
                                R.string.page_confirm_add_profile_cancellation
                                : R.string.page_confirm_edit_profile_cancellation)
                        .setPositiveButton(R.string.page_yes_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishes without calling setResult here; the negative
                                        // button only closes the dialog.
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.page_mistake_button, null)
                        .create()
                : super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == CONFIRM_DIALOG_ID) {
            ((AlertDialog) dialog).setMessage(mAddingProfile ? 
                            getString(R.string.page_confirm_add_profile_cancellation)
                            : getString(R.string.page_confirm_edit_profile_cancellation));
        }
    }
    
    /**
     * Rules: a negative type is rejected. Friends, followers and user info types need non-empty
     * extra data. List statuses needs extra data that splits on "/" into at least two parts. Any
     * other type passes. Returns true on success even when nothing changed, and in that case no
     * result is set.
     */
    private boolean validateAndSetResult() {
        boolean result = false;
        int type =  mProfile.getType();
        if ( type < 0)
        {
        	Utils.showErrorMessage(this,getString(R.string.page_you_must_input_page_type));
        	return result;
        }
        else if ( type == CONSTANTS.TIMELINE_FRIENDS || type == CONSTANTS.TIMELINE_FOLLOWERS || type ==CONSTANTS.TIMELINE_USERINFO)
        {
	        if ( TextUtils.isEmpty(mProfile.getExtraData()))
	        {
	        	Utils.showErrorMessage(this,getString(R.string.page_you_must_input_page_username));
	           	return result;
	        }
        }
        else if ( type == CONSTANTS.TIMELINE_LIST_STATUSES )
        {
        	if ( TextUtils.isEmpty(mProfile.getExtraData()))
	        {
	        	Utils.showErrorMessage(this,getString(R.string.page_you_must_input_page_listname));
	           	return result;
	        }        	
        	// String.split drops trailing empty parts, so "twitter/team" gives 2 parts and passes,
        	// while "team" and "twitter/" each give 1 part and fail; "/team" gives 2 and passes.
        	String szTemp[] = mProfile.getExtraData().split("/");
        	if ( szTemp.length <=1)
        	{
        		Utils.showErrorMessage(this,getString(R.string.page_you_must_input_page_right_listname));
        		return result;
        	}
        }

        // Everything is set, now write the profile object to result.
        if (profileChanged()) {
            setResult(mProfile);
        }
        result = true;
        return result;
    }
    
    private void setResult(PageProfile p) {
        Intent intent = new Intent(this, PagesActivity.class);
        // The profile goes under the same key that PagesActivity reads in onActivityResult.
        intent.putExtra(PagesActivity.KEY_PAGE_PROFILE, (Parcelable) p);
        
        setResult(RESULT_OK, intent);
    }
    
    /**
     * Marshals the current profile and compares it with the snapshot. A different length means
     * changed at once; an equal length falls through to a byte-by-byte scan, and any differing
     * byte means changed.
     */
    private boolean profileChanged() {
        Parcel p = Parcel.obtain();
        mProfile.writeToParcel(p, 0);
        byte[] newData = p.marshall();
        
        if (mOriginalProfileData.length == newData.length) {
            for (int i = 0, n = mOriginalProfileData.length; i < n; i++) {
                if (mOriginalProfileData[i] != newData[i]) {
                    return true;
                }
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Creates the extra-data text field and the type list, wires both listeners into mProfile, and
     * adds the list first, then the field.
     */
    public void loadPreferencesTo(PreferenceGroup subpanel) {
    	
    	int pagetype = mProfile.getType();
          	
       // Name
       String thetype = PagesActivity.GetPageNameFromType( this, String.valueOf(pagetype));

       mExtraPref = new EditTextPreference(this);
       if ( pagetype == CONSTANTS.TIMELINE_LIST_STATUSES )
       {
       	mExtraPref.setTitle(R.string.pagelist);
       	mExtraPref.setDialogTitle(R.string.pagelist);
       }
       else
       {
       	mExtraPref.setTitle(R.string.pageuser);
       	mExtraPref.setDialogTitle(R.string.pageuser);
       }
       setName(mProfile.getExtraData());
       mExtraPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

           @Override
           public boolean onPreferenceChange(Preference pref, Object newValue) {
               // The trimmed text is stored in the field, its summary and mProfile, so the saved
               // extra data never has surrounding spaces.
               String v = ((String) newValue).trim();
               setName(v);
               mProfile.setExtraData(v);
               return true;
           }
       });

       mListPref = new ListPreference(this);
       mListPref.setEntries(R.array.page_type);
       mListPref.setEntryValues(R.array.page_type_value);
       mListPref.setDialogTitle(R.string.pagetype);
       mListPref.setTitle(R.string.pagetype);
       mListPref.setValue(String.valueOf( mProfile.getType()));
       setExtraDataEable(mProfile.getType());
       setSummary(mListPref, R.string.pagetype, thetype, true);
       mListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

           @Override
           public boolean onPreferenceChange(Preference pref, Object newValue) {
           	// Entry values come from page_type_value and must parse as integers.
           	int pagetype = Integer.valueOf((String) newValue);
           	
           	
               String name = PagesActivity.GetPageNameFromType(PageEditor.this, (String) newValue);
               // Any change of type switches the Cancel label and the confirmation wording to
               // their adding variants.
               mAddingProfile = true;
               setSummary(pref, R.string.pagetype, name, true);
               if (pagetype == CONSTANTS.TIMELINE_LIST_STATUSES)
               {
               	// Only the summary is reset to the prompt here; the field's text and mProfile's
               	// extra data keep their previous value.
               	setSummary(mExtraPref, R.string.pagelist, null, true);
               }
               else
               {
                	setSummary(mExtraPref, R.string.pageuser, null, true);
               }
               mProfile.setType(pagetype);
               // Runs after setType so the field's title, hint and enabled state match the newly
               // chosen type.
               setExtraDataEable(pagetype);
               return true;
           }
       });
       subpanel.addPreference(mListPref);
       subpanel.addPreference(mExtraPref);
   }
    // Enables the extra data field for the page types that need it.
    private void setExtraDataEable(int pagetype)
    {
    	// Each call first resets the title, dialog title and hint to the user-name form, so moving
    	// away from list statuses drops the list labels. Only the list case overrides them.
    	mExtraPref.setTitle(R.string.pageuser);
		mExtraPref.setDialogTitle(R.string.pageuser);
		mExtraPref.getEditText().setHint("twitter");

    	// Types not listed hit the empty default and keep whatever enabled state the field already
    	// had.
    	switch ( pagetype )
    	{
    	case CONSTANTS.TIMELINE_DIRECT_SENT:
    		mExtraPref.setEnabled(false);
    		break;
    	case CONSTANTS.TIMELINE_FAVORITES:
    		mExtraPref.setEnabled(false);
    		break;
    	case CONSTANTS.TIMELINE_FRIENDS:
    		mExtraPref.setEnabled(true);
    		break;
    	case CONSTANTS.TIMELINE_FOLLOWERS:
    		mExtraPref.setEnabled(true);
    		break;
    	case CONSTANTS.TIMELINE_RETWEETED_BY_ME:
    		mExtraPref.setEnabled(false);
    		break;
    	case CONSTANTS.TIMELINE_RETWEETED_TO_ME:
    		mExtraPref.setEnabled(false);
    		break;
    	case CONSTANTS.TIMELINE_RETWEETED_OF_ME:
    		mExtraPref.setEnabled(false);
    		break;
    	case CONSTANTS.TIMELINE_USERINFO:
    		mExtraPref.setEnabled(true);
    		break;
    	case CONSTANTS.TIMELINE_LIST_STATUSES:
    		mExtraPref.setTitle(R.string.pagelist);
    		mExtraPref.setDialogTitle(R.string.pagelist);
    		mExtraPref.getEditText().setHint("twitter/team");
    		mExtraPref.setEnabled(true);
    		break;
    	default:
    	}
    }
    // Update name
    private void setName(String newName) {
    	String s;
        // Null becomes "", so the summary falls back to the "not set" prompt.
        if (newName == null) {
            s = "";
        } else {
            s = newName.trim();
        }
        mExtraPref.setText(s);
        // The prompt always names the user field, even for the list type.
        setSummary(mExtraPref, R.string.pageuser, s, true);
    }
    /**
     * Shows v when it is non-empty; otherwise it fills the required or optional template with the
     * field name. Every call in this file passes required as true.
     */
    protected void setSummary(Preference pref, int fieldNameId, String v, boolean required) {
        Context c = pref.getContext();
        String s = required
                ? c.getString(R.string.page_field_not_set)
                : c.getString(R.string.page_field_not_set_optional);

        pref.setSummary(TextUtils.isEmpty(v) ? String.format(s, c.getString(fieldNameId)) : v);
    }
}
