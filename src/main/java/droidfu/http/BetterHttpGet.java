/*
 * Runs one GET per send() and turns it into a fully buffered answer. send() first asks
 * BetterHttp's cache when the request is cached. It then puts the timeout and proxy config and
 * BetterHttp's default headers onto the wrapped HttpGet and calls execute() up to retries + 1
 * times until one returns. It checks the status against the expected set and only then stores the
 * answer in the cache. execute() reads the body, gets the charset from charsetOf() and closes the
 * response, so BufferedResponse holds everything the caller reads later.
 */
package droidfu.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * A GET through BetterHttp's shared client. I/O failures are retried; when every attempt fails, or
 * the status is not one of the expected codes (200 unless set), send() throws ConnectException.
 */
class BetterHttpGet implements BetterHttpRequest {

	/**
	 * Two retries means up to three attempts, because the loop in send() runs for attempts 0, 1
	 * and 2.
	 */
	private static final int DEFAULT_RETRIES = 2;
	private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

	private final HttpGet request;
	private final boolean cached;
	private Set<Integer> expectedStatusCodes = Collections.singleton(HttpStatus.SC_OK);
	private int retries = DEFAULT_RETRIES;
	private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

	/**
	 * @throws IllegalArgumentException if url is not a valid URI
	 */
	BetterHttpGet(String url, boolean cached) {
		this.request = new HttpGet(url);
		this.cached = cached;
	}

	public BetterHttpRequest expecting(Integer... expectedStatusCodes) {
		// Replaces the default set rather than adding to it; with no arguments the set is empty
		// and every status makes send() throw.
		this.expectedStatusCodes = new HashSet<Integer>(Arrays.asList(expectedStatusCodes));
		return this;
	}

	public BetterHttpRequest retries(int retries) {
		this.retries = retries;
		return this;
	}

	public BetterHttpRequest withTimeout(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		return this;
	}

	public String getRequestUrl() {
		return request.getURI().toString();
	}

	public HttpUriRequest unwrap() {
		return request;
	}

	public BetterHttpResponse send() throws ConnectException {
		final String url = getRequestUrl();
		if (cached) {
			final BetterHttpResponse hit = BetterHttp.getCachedResponse(url);
			if (hit != null) {
				return hit;
			}
		}

		// Built on each send, so a new timeout, or a proxy read by BetterHttp.updateProxySettings
		// since the last send, is used; a null proxy means a direct connection.
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis)
				.setSocketTimeout(timeoutMillis).setProxy(BetterHttp.getProxy()).build());
		// A header already on the request wins over the default, and defaults set here stay on the
		// request, so a later send keeps their earlier values.
		for (Map.Entry<String, String> header : BetterHttp.getDefaultHeaders().entrySet()) {
			if (!request.containsHeader(header.getKey())) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}

		BetterHttpResponse response = null;
		IOException failure = null;
		// Only IOExceptions are retried: any answer, even one with an unexpected status, ends the
		// loop.
		for (int attempt = 0; response == null && attempt <= retries; attempt++) {
			try {
				response = execute();
			} catch (IOException e) {
				failure = e;
			}
		}
		if (response == null) {
			final ConnectException e = new ConnectException("GET " + url + " failed: " + failure);
			e.initCause(failure);
			throw e;
		}
		// Checked before caching, so an unexpected status is never cached, while a cache hit
		// returns above without this check.
		if (!expectedStatusCodes.contains(response.getStatusCode())) {
			throw new ConnectException("GET " + url + " answered HTTP " + response.getStatusCode());
		}
		if (cached) {
			BetterHttp.putCachedResponse(url, response);
		}
		return response;
	}

	private BetterHttpResponse execute() throws IOException {
		final CloseableHttpResponse answer = BetterHttp.getHttpClient().execute(request);
		try {
			final HttpEntity entity = answer.getEntity();
			// The whole body is read here, before close() in the finally block hands the
			// connection back.
			final byte[] body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);
			return new BufferedResponse(answer.getStatusLine().getStatusCode(), body, charsetOf(entity));
		} finally {
			answer.close();
		}
	}

	private static String charsetOf(HttpEntity entity) {
		try {
			final ContentType type = (entity == null) ? null : ContentType.get(entity);
			final Charset charset = (type == null) ? null : type.getCharset();
			return (charset == null) ? "UTF-8" : charset.name();
		} catch (RuntimeException e) {
			// a malformed Content-Type or an unknown charset
			return "UTF-8";
		}
	}

	/**
	 * The whole body is read before the connection is given back, so the answer can be cached.
	 */
	private static final class BufferedResponse implements BetterHttpResponse {

		private final int statusCode;
		private final byte[] body;
		private final String charset;

		BufferedResponse(int statusCode, byte[] body, String charset) {
			this.statusCode = statusCode;
			this.body = body;
			this.charset = charset;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getResponseBodyAsBytes() {
			// A copy, so a caller cannot change the bytes that a cached answer shares with later
			// callers.
			return body.clone();
		}

		public String getResponseBodyAsString() throws UnsupportedEncodingException {
			return new String(body, charset);
		}
	}
}
