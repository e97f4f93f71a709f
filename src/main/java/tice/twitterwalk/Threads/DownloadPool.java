/*
 * Queues image download requests and hands them in order to FetchImage threads, keeping at most
 * MAX_THREAD_COUNT running at once. Push appends a DownloadPiece and wakes the run loop. The loop
 * waits until the queue is non-empty and a slot is free, then pops the oldest piece and passes it
 * to FrechImg_Impl. That method skips the fetch when a cached file of that name in the icon
 * directory is younger than the piece's expiration; otherwise it takes a slot and starts a fetch.
 * The queue and the active count share this object's monitor, and ActiveThread_Pop has to be
 * called when a fetch ends, or the loop stays blocked once both slots are taken.
 */
package tice.twitterwalk.Threads;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.Utils;

public class DownloadPool extends Thread {
    private App mContext;
    /**
     * Two days in milliseconds: 172800000 / 3600000 = 48 hours.
     */
    public static final int DEFAULT_EXPIRATION = 172800000;
    private ArrayList<DownloadPiece> mQuery;
    private DefaultHttpClient httpClient;
    private static final int MAX_THREAD_COUNT = 2;
    /**
     * Counts fetches that have started and not yet been released through ActiveThread_Pop; the run
     * loop blocks while it equals MAX_THREAD_COUNT.
     */
    private int mActiveThread = 0;

    public DownloadPool(App context) {
        mQuery = new ArrayList<DownloadPiece>();
        // Pooled connections, since up to MAX_THREAD_COUNT fetches share this client at once.
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        this.mContext = context;
    }

    @Override
    public synchronized void run() {
        // run holds the monitor for its whole life; wait() releases it so that Push and
        // ActiveThread_Pop can get in and notify.
        while (true) {
            notifyAll();
            while (GetCount() == 0 || GetThreadCount() == MAX_THREAD_COUNT) {
                try {
                    wait();
                } catch (InterruptedException e) {

                }
            }
            // Pop is only reached with a non-empty queue, so get(0) has an element to return.
            DownloadPiece p = Pop();
            FrechImg_Impl(p.handler, p.uri, p.name, p.expiration);
        }
    }

    public synchronized int GetCount() {
        return mQuery.size();
    }

    public synchronized DownloadPiece Get(int i) {
        // An index at or past the end gives null instead of throwing.
        return i >= mQuery.size() ? null : mQuery.get(i);
    }

    public synchronized DownloadPiece Pop() {
        DownloadPiece ret = mQuery.get(0);
        mQuery.remove(0);
        return ret;
    }

    public synchronized void Push(Handler handler, String uri, String name, int expiration) {
        mQuery.add(new DownloadPiece(handler, uri, name, expiration));
        notifyAll();
    }

    public synchronized int GetThreadCount() {
        return mActiveThread;
    }

    public synchronized void ActiveThread_Push() {
        mActiveThread++;
    }

    public synchronized void ActiveThread_Pop() {
        mActiveThread--;
        notifyAll();
    }

    private synchronized void FrechImg_Impl(Handler handler, String uri, String name, int expiration) {
        if (uri == null || name == null)
            return;
        String filename = String.format("%s/%s", Utils.GetStringIconDir(mContext), name);
        File file = new File(filename);
        if (file.isFile()) {
            Date now = new Date();
            long filetime = file.lastModified();
            // Example: with the default 172800000 ms, a file written three days ago (259200000 ms
            // old) is fetched again; a file written one day ago is left alone and no fetch starts.
            if (now.getTime() - filetime >= expiration) {
                mContext.mDownloadPool.ActiveThread_Push();
                // Uri.encode leaves ':' and '/' as they are, so the scheme and path separators
                // survive, and percent-encodes the other reserved characters.
                HttpGet request = new HttpGet(Uri.encode(uri, ":/"));
                FetchImage thread = new FetchImage(mContext, handler, httpClient, request, 33, name);
                // MIN_PRIORITY + 1 is 2 on the 1 to 10 scale, so fetches yield to other work.
                thread.setPriority(Thread.MIN_PRIORITY + 1);
                thread.start();

            }
        } else {
            mContext.mDownloadPool.ActiveThread_Push();
            HttpGet request = new HttpGet(Uri.encode(uri, ":/"));
            FetchImage thread = new FetchImage(mContext, handler, httpClient, request, 33, name);
            thread.setPriority(Thread.MIN_PRIORITY + 1);
            thread.start();
        }
    }

    /**
     * One queued request; run reads its fields directly.
     */
    public class DownloadPiece {

        public DownloadPiece(Handler handler, String uri, String name, int expiration) {
            this.uri = uri;
            this.name = name;
            this.handler = handler;
            this.expiration = expiration;
        }

        public String uri;
        public String name;
        Handler handler;
        public int expiration;

    }
}
