/*
 * Performs the xAuth exchange in one blocking call on a client made for that call alone. The reply
 * is decoded as UTF-8. A 401 becomes OAuthNotAuthorizedException, any other status but 200 an
 * OAuthCommunicationException carrying the status and body, and a reply missing either token field
 * an OAuthExpectationFailedException. I/O errors and a malformed URL are also wrapped as
 * communication failures, and the consumer's token changes only on full success.
 */
package oauth.signpost.basic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * xAuth: trades a user name and password for an access token. It POSTs x_auth_username,
 * x_auth_password and x_auth_mode=client_auth to the access token URL, signed by the consumer,
 * and stores the oauth_token and oauth_token_secret of the form-encoded reply in the consumer.
 */
public class XAuthExchange {

	private OAuthConsumer mConsumer;
	private String mAccessTokenUrl;

	public XAuthExchange(OAuthConsumer consumer, String accessTokenUrl) {
		mConsumer = consumer;
		mAccessTokenUrl = accessTokenUrl;
	}

	public void retrieveAccessToken(String username, String password) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("x_auth_username", username));
		values.add(new BasicNameValuePair("x_auth_password", password));
		values.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(mAccessTokenUrl);
			// The body is set first: the signature covers the form parameters.
			post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			// Signing happens before execute, so a signing failure throws before any request goes
			// out.
			mConsumer.sign(new HttpPostRequestAdapter(post));
			HttpResponse response = client.execute(post);
			// A reply without an entity counts as an empty body; the body is read before the
			// status check so it can go into the error message.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_UNAUTHORIZED)
				throw new OAuthNotAuthorizedException();
			if (status != HttpStatus.SC_OK)
				throw new OAuthCommunicationException(new IOException(status + " " + body));
			Map<String, String> reply = OAuth.toMap(OAuth.decodeForm(body));
			String token = reply.get(OAuth.OAUTH_TOKEN);
			String secret = reply.get(OAuth.OAUTH_TOKEN_SECRET);
			// Both fields must be present; a reply holding only one of them leaves the consumer's
			// old token untouched.
			if (token == null || secret == null)
				throw new OAuthExpectationFailedException("Access token or token secret not set in server reply");
			mConsumer.setTokenWithSecret(token, secret);
		} catch (IOException e) {
			throw new OAuthCommunicationException(e);
		} catch (IllegalArgumentException e) {
			// A malformed access token URL.
			throw new OAuthCommunicationException(e);
		} finally {
			// Runs on every path, success or exception, so each call closes the connections of its
			// own client.
			client.getConnectionManager().shutdown();
		}
	}
}
