/*
 * Holds one user's profile fields as strings, each starting empty so a fresh record has no null
 * field. The copy constructor duplicates another record field by field, and Serializable lets a
 * record travel as a serialized object.
 */
package tice.twitterwalk.Utils;

import java.io.Serializable;

/**
 * A user record as the JSON parsers fill it. Every field is kept as text.
 */
public class UserData implements Serializable {
	/**
	 * A fixed version id checked on deserializing; changing it makes earlier serialized records
	 * fail to load.
	 */
	public static final long serialVersionUID = 200L;

	public String mID = "";
	public String mTitle = "";
	public String mScreenname = "";
	public String mLocation = "";
	public String mDescription = "";
	public String mProfile_image_url = "";
	public String mUrl = "";
	public String mFollowers_count = "";
	public String mFriends_count = "";
	public String mListed_count = "";
	public String mCreated_at = "";
	public String mTime_zone = "";
	public String mStatuses_count = "";

	public UserData() {
	}

	/**
	 * Copies each field reference from src; Strings are immutable, so the copy shares no mutable
	 * state with src. A null src throws NullPointerException.
	 */
	public UserData(UserData src) {
		mID = src.mID;
		mTitle = src.mTitle;
		mScreenname = src.mScreenname;
		mLocation = src.mLocation;
		mDescription = src.mDescription;
		mProfile_image_url = src.mProfile_image_url;
		mUrl = src.mUrl;
		mFollowers_count = src.mFollowers_count;
		mFriends_count = src.mFriends_count;
		mListed_count = src.mListed_count;
		mCreated_at = src.mCreated_at;
		mTime_zone = src.mTime_zone;
		mStatuses_count = src.mStatuses_count;
	}
}
