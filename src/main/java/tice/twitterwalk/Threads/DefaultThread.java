/*
 * Base class for the request threads: it holds the context, the reply Handler, the shared HTTP
 * client and the message ID that subclasses post their results under, plus two switches that their
 * run methods read.
 */
package tice.twitterwalk.Threads;

import android.content.Context;
import android.os.Handler;

import org.apache.http.impl.client.DefaultHttpClient;

public class DefaultThread extends Thread {
    protected Context mContext;
    protected Handler mHandler;
    protected int mID;
    protected DefaultHttpClient httpClient;
    protected boolean mReportError;
    protected boolean mReturn = false;
    protected String mReturnData=null;
    
    public DefaultThread(Context context,Handler h,DefaultHttpClient httpClient,int ID)
    {
        mContext = context;
        mHandler = h;
        this.httpClient = httpClient;
        mID = ID;
        // Errors are reported unless SetReportError(false) is called before start.
        mReportError = true;
    }
    public void SetReportError(boolean report)
    {
        this.mReportError = report;
    }
    /**
     * Sets mReturn so that replies which check it echo this string back under the "data" key.
     */
    public void SetReturnData(String listid)
    {
        mReturn = true;
        mReturnData = listid;
    }
}
