/*
 * Performs one authenticated form POST on a worker thread and reports the outcome to mHandler,
 * handling non-200 statuses the same way GetThread does. Before sending, it copies the caller's
 * name/value pairs, replacing each value through ShortenLink when a link-shortening API is
 * configured. It then encodes the pairs as a UTF-8 form body. A 200 reply goes back under mID: raw
 * replies also carry the ID under "id", and decoded ones are parsed in the lists format.
 */
package tice.twitterwalk.Threads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.ShortenLink;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TweetsDataDecoder;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.Utils;

/**
 * Sends a form-encoded POST and reports to mHandler like GetThread. The reply is the raw body text
 * unless SetDecodeReply(true) was called.
 */
public class PostThread extends DefaultThread {

    private HttpPost httppost;
    private List<NameValuePair> mPostvalues;
    /**
     * Set before start; run reads it once, after the response arrives.
     */
    private boolean mDecodeReply = false;

    public PostThread(Context context, Handler h, DefaultHttpClient httpClient, HttpPost httppost, List<NameValuePair> postvalues, int ID) {
        super(context, h, httpClient, ID);
        this.httppost = httppost;
        this.mPostvalues = postvalues;
    }

    public void SetDecodeReply(boolean decode) {
        this.mDecodeReply = decode;
    }

    @Override
    public void run() {
        App app = (App) mContext.getApplicationContext();
        Bundle b = new Bundle();
        try {
            String data;
            // The pairs go into a fresh list, so shortening never rewrites mPostvalues itself.
            List<NameValuePair> postvalues = new ArrayList<NameValuePair>();
            // Each value is replaced by the result of ShortenLinkFromText while names stay
            // unchanged; null pairs are skipped.
            if (!TextUtils.isEmpty(app._Shortenlinkapi)) {
                for (int i = 0; i < mPostvalues.size(); i++) {
                    NameValuePair pair = mPostvalues.get(i);
                    if (pair == null)
                        continue;
                    String name = pair.getName();
                    String value = ShortenLink.ShortenLinkFromText(app, pair.getValue());
                    postvalues.add(new BasicNameValuePair(name, value));
                }
            } else {
                postvalues.addAll(mPostvalues);
            }
            if (!TextUtils.isEmpty(app._Consumer.getTokenSecret())) {
                // The form entity is attached before signing so that the signer can see the body
                // parameters, which OAuth 1.0 includes in the signature for form-encoded bodies.
                httppost.setEntity(new UrlEncodedFormEntity(postvalues, "UTF-8"));
                app._Consumer.sign(app._Baseapi, "https", "api.twitter.com/1", httppost);
            } else {
                // Without a token secret, the stored username and password are set first and the
                // body is attached afterwards.
                Utils.SetCredentials(httppost, app._Username, app._Password);
                httppost.setEntity(new UrlEncodedFormEntity(postvalues, "UTF-8"));
            }

            HttpResponse response = httpClient.execute(httppost);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // Same 404 rule as GetThread: with reporting off, the receiver gets mID,
                // httpstatus 404 and any return data.
                if (!mReportError && status == HttpStatus.SC_NOT_FOUND) {
                    // The body is not read, so it is consumed to hand the connection back.
                    EntityUtils.consume(response.getEntity());
                    if (mReturn)
                        b.putString("data", mReturnData);
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(response.getStatusLine().getReasonPhrase());
                    HttpEntity entity = response.getEntity();
                    data = Utils.inputStreamToString(entity);
                    builder.append(":").append(Utils.DecodeJSON(data));
                    b.putString("value", builder.toString());
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, 1, b);
                }
            } else {
                HttpEntity entity = response.getEntity();
                // The body text goes back unparsed, and "id" repeats mID widened to a long.
                if (!this.mDecodeReply) {
                    data = Utils.inputStreamToString(entity);
                    b.putString("value", data);
                    b.putLong("id", mID);
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                } else {
                    TweetsDataDecoder decoder = new TweetsDataDecoder();
                    // The format is fixed to FORMAT_LISTS here, and a decoder error is thrown
                    // whatever mReportError says, so it always arrives as message 1.
                    TweetsData retdata = decoder.Decoder(TweetsDataDecoder.FORMAT_LISTS, mHandler, mID, entity, app._RemoveAD);
                    if (retdata.mError != null)
                        throw new Exception(retdata.mError);
                    b.putSerializable("value", retdata);
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                }
            }
        } catch (Exception e) {
            // Aborting frees the connection; the text sent is the exception's localized message.
            httppost.abort();
            Bundle b1 = new Bundle();
            b1.putString("value", e.getLocalizedMessage());
            TwitterAPI.SendMessage(mHandler, 1, b1);
        }
    }
}
