/*
 * Serializable record of one list's details, with every value but the owner object kept as a
 * string.
 */
package tice.twitterwalk.Utils;

import java.io.Serializable;

public class ListData implements Serializable 
{
	public static final long serialVersionUID = 100L;
	
	public String mID = "";
	public String mName = "";
	public String mFullname = "";
	public String mDescription = "";
	public String mSubscriber_count = "";
	public String mMember_count = "";
	public String mUri = "";
	public String mMode = "";
	/**
	 * Only these two fields start null rather than empty; serialization fails unless mUser is null
	 * or its class is serializable.
	 */
	public String mUsername = null;
	public UserData mUser = null;

	public ListData()
	{
		mID = "";
		mName = "";
		mFullname = "";
		mDescription = "";
		mSubscriber_count = "";
		mMember_count = "";
		mUri = "";
		mMode = "";
		mUsername = null;
		mUser = null;
    }
}
