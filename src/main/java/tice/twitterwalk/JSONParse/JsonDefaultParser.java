/*
 * Walks Twitter-style JSON token by token with a Jackson streaming parser, copying status, user,
 * geo and URL-entity fields into a TwitterItem and into the shared TweetsData.user. Subclasses
 * create it over a stream and then call parse(), which drives the protected walkers. Each walker
 * must be entered with the parser on an object's START_OBJECT and returns with it on that object's
 * END_OBJECT, so the caller's loop can resume at the next field. The walkers call each other
 * recursively (status to user to nested status) and all advance the one parser field. Once
 * item.mReTweet is set, it decides which values later fields may overwrite.
 */
package tice.twitterwalk.JSONParse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.UserData;
import tice.twitterwalk.Utils.Utils;

public abstract class JsonDefaultParser {
	
	/**
	 * The single token stream every walker advances; it stays null if creating it failed, which
	 * subclasses check before parsing.
	 */
	protected JsonParser parse = null;
	public JsonDefaultParser(InputStream in) {
		try {
			JsonFactory f = new JsonFactory();
			// Exceptions are only printed, so a failed stream still yields an object, but with
			// parse left null.
			parse = f.createJsonParser(in);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void parseGeo(TweetsData data, TwitterItem item) throws JsonParseException, IOException {
		// Reads a geo object and keeps only a coordinates array, as its two values joined by a
		// space: [12.5, 41.9] gives "12.5 41.9". Other scalar fields are stepped over.
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = this.parse.getCurrentName();
			this.parse.nextToken(); //move to value, or START_OBJECT/START_ARRAY
			if ("coordinates".equals(fieldname)) {
				if(this.parse.getCurrentToken() == JsonToken.START_ARRAY) {
					this.parse.nextToken();
					String left  = this.parse.getText();
					this.parse.nextToken();
					String right = this.parse.getText();
					// Moves onto the array's closing bracket, so the loop's next call reaches the
					// following field; this relies on the array holding exactly two values.
					this.parse.nextToken();
					item.mGeoPoint = left + " " + right; 
				}
			}
		} 
	}

	/**
	 * Copies a user object into data.user and the item. When bstatus is true and the item is
	 * already a retweet, fields keep the values parseRetweetUser set for the original author. Only
	 * screen_name is still read, into mReTweetByUser, the retweeting account. With bstatus false,
	 * as for a friends list, every field is written.
	 */
	protected void parseUser(TweetsData data, TwitterItem item, boolean bstatus) throws JsonParseException, IOException {		
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			// Each value is read right after its field name; object or array values that are not
			// handled are skipped, so the loop stays at this object's depth.
			this.parse.nextToken();
			if ("id".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mID = this.parse.getText();
			} else if ("name".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus)) {
					data.user.mTitle = this.parse.getText();
					item.mTitle = data.user.mTitle;
				}
			} else if ("screen_name".equals(namefield)) {
				//always remembered as the retweeting user's name
				item.mReTweetByUser = this.parse.getText();
				if((!item.mReTweet) || (!bstatus)) {
					data.user.mScreenname = item.mReTweetByUser;
					item.mScreenname = data.user.mScreenname;
				}
			} else if ("following".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					item.mFollowing = Boolean.parseBoolean(this.parse
						.getText());
			} else if ("location".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mLocation = this.parse.getText();
			} else if ("description".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mDescription = this.parse.getText();
			} else if ("profile_image_url".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus)) {
					String url = this.parse.getText();
					if (url.contains("_normal")) {
						// Swaps the last "_normal" for "_bigger", where 7 is the length of
						// "_normal": ".../a_normal.png" becomes ".../a_bigger.png", and a URL
						// ending in "_normal" just has that suffix replaced.
						int position = url.lastIndexOf("_normal");
						if (position == url.length() - 7)
							url = url.substring(0, position) + "_bigger";
						else
							url = url.substring(0, position) + "_bigger"
									+ url.substring(position + 7);
					}
					data.user.mProfile_image_url = url;
					item.mImageurl = data.user.mProfile_image_url;
				}
			} else if ("url".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mUrl = this.parse.getText();
			} else if ("followers_count".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mFollowers_count = this.parse.getText();
			} else if ("friends_count".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mFriends_count = this.parse.getText();
			} else if ("listed_count".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mListed_count = this.parse.getText();
			} else if ("created_at".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mCreated_at = this.parse.getText();
			} else if ("time_zone".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mTime_zone = this.parse.getText();
			} else if ("statuses_count".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus))
					data.user.mStatuses_count = this.parse.getText();
			} else if ("status".equals(namefield)) {
				if ((!item.mReTweet) || (!bstatus)) {
					// The nested status is parsed into the same item. The user read here, and the
					// row's name, title and avatar, are kept: a retweet in that status would
					// otherwise overwrite them with the original author's.
					if (this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
						UserData user = data.user;
						data.user = new UserData();
						parseStatus(data, item);
						data.user = user;
						item.mScreenname = user.mScreenname;
						item.mTitle = user.mTitle;
						item.mImageurl = user.mProfile_image_url;
					} 
				} else {
					// In the retweet case the whole status value is passed over unread.
					this.parse.skipChildren();
				}
			} else {
				// Any other object or array value (entities, for one) is passed over whole.
				this.parse.skipChildren();
			}
		}
	}

	/**
	 * Fills the item from one status object. id, text, reply id, favorited and geo are written
	 * only while mReTweet is false. Once retweeted_status is read, parseRetweetStatus sets them
	 * from the original tweet, so the retweet's values win whether that key comes before or after
	 * these. created_at and source always come from this outer status, because parseRetweetStatus
	 * skips them.
	 */
	protected void parseStatus(TweetsData data, TwitterItem item) throws JsonParseException, IOException {	
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			this.parse.nextToken();
			if ("created_at".equals(namefield)) {
				// Date.parse turns the text into milliseconds since the epoch.
				item.mTime = Date.parse(this.parse.getText());
			} else if ("id".equals(namefield)) {
				if(!item.mReTweet)
					item.mID = this.parse.getLongValue();
			} else if ("text".equals(namefield)) {
				if(!item.mReTweet) {
					String text = this.parse.getText();
					item.mText = Utils.filterCharactersFromText(text);
					// Picture detection looks at the raw text, not the filtered one.
					item.mMIMEType = Utils.containPicture(text);
				}
			} else if ("source".equals(namefield)) {
				item.mSource = Utils.filterLinkFromSource(this.parse.getText());
			} else if ("in_reply_to_status_id".equals(namefield)) {
			    if(!item.mReTweet)
			    	item.mReplyID = this.parse.getText();
			} else if ("favorited".equals(namefield)) {
				if(!item.mReTweet)
					item.mFavorite = this.parse.getBooleanValue();
			}  else if("retweeted_status".equals(namefield)) {
				if((!item.mReTweet) && this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					// The flag is set before descending, so a status nested inside the retweet's
					// user already sees it; a second retweeted_status, or a null one, is skipped.
					item.mReTweet = true;
					parseRetweetStatus(data, item);
				} else {
					this.parse.skipChildren();
				}
			}  else if (("user".equals(namefield)) || "sender".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					// Passing bstatus true lets parseUser keep the original author on a retweet;
					// sender is handled the same way as user.
					parseUser(data, item, true);
				} 
			} else if ("geo".equals(namefield)) {
				if (!item.mReTweet) {
					if (this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
						parseGeo(data, item);
					} else {
						// A scalar geo value, such as null, is stored as its token text.
						item.mGeoPoint = parse.getText();
					}
				} else {
					this.parse.skipChildren();
				}
			} else if ("recipient".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT)
					this.parse.skipChildren();
			} else if ("entities".equals(namefield)) {
				// Only these entities fill the URL lists, since parseRetweetStatus skips its own.
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT)
					this.parseEntity(data, item);
			} else if("place".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT)
					this.parse.skipChildren();
			} else {
				// Any other object or array value (coordinates, for one) is passed over whole.
				this.parse.skipChildren();
			}
		}
	}

	/**
	 * Reads the entities object. Both the urls and media arrays are walked element by element, and
	 * parseEntityURL appends each element's links, so media links join the same two lists. Other
	 * entity kinds are skipped.
	 */
	protected void parseEntity(TweetsData data, TwitterItem item) throws JsonParseException, IOException {
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			this.parse.nextToken();
			if ("urls".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each nextToken lands on an element's START_OBJECT, and parseEntityURL
					// returns on its END_OBJECT; the loop ends at the closing bracket, so an empty
					// array adds nothing.
					while (this.parse.nextToken() != JsonToken.END_ARRAY) {
						parseEntityURL(data, item);
					}
				}
			} else if("media".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_ARRAY) {
					while (this.parse.nextToken() != JsonToken.END_ARRAY) {
						parseEntityURL(data, item);
					}
				}
			} else {
				this.parse.skipChildren();
			}
		}
	}
	
	/**
	 * Appends one entry for each url or expanded_url key found, so the two lists grow
	 * independently of each other.
	 */
	protected void parseEntityURL(TweetsData data,TwitterItem item) throws JsonParseException, IOException {
		while(this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			this.parse.nextToken();
			if("expanded_url".equals(namefield)) {
				item.mExpandedURLs.add(this.parse.getText());
			} else if("url".equals(namefield)) {
				item.mOriginalURLs.add(this.parse.getText());
			} else {
				this.parse.skipChildren();
			}
		}
	}
	
	/**
	 * Reads the original tweet inside retweeted_status. It writes id, text, reply id, favorited
	 * and geo without any guard and reads the author through parseRetweetUser; its entities,
	 * created_at and source are skipped.
	 */
	protected void parseRetweetStatus(TweetsData data,TwitterItem item) throws JsonParseException, IOException {
		while(this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			this.parse.nextToken();
			if("id".equals(namefield)) {
				item.mID = this.parse.getLongValue();
			}else if ("text".equals(namefield)) {
					String text = this.parse.getText();
					item.mText = Utils.filterCharactersFromText(text);
					item.mMIMEType = Utils.containPicture(text);
			} else if ("in_reply_to_status_id".equals(namefield)) {
			    item.mReplyID = this.parse.getText();
			} else if ("favorited".equals(namefield)) {
				item.mFavorite = this.parse.getBooleanValue();
			} else if("user".equals(namefield)) {
				if(this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					parseRetweetUser(data,item);
				}
			} else if("geo".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					parseGeo(data, item);
				} else {
					item.mGeoPoint = parse.getText();
				}
			} else if ("place".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT)
					this.parse.skipChildren();
			} else if ("entities".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT)
					this.parse.skipChildren();
			} else {
				this.parse.skipChildren();
			}
		}
	}
	
	/**
	 * Maps the same fields as parseUser but with no retweet guard, so the original author's
	 * details overwrite data.user and the item's title, screen name and avatar.
	 */
	protected void parseRetweetUser(TweetsData data, TwitterItem item) throws JsonParseException, IOException {
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String namefield = this.parse.getCurrentName();
			this.parse.nextToken();
			if ("id".equals(namefield)) {
				data.user.mID = this.parse.getText();
			} else if ("name".equals(namefield)) {
				data.user.mTitle = this.parse.getText();
				item.mTitle = data.user.mTitle;
			} else if ("screen_name".equals(namefield)) {
				data.user.mScreenname = this.parse.getText();
				item.mScreenname = data.user.mScreenname;
			} else if ("following".equals(namefield)) {
				item.mFollowing = Boolean.parseBoolean(this.parse.getText());
			} else if ("location".equals(namefield)) {
				data.user.mLocation = this.parse.getText();
			} else if ("description".equals(namefield)) {
				data.user.mDescription = this.parse.getText();
			} else if ("profile_image_url".equals(namefield)) {
				String url = this.parse.getText();
				if (url.contains("_normal")) {
					int position = url.lastIndexOf("_normal");
					if (position == url.length() - 7)
						url = url.substring(0, position) + "_bigger";
					else
						url = url.substring(0, position) + "_bigger"
								+ url.substring(position + 7);
				}
				data.user.mProfile_image_url = url;
				item.mImageurl = data.user.mProfile_image_url;
			} else if ("url".equals(namefield)) {
				data.user.mUrl = this.parse.getText();
			} else if ("followers_count".equals(namefield)) {
				data.user.mFollowers_count = this.parse.getText();
			} else if ("friends_count".equals(namefield)) {
				data.user.mFriends_count = this.parse.getText();
			} else if ("listed_count".equals(namefield)) {
				data.user.mListed_count = this.parse.getText();
			} else if ("created_at".equals(namefield)) {
				data.user.mCreated_at = this.parse.getText();
			} else if ("time_zone".equals(namefield)) {
				data.user.mTime_zone = this.parse.getText();
			} else if ("statuses_count".equals(namefield)) {
				data.user.mStatuses_count = this.parse.getText();
			} else if ("status".equals(namefield)) {
				if (this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					// The nested status goes back through parseStatus with mReTweet already true,
					// so it leaves id and text alone. Only its created_at, source and entities
					// take effect, and its user sets just mReTweetByUser.
					parseStatus(data, item);
				}
			} else {
				this.parse.skipChildren();
			}
		}
	}
	
	/**
	 * Advances token by token, nested values included, until the current name equals fieldname,
	 * returning true with the parser on that field name. It returns false at the first END_OBJECT
	 * reached, which can be a nested object's end.
	 */
	protected boolean JumpToField(String fieldname) throws JsonParseException, IOException {
		while (this.parse.nextToken() != JsonToken.END_OBJECT) {
			String key = this.parse.getCurrentName();
			if (fieldname.equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both implementations here return null when the stream could not be opened.
	 */
	public abstract TweetsData parse();
}
