package tice.twitterwalk.Threads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.Utils;

/**
 * Downloads one avatar for DownloadPool into the icon folder as name, then tells the handler
 * under mID (33). A failed download sends nothing and keeps any older file. Whatever happens, the
 * pool's slot is given back.
 */
public class FetchImage extends DefaultThread {

	private HttpGet httpget;
	private String mName;

	public FetchImage(Context context, Handler h, DefaultHttpClient httpClient, HttpGet httpget, int ID, String name) {
		super(context, h, httpClient, ID);
		this.httpget = httpget;
		mName = name;
	}

	@Override
	public void run() {
		try {
			byte[] image = null;
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null)
				image = EntityUtils.toByteArray(entity);
			else
				EntityUtils.consume(entity);
			if (image != null && image.length != 0) {
				// Written beside the icon, then renamed, so a reader never sees half a file.
				File file = new File(Utils.GetStringIconDir(mContext), mName);
				File part = new File(file.getPath() + ".part");
				FileOutputStream out = new FileOutputStream(part);
				try {
					out.write(image);
				} finally {
					out.close();
				}
				if (part.renameTo(file)) {
					Bundle b = new Bundle();
					b.putString("value", mName);
					TwitterAPI.SendMessage(mHandler, mID, b);
				} else {
					part.delete();
				}
			}
		} catch (Exception e) {
			httpget.abort();
		} finally {
			((App) mContext.getApplicationContext()).mDownloadPool.ActiveThread_Pop();
		}
	}
}
