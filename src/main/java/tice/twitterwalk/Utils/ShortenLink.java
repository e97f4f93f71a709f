package tice.twitterwalk.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import android.text.TextUtils;

import tice.twitterwalk.App;

/**
 * Replaces the http(s) links of a text with short ones. The service is app._Shortenlinkapi, e.g.
 * "http://host/shorten?url=": a GET to it plus the encoded link answers the short link as plain text.
 * A link whose request fails keeps its long form.
 */
public class ShortenLink {

	public static String ShortenLinkFromText(App app, String text) {
		String api = app._Shortenlinkapi;
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(api))
			return text;
		// App.LoadSettings keeps the setting trimmed.
		if (!api.contains("://"))
			api = "http://" + api;

		Matcher m = App.pLink.matcher(text);
		StringBuffer sb = new StringBuffer();
		// pLink matches only links that start with http:// or https://.
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(shorten(api, m.group())));
		m.appendTail(sb);
		return sb.toString();
	}

	private static String shorten(String api, String link) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(api + URLEncoder.encode(link, "UTF-8")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() / 100 != 2)
				return link;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			String s = out.toString("UTF-8").trim();
			// Only a single http(s) URL counts as an answer; anything else (an error page) keeps the link.
			if (s.matches("(?i)https?://\\S+"))
				return s;
		} catch (Exception e) {
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return link;
	}
}
