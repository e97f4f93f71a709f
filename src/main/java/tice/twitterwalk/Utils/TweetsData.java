/*
 * Holds one API result: parsed tweets and lists, an optional user, raw text, an error string and
 * paging cursors, all serializable together.
 */
package tice.twitterwalk.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class TweetsData implements Serializable {
	public static final long serialVersionUID = 1L;
	public JSONObject mJSONObject;
	
	public ArrayList<TwitterItem> items = null;
	public ArrayList<ListData> lists = null;
	public UserData user = null;
	public String mData = "";
	public String mError = null;
	public String mNext_cursor = null;
	public String mPrevious_cursor = null;
	
	public TweetsData() {
		items = new ArrayList<TwitterItem>();
		lists = new ArrayList<ListData>();
	}
	
	/**
	 * size only sets the initial capacity; both lists still start empty.
	 */
	public TweetsData(int size) {
		items = new ArrayList<TwitterItem>(size);
		lists = new ArrayList<ListData>(size);
	}
	
	/**
	 * An index out of range, e.g. -1 or items.size(), gives null instead of throwing; Getlist
	 * below does the same for lists.
	 */
	public TwitterItem Get(int item) {
		if((item >= items.size()) || (item < 0)) return null;
		return items.get(item);
	}
	
	public ListData Getlist(int item) {
		if((item >= lists.size()) || (item < 0)) return null;
		return lists.get(item);
	}
}
