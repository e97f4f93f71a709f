/*
 * Lists the current user's saved page profiles as preference rows and lets the user add, edit or
 * delete them. retrievePageListFromDB loads the rows from the App's DB helper into
 * mPageProfileList, with one PagePreference per profile keyed by id in mPagePreferenceMap. The
 * list and the map must stay in step, and list order matches row order, because context menu
 * positions are turned into list indexes. Add and edit both launch PageEditor for a result, and
 * onActivityResult tells them apart by whether the returned id is already listed. Every add,
 * replace or delete is stored at once and sets bChanged, which makes Back show a restart notice.
 */
package tice.twitterwalk.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.PageProfile;

public class PagesActivity extends SherlockPreferenceActivity
                implements DialogInterface.OnClickListener {
    
    // Request code for startActivityForResult().
    private static final int REQUEST_ADD_OR_EDIT_PROFILE = 1;
    
    // Context menu IDs.
    private static final int CONTEXT_MENU_EDIT_ID = 1;
    private static final int CONTEXT_MENU_DELETE_ID = 2;
    
    // Intent extra keys.
    static final String KEY_PAGE_PROFILE = "page_profile";
    
    // Preference name.
    private static final String PREF_PAGE_LIST = "page_list";
    private static final String PREF_ADD_PAGE = "add_new_page";
    
    private PreferenceCategory mPageListContainer;
    private PreferenceScreen mAddPage;
    
    // For persistence.

    private Map<Long, PagePreference> mPagePreferenceMap;
    private List<PageProfile> mPageProfileList;
    
    // Whether the page list has been changed.
    boolean bChanged;
    
    // The dialog instance being displayed.
    private Dialog mShowingDialog;

    private App _App = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the username and DB helper that every storage call uses.
        _App = (App) getApplicationContext();
        
        addPreferencesFromResource(R.xml.pagesetting);
      
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mPageListContainer = (PreferenceCategory) findPreference(PREF_PAGE_LIST);
        mAddPage = (PreferenceScreen) findPreference(PREF_ADD_PAGE);
        mAddPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
               // The fresh profile's id is what onActivityResult looks up; when no listed profile
               // has that id, the result is added as a new profile.
               startPageEditor(new PageProfile());
                return true;
            }
        });
        
        registerForContextMenu(getListView());
        // Builds the rows before bChanged is cleared, so the initial load never counts as a
        // change.
        retrievePageListFromDB();
        bChanged = false;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // No menu items are added when the position maps to a negative index, for example a long
        // press on a row above the list.
        PageProfile p = getProfile(getProfilePositionFrom((AdapterView.AdapterContextMenuInfo) menuInfo));
        if (p != null) {
             menu.setHeaderTitle(GetPageNameFromType(this,String.valueOf( p.getType())));
            menu.add(0, CONTEXT_MENU_EDIT_ID, 0, R.string.page_menu_edit);
            menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.page_menu_delete);
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The edit branch passes getProfile(i) on unchecked, while deleteProfile checks the index
        // itself.
        int i = getProfilePositionFrom((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
        PageProfile p = getProfile(i);
        boolean result = true;
        
        switch (item.getItemId()) {
            case CONTEXT_MENU_EDIT_ID:
                startPageEditor(p);
                break;
                
            case CONTEXT_MENU_DELETE_ID:
                deleteProfile(i);
                break;
                
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
            	// With changes, Back shows a notice whose only button finishes; without changes it
            	// finishes at once. The key is consumed in both cases.
            	if ( bChanged ==true)
            	{
            		new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.page_need_restart)
                    .setPositiveButton(R.string.page_yes_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
   			     .show();
            	}
            	else
            	{
            		finish();
            	}
            	return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void deleteProfile(final int index) {
        if (index >= 0 && index < mPageProfileList.size()) {
            // One listener serves both buttons; only the positive one deletes. Deleting removes
            // the profile from the list by index and from the map by id, then removes its row and
            // its storage entry, then updates the add limit and marks a change.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // index was captured when the dialog was built, so the list must not shift
                        // while the dialog is open.
                        PageProfile p = mPageProfileList.remove(index);
                        PagePreference pref = mPagePreferenceMap.remove(p.getId());
                        
                        mPageListContainer.removePreference(pref);
                        removeProfileFromStorage(p);
                        CheckTotalCount();
                        bChanged = true;
                    }
                }
            };
            
            mShowingDialog = new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.page_confirm_profile_deletion)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(R.string.page_mistake_button, listener)
                    .create();
            mShowingDialog.show();
        }
    }
    
    private void startPageEditor(PageProfile p) {
        Intent intent = new Intent(this, PageEditor.class);
        intent.putExtra(KEY_PAGE_PROFILE, (Parcelable) p);
        
        startActivityForResult(intent, REQUEST_ADD_OR_EDIT_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PageEditor sets a result only when the profile changed, so unchanged edits and cancels
        // arrive as RESULT_CANCELED and are skipped.
        if (resultCode != RESULT_CANCELED && data != null
                && requestCode == REQUEST_ADD_OR_EDIT_PROFILE) {
            PageProfile p = data.getParcelableExtra(KEY_PAGE_PROFILE);
            if (p != null) {
                // The returned id decides the path: not found means a new profile to store, found
                // means replace in place.
                int index = getProfileIndexFromId(p.getId());
                if (index < 0) {
                    addProfile(p);
                } else {
                    replaceProfile(index, p);
                }
                bChanged = true;
            }
        }
    }
    
    public void onClick(DialogInterface dialog, int which) {
    }
    
    /**
     * Linear search that returns the first index whose profile id matches, or -1 when none does.
     */
    private int getProfileIndexFromId(long id) {
        int index = 0;
        for (PageProfile p: mPageProfileList) {
            if (p.getId() == id) {
                return index;
            } else {
                index++;
            }
        }
        
        return -1;
    }
    
    private PageProfile getProfile(int position) {
        // A negative position gives null; a position past the end makes List.get throw.
        return position >= 0 ? mPageProfileList.get(position) : null;
    }
    
    private int getProfilePositionFrom(AdapterView.AdapterContextMenuInfo menuInfo) {
        // The menu position counts every row of the list view, so the category's order and its
        // header row are subtracted; with order 2 and position 4 the profile index is 1.
        return menuInfo.position - mPageListContainer.getOrder() - 1;
    }
    
    private void CheckTotalCount()
    {
    	// At six or more profiles the add entry is disabled; it is enabled again when the count
    	// drops below six.
    	if ( mPageProfileList.size() >= 6)
    	{
    		mAddPage.setEnabled(false);
    	}
    	else
    	{
    		mAddPage.setEnabled(true);
    	}
    }
    private void addProfile(PageProfile p) {
        // The returned id becomes the profile's id before the profile is keyed in the map; -1 is
        // treated as a failure, and then nothing is added to the list or screen.
        long id = saveProfileToStorage(p);
        
        if (id != -1) {
            p.setId(id);
            mPageProfileList.add(p);
            addPreferenceFor(p);
            CheckTotalCount();
        }
    }
    
    private void replaceProfile(int index, PageProfile p) {
        Map<Long, PagePreference> map = mPagePreferenceMap;
        // The existing row is reused: it is removed from the map under the old profile's id, given
        // the new profile, then put back under the new id.
        PageProfile oldProfile = mPageProfileList.set(index, p);
        PagePreference pref = map.remove(oldProfile.getId());
        
        // They should be the same thing.
        if (pref.mProfile != oldProfile) {
            // Something's wrong here!
        }
        
        saveProfileToStorage(p);
        pref.setProfile(p);
        map.put(p.getId(), pref);
    }
    
    /**
     * Stores the username, type and extra data; addProfile relies on the returned value being the
     * row id, or -1 on failure.
     */
    private long saveProfileToStorage(PageProfile p) {
      ContentValues initialValues = new ContentValues();
      initialValues.put("username", _App._Username); 
      initialValues.put("pagetype", p.getType()); 
      initialValues.put("extras", p.getExtraData()); 
      return  _App._DBHelper.updatePage(_App._Username,p.getId(), initialValues);
  }
    private long removeProfileFromStorage(PageProfile p) {
    
  	  return _App._DBHelper.deletePage(_App._Username, p.getId());
  }
    /**
     * Starts from a new map and list and an empty category, reads each cursor row by
     * DBTweetsHelper's column indexes, and sets the add limit from the row count. Rows are created
     * only after the cursor is closed, in cursor order. A null cursor leaves the list empty.
     */
    private void retrievePageListFromDB() {
        mPagePreferenceMap = new LinkedHashMap<Long, PagePreference>();
        mPageProfileList =Collections.synchronizedList(new ArrayList<PageProfile>());
        mPageListContainer.removeAll();
        Cursor c = _App._DBHelper.QueryAllPages(_App._Username);
        if ( c != null)
        {
        	int count = c.getCount();
        	if (count >= 6)
        	{
        		mAddPage.setEnabled(false);
        	}
        	else
        	{
        		mAddPage.setEnabled(true);
        	}
        	if ( count != 0 )
        	{
        		c.moveToFirst();
        		do
        		{

        			long id = c.getLong(DBTweetsHelper.COL__ID);
        			int pagetype = c.getInt(DBTweetsHelper.COL_PAGE_TYPE);
        			String szExtras = c.getString(DBTweetsHelper.COL_PAGE_EXTRA);
        			mPageProfileList.add(new PageProfile(id, pagetype,szExtras));
        			
        		}while ( c.moveToNext());
        		
        	}
        	c.close();
        }
        for (PageProfile p: mPageProfileList) {
                    addPreferenceFor(p);
        }
    }
    private PagePreference addPreferenceFor(PageProfile p) {
        PagePreference pref = new PagePreference(this, p);
        mPagePreferenceMap.put(p.getId(), pref);
        mPageListContainer.addPreference(pref);
        
        return pref;
    }
    
    /**
     * page_type_value and page_type are parallel arrays: the index of the first value equal to
     * type picks the display name at the same index in page_type. Returns "" when no value
     * matches.
     */
    public static String GetPageNameFromType(Context c , String type)
    {
       	Resources r = c.getResources();
       	String[] arrayvalue = r.getStringArray(R.array.page_type_value);
       	 String[] arrayType = r.getStringArray(R.array.page_type);
          	for ( int i = 0 ; i < arrayvalue.length;i ++)
          	{
          		if ( arrayvalue[i].equals(type))
          		{
          			return arrayType[i];
          		}
          	}
          	return ""; 
    }
    /**
     * One row per profile: the title is the type's display name and the summary is the extra data.
     * setProfile serves both creation and replacement, so an edited row refreshes in place.
     */
    private class PagePreference extends Preference {
        PageProfile mProfile;
        
        PagePreference(Context c, PageProfile p) {
            super(c);
            setProfile(p);
        }
        
        void setProfile(PageProfile p) {
            mProfile = p;

        	setTitle( GetPageNameFromType(PagesActivity.this,String.valueOf(p.getType())));
            setSummary(p.getExtraData());
        }

    }
}
