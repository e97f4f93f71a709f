package tice.twitterwalk.Utils;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonToken;
import org.json.JSONObject;

import tice.twitterwalk.JSONParse.JsonDefaultParser;
import tice.twitterwalk.JSONParse.JsonFriendsParser;
import tice.twitterwalk.JSONParse.JsonHomeParser;
import tice.twitterwalk.JSONParse.JsonUserParser;

/**
 * Turns a reply body into TweetsData according to its format. It never returns null: a body
 * that cannot be decoded gives a TweetsData with mError set.
 */
public class TweetsDataDecoder {

	/** A status array or one status object (also direct messages): items, user. */
	public static final int FORMAT_STATUSES = 0;
	/** One list object, or a page {lists:[...], next_cursor, previous_cursor}: lists. PostThread decodes with 1. */
	public static final int FORMAT_LISTS = 1;
	/** One user object: user. */
	public static final int FORMAT_USER = 2;
	/** A page {users:[...], next_cursor, previous_cursor}: items, cursors. */
	public static final int FORMAT_USERS = 3;
	/** Search results {results:[...]}: items. */
	public static final int FORMAT_SEARCH = 4;
	/** Trends {trends:{date:[{name, query}]}}: items. */
	public static final int FORMAT_TRENDS = 5;
	/** Any JSON object, kept as it is: mJSONObject. */
	public static final int FORMAT_JSON = 6;
	/** Plain text, trimmed: mData. */
	public static final int FORMAT_TEXT = 7;

	public TweetsDataDecoder() {
	}

