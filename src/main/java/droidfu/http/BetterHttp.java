package droidfu.http;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Static entry point for HTTP GETs: one shared client, default headers added to every request, the
 * system proxy, and an optional in-memory response cache.
 */
public class BetterHttp {

	private static final int MAX_CONNECTIONS = 10;
	private static final int DEFAULT_PROXY_PORT = 80;

	private static final Map<String, String> defaultHeaders = new ConcurrentHashMap<String, String>();

	private static volatile HttpHost proxy;
	private static CloseableHttpClient httpClient;

	// url -> cached answer; null until enableResponseCache
	private static Map<String, CacheEntry> responseCache;
	private static long cacheTtlMillis;

	static {
		updateProxySettings();
	}

	/**
	 * Nothing here needs a context: the proxy comes from system properties and the cache lives in
	 * memory. Kept for the connectivity receiver, which hands one over first.
	 */
	public static void setContext(Context context) {
	}

	/**
	 * Reads the system HTTP proxy (Android keeps the global proxy in the http.proxyHost and
	 * http.proxyPort system properties). Without one, requests go direct.
	 */
	public static void updateProxySettings() {
		final String host = System.getProperty("http.proxyHost");
		if (host == null || host.length() == 0) {
			proxy = null;
			return;
		}
		int port = DEFAULT_PROXY_PORT;
		try {
			port = Integer.parseInt(System.getProperty("http.proxyPort", "").trim());
		} catch (NumberFormatException e) {
		}
		proxy = new HttpHost(host, port);
	}

	static HttpHost getProxy() {
		return proxy;
	}

	/**
	 * Turns on the response cache for requests made with cached = true. The cache lives in memory
	 * only, so maxConcurrentThreads and diskCacheStorageDevice are not used. Calling it again keeps
	 * the cached answers and sets the new lifetime.
	 */
	public static synchronized void enableResponseCache(Context context, int initialCapacity,
			long expirationInMinutes, int maxConcurrentThreads, int diskCacheStorageDevice) {
		if (responseCache == null) {
			responseCache = new HashMap<String, CacheEntry>(initialCapacity);
		}
		cacheTtlMillis = expirationInMinutes * 60L * 1000L;
	}

	/**
	 * Sent with every later request that does not set the header itself.
	 */
	public static void setDefaultHeader(String header, String value) {
		defaultHeaders.put(header, value);
	}

	static Map<String, String> getDefaultHeaders() {
		return defaultHeaders;
	}

	/**
	 * A GET of url; with cached, a fresh cached answer is returned instead of a new request, and a
	 * successful answer is cached (only once enableResponseCache was called).
	 */
	public static BetterHttpRequest get(String url, boolean cached) {
		return new BetterHttpGet(url, cached);
	}

	// httpclient's default SSLConnectionSocketFactory cannot even load next to the platform's own
	// org.apache.http.conn.ssl classes (NoSuchFieldError INSTANCE), so https uses the JDK's factory.
	private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			return createLayeredSocket(PlainConnectionSocketFactory.INSTANCE.connectSocket(timeout, sock,
					host, remote, local, context), host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			final SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	};

	static synchronized CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			// BetterHttpGet does its own retries
			httpClient = HttpClients.custom().setMaxConnTotal(MAX_CONNECTIONS)
					.setMaxConnPerRoute(MAX_CONNECTIONS).disableAutomaticRetries()
					.disableCookieManagement().setSSLSocketFactory(TLS).build();
		}
		return httpClient;
	}

	static synchronized BetterHttpResponse getCachedResponse(String url) {
		if (responseCache == null) {
			return null;
		}
		final CacheEntry entry = responseCache.get(url);
		if (entry == null) {
			return null;
		}
		if (System.currentTimeMillis() - entry.storedAt > cacheTtlMillis) {
			responseCache.remove(url);
			return null;
		}
		return entry.response;
	}

	static synchronized void putCachedResponse(String url, BetterHttpResponse response) {
		if (responseCache != null) {
			responseCache.put(url, new CacheEntry(response, System.currentTimeMillis()));
		}
	}

	private static final class CacheEntry {
		final BetterHttpResponse response;
		final long storedAt;

		CacheEntry(BetterHttpResponse response, long storedAt) {
			this.response = response;
			this.storedAt = storedAt;
		}
	}
}
