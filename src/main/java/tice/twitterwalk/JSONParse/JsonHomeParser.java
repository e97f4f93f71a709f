/*
 * Parses a timeline response, an array of status objects, into one TwitterItem per status using
 * parseStatus, with all statuses sharing one UserData.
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

public class JsonHomeParser extends JsonDefaultParser{
	public JsonHomeParser(InputStream in) {
		super(in);
	}

	@Override
	public TweetsData parse() {
		TweetsData data = null;
		if (this.parse != null) {
			try {
				data = new TweetsData();
				data.items = new ArrayList<TwitterItem>();
				data.user = new UserData();
				// A bare object with no enclosing array is still read, as the single status the
				// loop starts on.
				if(parse.nextToken() == JsonToken.START_ARRAY) this.parse.nextToken();//skip [
				//one status object per iteration
				while(this.parse.getCurrentToken() == JsonToken.START_OBJECT) {
					TwitterItem item = new TwitterItem();
					parseStatus(data,item);
					if(this.parse.getCurrentToken() == JsonToken.END_OBJECT) {
						item.mText = item.getPrettyText();
						data.items.add(item);
					}
					// Steps to the next START_OBJECT, or to the closing bracket, which ends the
					// loop.
					this.parse.nextToken();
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
		// On a parse error, the items read before it are still returned.
		return data;
	}
}
