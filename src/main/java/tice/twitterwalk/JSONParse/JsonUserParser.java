package tice.twitterwalk.JSONParse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonToken;

import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.UserData;

/**
 * Json解析，获取指定用户
 */
public class JsonUserParser extends JsonDefaultParser {
    public JsonUserParser(final InputStream is) {
        super(is);
    }

    /**
     * Returns null if no parser was created or nextToken throws. Once parsing starts, the result
     * has an empty items list and a UserData that parseUser fills. An exception after that point
     * still returns the partly filled data; the parser is closed either way.
     */
    @Override
    public TweetsData parse() {
        TweetsData data = null;
        if (parse != null) {
            try {
                TwitterItem tmpitem = new TwitterItem();
                parse.nextToken();
                data = new TweetsData();
                data.items = new ArrayList<TwitterItem>();
                data.user = new UserData();
                // Only a top-level JSON object is read. Any other first token gives back empty
                // data.
                if (parse.getCurrentToken() == JsonToken.START_OBJECT) {
                    parseUser(data, tmpitem, false);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closed on every path, so an error does not leave the stream open.
                try {
                    parse.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
