/*
 * Performs one authenticated GET on a worker thread, decodes a successful body with
 * TweetsDataDecoder in the caller's format and posts the result as a Bundle to mHandler under mID.
 * Failures are sent as message 1 with their text under "value". The exception is a 404 or a
 * decoder error while error reporting is off: that goes back under mID with only the status and
 * any return data. Every reply sent from the try block carries "httpstatus".
 */
package tice.twitterwalk.Threads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TweetsDataDecoder;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.Utils;

public class GetThread extends DefaultThread {

    private HttpGet httpget;
    private int mFormat;

    public GetThread(Context context, int format, Handler h, DefaultHttpClient httpClient, HttpGet httpget, int ID) {
        super(context, h, httpClient, ID);
        this.httpget = httpget;
        mFormat = format;
    }

    @Override
    public void run() {
        App app = (App) mContext.getApplicationContext();
        Bundle b = new Bundle();
        try {
            // If an OAuth token secret is stored, the request is signed; without one, the stored
            // username and password are set on the request instead.
            if (!TextUtils.isEmpty(app._Consumer.getTokenSecret())) {
                app._Consumer.sign(app._Baseapi, "https", "api.twitter.com/1", httpget);
            } else {
                Utils.SetCredentials(httpget, app._Username, app._Password);
            }
            HttpResponse response = httpClient.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // With reporting off, a 404 counts as a normal answer rather than an error: the
                // receiver sees mID with httpstatus 404 and no "value".
                if (!mReportError && status == HttpStatus.SC_NOT_FOUND) {
                    // The body is not read, so it is consumed to hand the connection back.
                    EntityUtils.consume(response.getEntity());
                    if (mReturn)
                        b.putString("data", mReturnData);
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                } else {
                    // Any other status becomes its reason phrase, for example "Unauthorized",
                    // followed by ":" and the decoded error body, sent as message 1.
                    StringBuilder builder = new StringBuilder();
                    builder.append(response.getStatusLine().getReasonPhrase());
                    HttpEntity entity = response.getEntity();
                    String data = Utils.inputStreamToString(entity);
                    builder.append(":").append(Utils.DecodeJSON(data));
                    b.putString("value", builder.toString());
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, 1, b);
                }
            } else {

                // NORM_PRIORITY - 1 is 4, one step below normal, for the decode.
                setPriority(Thread.NORM_PRIORITY - 1);
                HttpEntity entity = response.getEntity();
                TweetsDataDecoder decoder = new TweetsDataDecoder();
                TweetsData value = decoder.Decoder(mFormat, mHandler, mID, entity, app._RemoveAD);
                if (value.mError == null) {
                    b.putSerializable("value", value);
                    if (mReturn)
                        b.putString("data", mReturnData);
                    b.putInt("httpstatus", status);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                } else {
                    // With reporting on, the decoder error is thrown and reaches the handler as
                    // message 1 through the catch. With it off, the error is reported like a 404,
                    // so the caller sees an empty result.
                    if (mReportError)
                        throw new Exception(value.mError);
                    if (mReturn)
                        b.putString("data", mReturnData);
                    b.putInt("httpstatus", HttpStatus.SC_NOT_FOUND);
                    TwitterAPI.SendMessage(mHandler, mID, b);
                }
            }
        } catch (Exception e) {
            // Aborting releases the connection that the failed request may still hold in the
            // shared client.
            httpget.abort();
            Bundle b1 = new Bundle();
            b1.putString("value", e.getMessage());
            TwitterAPI.SendMessage(mHandler, 1, b1);
        }
    }
}
