/*
 * Shared constants: gap marker strings, network ports, request caps and integer codes for list-row
 * states, read states, timeline kinds, compose modes, MIME kinds and add modes. All the int fields
 * are compile-time constants, so code that uses them copies the values in when it is compiled and
 * must be recompiled if one changes.
 */
package tice.twitterwalk.Utils;

public class CONSTANTS
{
	public static final String GAP_STRING = "--- Gap ---";  
	/**
	 * Both gap strings above start with this prefix, so a startsWith check on it matches either
	 * the plain gap or the loading marker.
	 */
	public static final String GAP_PREFIX = "---";
	public static final String GAP_LOADING_STRING = "--- Loading ---";  
	public static final int PORT = 80;
	public static final int PORTSSL = 443;
	public static final int MAX_TWEETS_COUNT_200 = 200; 
	public static final int MAX_TWEETS_COUNT_100 = 100; 
	public static final int REQUEST_CODE_FOR_COMPOSE = 1;
	public static final int APP_CHAINCLOSE = 88888; 
	public static final int APP_CHAINCLOSE_FINISH = 99999; 
	
	/**
	 * Both state sets use 0 for none or unknown, which is the value a Java int field holds before
	 * it is assigned.
	 */
	public static final int LIST_STATE_NONE = 0;
	public static final int LIST_STATE_PROGRESS = 1;
	public static final int LIST_STATE_CHECKED = 2;
	public static final int LIST_STATE_UNCHECKED = 3;
	
	public static final int READ_STATE_UNKNOW = 0;
	public static final int READ_STATE_UNREAD = 1;
	public static final int READ_STATE_READ = 2;
	public static final int READ_STATE_MARKUNREAD = 3;
	
	public static final int TIMELINE_HOME=0;
	public static final int TIMELINE_MENTION=1;
	public static final int TIMELINE_DIRECT=2;
	public static final int TIMELINE_DIRECT_SENT=3;	
	public static final int TIMELINE_FAVORITES=4;
	public static final int TIMELINE_FRIENDS=5;
	public static final int TIMELINE_FOLLOWERS=6;
	public static final int TIMELINE_RETWEETED_BY_ME=7;
	public static final int TIMELINE_RETWEETED_TO_ME=8;
	public static final int TIMELINE_RETWEETED_OF_ME=9;
	public static final int TIMELINE_STATUSES_SHOW=10;
	public static final int TIMELINE_SEARCH=11;
	public static final int TIMELINE_USERINFO=12;
	public static final int TIMELINE_TRENDS=13;
	public static final int TIMELINE_LISTS_MEMBERSHIPS=14;
	public static final int TIMELINE_LISTS_SUBSCRIPTIONS=15;
	public static final int TIMELINE_LISTS_USERLISTS=16;
	public static final int TIMELINE_LIST_STATUSES=17;
	/**
	 * Equals the number of timeline codes above, which run from 0 to 17 with no holes, so it can
	 * size an array indexed by timeline code.
	 */
	public static final int TIMELINE_COUNT=18;
		
	public static final String COMPOSE_TYPE = "COMPOSE_TYPE";
	public static final String COMPOSE_REPLY_ID = "COMPOSE_REPLY_ID";
	public static final String COMPOSE_CONTENT = "COMPOSE_CONTENT";
	public static final String COMPOSE_RESPOND_RESULT = "COMPOSE_RESPOND_RESULT";
	
	/**
	 * Compose modes start at 1, so 0 matches none of them.
	 */
	public static final int INPUT_NEWPOST = 1; 
	public static final int INPUT_REPLY = 2; 
	public static final int INPUT_RETWEET = 3; 
	public static final int INPUT_QUOTE = 4; 
	public static final int INPUT_DIRECT_WITH_D = 5;
	public static final int INPUT_DIRECT_WITHOUT_D = 6;
	
	public static final int MIME_TYPE_UNKNOW = 0;
	public static final int MIME_TYPE_PICTURE = 1;	
	
	//MIME Picture
	public static final int PHOTO_PICKED = 1;
	public static final int PREVIEW_HEIGHT = 150;
	public static final int PREVIEW_WIDTH = 200;
	
	public static final int ADD_TYPE_APPEND = 0;
	public static final int ADD_TYPE_INSERT = 1;
	public static final int ADD_TYPE_REPLACE = 2;

	
	/**
	 * Public constructor with an empty body; every member is static, so an instance carries no
	 * state.
	 */
	public CONSTANTS()
	{
		
	}
	
}
