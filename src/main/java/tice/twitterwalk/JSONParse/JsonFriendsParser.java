/*
 * Reads a cursor-paged user list: finds the users array, turns each user object into a TwitterItem
 * through parseUser, and records the next and previous cursors.
 */
package tice.twitterwalk.JSONParse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonToken;

import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.UserData;

public class JsonFriendsParser extends JsonDefaultParser{
	public JsonFriendsParser(InputStream in) {
		super(in);
	}
	@Override
	public TweetsData parse() {
		TweetsData data = null;
		if (this.parse != null) {
			try {
				// Returns null when no users field is found before the first closing brace.
				if(JumpToField("users")) {
					this.parse.nextToken(); //move to the users array
					data = new TweetsData();
					data.items = new ArrayList<TwitterItem>();
					data.user = new UserData();
					// Walks the remaining tokens up to the root object's end: user objects, the
					// array's closing bracket and the cursor fields, in whatever order they come.
					while(this.parse.nextToken() != JsonToken.END_OBJECT) {
						String namefield = this.parse.getCurrentName();
						if("next_cursor".equals(namefield)) {
							this.parse.nextToken();
							data.mNext_cursor = this.parse.getText();
						} else if("previous_cursor".equals(namefield)) {
							this.parse.nextToken();
							data.mPrevious_cursor = this.parse.getText();
						} else {
							if(this.parse.getCurrentToken() == JsonToken.START_OBJECT){
								TwitterItem item = new TwitterItem();
								// With bstatus false every field is written; all users share
								// data.user, so it ends up holding the last user's fields.
								parseUser(data,item,false);
								if(this.parse.getCurrentToken() == JsonToken.END_OBJECT) {
									data.items.add(item);
								} 
							}
						}
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed on every path, so an error does not leave the stream open.
				try {
					this.parse.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		// After a parse error, data still holds the users read so far.
		return data;
	}	
}