	/**
	 * h and id name the request; the decoding does not use them. removeAD is not acted on: the
	 * replies carry no advertisement marker.
	 */
	public TweetsData Decoder(int format, Handler h, int id, HttpEntity entity, boolean removeAD) {
		TweetsData data = null;
		try {
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			InputStream in = new ByteArrayInputStream(body);
			switch (format) {
			case FORMAT_STATUSES:
				data = new JsonHomeParser(in).parse();
				break;
			case FORMAT_USER:
				data = new JsonUserParser(in).parse();
				break;
			case FORMAT_USERS:
				data = new JsonFriendsParser(in).parse();
				break;
			case FORMAT_LISTS:
				data = new Parser(in).parseLists();
				break;
			case FORMAT_SEARCH:
				data = new Parser(in).parseSearch();
				break;
			case FORMAT_TRENDS:
				data = new Parser(in).parseTrends();
				break;
			case FORMAT_JSON:
				data = new TweetsData();
				data.mJSONObject = new JSONObject(new String(body, "UTF-8"));
				break;
			case FORMAT_TEXT:
				data = new TweetsData();
				data.mData = new String(body, "UTF-8").trim();
				break;
			default:
				data = new TweetsData();
				data.mError = "Unknown reply format " + format;
				break;
			}
			if (data == null) {
				data = new TweetsData();
				data.mError = "Failed to decode the reply";
			}
		} catch (Exception e) {
			data = new TweetsData();
			data.mError = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		return data;
	}

	/**
	 * Reads what the JSONParse parsers do not cover, with their helpers (a list's owner goes
	 * through parseUser). Each parseX returns null when the body is not what it expects.
	 */
	private static class Parser extends JsonDefaultParser {

		Parser(InputStream in) {
			super(in);
		}

		@Override
		public TweetsData parse() {
			return null;
		}

		TweetsData parseLists() throws JsonParseException, IOException {
			if (parse == null || parse.nextToken() != JsonToken.START_OBJECT)
				return null;
			TweetsData data = new TweetsData();
			// A page holds its lists under "lists"; otherwise the object is one list.
			ListData single = new ListData();
			single.mUser = new UserData();
			boolean page = false;
			while (parse.nextToken() == JsonToken.FIELD_NAME) {
				String name = parse.getCurrentName();
				JsonToken t = parse.nextToken();
				if ("lists".equals(name) && t == JsonToken.START_ARRAY) {
					page = true;
					while (parse.nextToken() == JsonToken.START_OBJECT) {
						ListData list = new ListData();
						list.mUser = new UserData();
						while (parse.nextToken() == JsonToken.FIELD_NAME) {
							String field = parse.getCurrentName();
							parse.nextToken();
							listField(list, field);
						}
						data.lists.add(list);
					}
				} else if ("next_cursor".equals(name)) {
					data.mNext_cursor = parse.getText();
				} else if ("previous_cursor".equals(name)) {
					data.mPrevious_cursor = parse.getText();
				} else {
					listField(single, name);
				}
			}
			if (!page)
				data.lists.add(single);
			parse.close();
			return data;
		}

		/**
		 * The current token is the value of field. mUri takes the owner's avatar URL: every
		 * reader of ListData uses mUri as the icon of the list (ListsCursorAdapter fills it from
		 * the stored row's icon column), not as the list's path.
		 */
		private void listField(ListData list, String field) throws JsonParseException, IOException {
			if ("user".equals(field) && parse.getCurrentToken() == JsonToken.START_OBJECT) {
				TweetsData owner = new TweetsData();
				owner.user = list.mUser;
				parseUser(owner, new TwitterItem(), false);
				list.mUsername = list.mUser.mScreenname;
				list.mUri = list.mUser.mProfile_image_url;
			} else if (parse.getCurrentToken() == JsonToken.START_OBJECT
					|| parse.getCurrentToken() == JsonToken.START_ARRAY) {
				parse.skipChildren();
			} else if ("id".equals(field)) {
				list.mID = parse.getText();
			} else if ("name".equals(field)) {
				list.mName = parse.getText();
			} else if ("full_name".equals(field)) {
				list.mFullname = parse.getText();
			} else if ("description".equals(field)) {
				list.mDescription = parse.getText();
			} else if ("subscriber_count".equals(field)) {
				list.mSubscriber_count = parse.getText();
			} else if ("member_count".equals(field)) {
				list.mMember_count = parse.getText();
			} else if ("mode".equals(field)) {
				list.mMode = parse.getText();
			}
		}

		TweetsData parseSearch() throws JsonParseException, IOException {
			if (parse == null || parse.nextToken() != JsonToken.START_OBJECT)
				return null;
			TweetsData data = new TweetsData();
			data.user = new UserData();
			while (parse.nextToken() == JsonToken.FIELD_NAME) {
				String name = parse.getCurrentName();
				JsonToken t = parse.nextToken();
				if ("results".equals(name) && t == JsonToken.START_ARRAY) {
					while (parse.nextToken() == JsonToken.START_OBJECT) {
						TwitterItem item = new TwitterItem();
						while (parse.nextToken() == JsonToken.FIELD_NAME) {
							String field = parse.getCurrentName();
							parse.nextToken();
							searchField(item, field);
						}
						data.items.add(item);
					}
				} else {
					parse.skipChildren();
				}
			}
			parse.close();
			return data;
		}

		private void searchField(TwitterItem item, String field) throws JsonParseException, IOException {
			if (parse.getCurrentToken() == JsonToken.START_OBJECT
					|| parse.getCurrentToken() == JsonToken.START_ARRAY) {
				parse.skipChildren();
			} else if ("id".equals(field)) {
				item.mID = parse.getLongValue();
			} else if ("text".equals(field)) {
				String text = parse.getText();
				item.mText = Utils.filterCharactersFromText(text);
				item.mMIMEType = Utils.containPicture(text);
			} else if ("created_at".equals(field)) {
				item.mTime = Date.parse(parse.getText());
			} else if ("from_user".equals(field)) {
				item.mScreenname = parse.getText();
				item.mTitle = item.mScreenname;
			} else if ("profile_image_url".equals(field)) {
				// The same avatar size as the user parsers keep, so the icon cache agrees.
				String url = parse.getText();
				int position = url.lastIndexOf("_normal");
				if (position >= 0)
					url = url.substring(0, position) + "_bigger" + url.substring(position + 7);
				item.mImageurl = url;
			} else if ("source".equals(field)) {
				item.mSource = Utils.filterLinkFromSource(Utils.filterCharactersFromText(parse.getText())
						.replace("&quot;", "\""));
			}
		}

		/**
		 * Every trend of every date, once per name, in the reply's order (most used first). The
		 * times count down from now so that the "time DESC" order of the trend list keeps it.
		 */
		TweetsData parseTrends() throws JsonParseException, IOException {
			if (parse == null || parse.nextToken() != JsonToken.START_OBJECT)
				return null;
			TweetsData data = new TweetsData();
			HashSet<String> seen = new HashSet<String>();
			long now = System.currentTimeMillis();
			while (parse.nextToken() == JsonToken.FIELD_NAME) {
				String name = parse.getCurrentName();
				JsonToken t = parse.nextToken();
				if (!"trends".equals(name) || t != JsonToken.START_OBJECT) {
					parse.skipChildren();
					continue;
				}
				while (parse.nextToken() == JsonToken.FIELD_NAME) {
					if (parse.nextToken() != JsonToken.START_ARRAY) {
						parse.skipChildren();
						continue;
					}
					while (parse.nextToken() == JsonToken.START_OBJECT) {
						TwitterItem item = new TwitterItem();
						while (parse.nextToken() == JsonToken.FIELD_NAME) {
							String field = parse.getCurrentName();
							parse.nextToken();
							if ("name".equals(field)) {
								item.mText = parse.getText();
								item.mTitle = item.mText;
							} else if ("query".equals(field)) {
								item.mQuery = parse.getText();
							} else {
								parse.skipChildren();
							}
						}
						if (item.mText.length() == 0 || !seen.add(item.mText))
							continue;
						if (item.mQuery.length() == 0)
							item.mQuery = item.mText;
						// The list offers "Thread" (a search of mQuery on a trend) only for a non-empty replyid.
						item.mReplyID = item.mQuery;
						// Far above status and list ids, which share the table's id column.
						item.mID = Long.MAX_VALUE - data.items.size();
						item.mTime = now - data.items.size();
						data.items.add(item);
					}
				}
			}
			parse.close();
			return data;
		}
	}
}
