/*
 * Checks a set of credentials by performing one GET on a worker thread, decoding the reply with
 * TweetsDataDecoder and posting the result to mHandler under mID. It follows GetThread with three
 * differences. Basic credentials come from the constructor rather than the App. Every non-200
 * status is handled alike. No reply carries "httpstatus" or return data.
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

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TweetsDataDecoder;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.Utils;

public class VerifyThread extends DefaultThread {

    private HttpGet httpget;
    private int mFormat;
    /**
     * Used only when no OAuth token secret is stored.
     */
    private String mUser;
    private String mPass;

    public VerifyThread(Context context, int format, Handler h, DefaultHttpClient httpClient, HttpGet httpget, int ID, String user, String pass) {
        super(context, h, httpClient, ID);
        this.httpget = httpget;
        mFormat = format;
        this.mUser = user;
        this.mPass = pass;
    }

    @Override
    public void run() {
        App app = (App) mContext.getApplicationContext();
        Bundle b = new Bundle();
        try {
            if (!TextUtils.isEmpty(app._Consumer.getTokenSecret())) {
                app._Consumer.sign(app._Baseapi, "https", "api.twitter.com/1", httpget);
            } else {
                // Uses the user and password passed to the constructor, so credentials not yet
                // stored in the App can be tried.
                Utils.SetCredentials(httpget, mUser, mPass);
            }
            HttpResponse response = httpClient.execute(httpget);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // With reporting off, any non-200 status sends mID with a null Bundle, so the
                // receiver has to accept a message that carries no data.
                if (!mReportError) {
                    TwitterAPI.SendMessage(mHandler, mID, null);
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(response.getStatusLine().getReasonPhrase());
                    HttpEntity entity = response.getEntity();
                    String data = Utils.inputStreamToString(entity);
                    builder.append(":").append(Utils.DecodeJSON(data));
                    b.putString("value", builder.toString());
                    TwitterAPI.SendMessage(mHandler, 1, b);
                }
            } else {
                // Drops one step below normal priority, to 4, while decoding.
                setPriority(Thread.NORM_PRIORITY - 1);
                HttpEntity entity = response.getEntity();
                TweetsDataDecoder decoder = new TweetsDataDecoder();
                TweetsData value = decoder.Decoder(mFormat, mHandler, mID, entity, app._RemoveAD);
                // A decoder error is thrown regardless of mReportError and reaches the handler as
                // message 1.
                if (value.mError != null)
                    throw new Exception(value.mError);
                b.putSerializable("value", value);
                TwitterAPI.SendMessage(mHandler, mID, b);
            }
        } catch (Exception e) {
            httpget.abort();
            Bundle b1 = new Bundle();
            b1.putString("value", e.getMessage());
            TwitterAPI.SendMessage(mHandler, 1, b1);
        }
    }
}
