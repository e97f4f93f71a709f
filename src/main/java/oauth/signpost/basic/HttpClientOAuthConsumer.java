package oauth.signpost.basic;

import java.net.URI;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SignatureMethod;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs Apache HttpClient requests (HMAC-SHA1) through the two adapters of this package.
 */
public class HttpClientOAuthConsumer extends AbstractOAuthConsumer {

	private static final long serialVersionUID = 1L;

	public HttpClientOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret, SignatureMethod.HMAC_SHA1);
	}

	@Override
	protected HttpRequest wrap(Object request) {
		if (request instanceof HttpGet)
			return new HttpGetRequestAdapter((HttpGet) request);
		if (request instanceof HttpPost)
			return new HttpPostRequestAdapter((HttpPost) request);
		throw new IllegalArgumentException("This consumer expects an HttpGet or HttpPost");
	}

	/**
	 * Signs request as if its URL began with scheme://realHost instead of baseUri, so an API proxy
	 * in baseUri still yields the signature of the real host. For example, with baseUri
	 * "127.0.0.1:8080/1", scheme "https" and realHost "api.twitter.com/1", the request
	 * http://127.0.0.1:8080/1/statuses/home_timeline.json is signed as
	 * https://api.twitter.com/1/statuses/home_timeline.json. baseUri may come with or without its
	 * scheme. A URL that does not start with baseUri is signed as it is. The request keeps its
	 * own URL.
	 */
	public HttpRequest sign(String baseUri, String scheme, String realHost, Object request)
			throws OAuthMessageSignerException, OAuthExpectationFailedException {
		if (!(request instanceof HttpRequestBase) || baseUri == null || realHost == null)
			return sign(request);
		HttpRequestBase req = (HttpRequestBase) request;
		URI original = req.getURI();
		String url = original.toString();
		String base = stripScheme(baseUri.trim());
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		String rest = stripScheme(url);
		if (base.length() == 0 || rest.length() == url.length() || !rest.startsWith(base))
			return sign(request);
		try {
			req.setURI(URI.create(scheme + "://" + realHost + rest.substring(base.length())));
			return sign(request);
		} finally {
			req.setURI(original);
		}
	}

	private static String stripScheme(String url) {
		int i = url.indexOf("://");
		return i < 0 ? url : url.substring(i + 3);
	}
}
