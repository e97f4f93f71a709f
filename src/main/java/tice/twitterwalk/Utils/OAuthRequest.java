/*
 * Gets an OAuth access token and secret for an account in one of two ways: an xAuth exchange that
 * sends the username and password straight to the access-token endpoint, or a PIN flow that
 * fetches the authorize page, pulls its hidden form tokens, posts the credentials back and reads
 * the PIN from the reply. Both methods first clear the token pair held on app and its consumer. On
 * success they write the new pair to the account table through _DBHelper.updateAccounts with an
 * empty password, then set it back on app and the consumer. Signpost and I/O failures go through
 * SendErrorMessage, which posts message 1 with the error text to the handler and yields false.
 * findToken, findPINCode and convertStreamToString are the HTML helpers the PIN flow relies on.
 */
package tice.twitterwalk.Utils;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.basic.XAuthExchange;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import tice.twitterwalk.App;

public class OAuthRequest {

	/**
	 * Returns true only when both token and secret come back non-empty and are stored; a null
	 * _DBHelper or _Consumer, or an empty token or secret, returns false without any handler
	 * message.
	 */
	public boolean requestxAuthToken(Handler handler, App app, String BaseUri, String username, String password) {
		boolean ret = false;
		
		if((app._DBHelper != null)&&(app._Consumer != null)) {
			try {
				String token = "";
				String tokensecret = "";
				
				
				// The token pair is cleared before the exchange so the xAuth request is not signed
				// with a previous account's token.
				app._Token = "";
				app._TokenSecret = "";
				app._Consumer.setTokenWithSecret(app._Token, app._TokenSecret);
				
				if(BaseUri.contains("api.twitter.com")) {
					BaseUri = "https://api.twitter.com";
				}
				
				// Of this provider only the access-token URL is used, as the endpoint for the
				// xAuth exchange.
				OAuthProvider provider = new DefaultOAuthProvider(app._Consumer, 
						BaseUri + "/oauth/request_token", 
						BaseUri + "/oauth/access_token", 
						BaseUri + "/oauth/authorize");
				
				// The result is read back from app._Consumer below, so the exchange has to leave
				// the new token pair on that consumer.
				new XAuthExchange(app._Consumer, provider.getAccessTokenEndpointUrl()).retrieveAccessToken(username, password);
								
				token = app._Consumer.getToken();
				tokensecret = app._Consumer.getTokenSecret();
				
				// On these early returns app._Token and app._TokenSecret stay empty and nothing is
				// written to the database.
				if(TextUtils.isEmpty(token)) return false;
				if(TextUtils.isEmpty(tokensecret)) return false;
				
				app._Consumer.setTokenWithSecret(token, tokensecret);
				
				// The password column is written empty, so the credentials are not kept; userid is
				// fixed at "0".
				ContentValues val = new ContentValues();
				val.put("username", username);
				val.put("password", "");
				val.put("token", token);
				val.put("tokensecret", tokensecret);
				val.put("userid", "0");
				val.put("apiaddress", BaseUri);
								
				app._DBHelper.updateAccounts(username, val);
				
				app._Token = token;
				app._TokenSecret = tokensecret;
				app._Consumer.setTokenWithSecret(app._Token, app._TokenSecret);
				ret = true;
				
			} catch (OAuthMessageSignerException e) {
				// Each signpost exception becomes an error message to the handler, and ret is set
				// to false.
				ret = SendErrorMessage(handler, e);
			} catch (OAuthNotAuthorizedException e) {
				ret = SendErrorMessage(handler, e);
			} catch (OAuthExpectationFailedException e) {
				ret = SendErrorMessage(handler, e);
			} catch (OAuthCommunicationException e) {
				ret = SendErrorMessage(handler, e);
			}
			
		}	
		
		return ret;
	}
	
	/**
	 * Unlike requestxAuthToken, a null _DBHelper or _Consumer is reported to the handler as an
	 * IOException message instead of returning false silently.
	 */
	public boolean requestToken(Handler handler, App app, String BaseUri, String username, String password) {
		boolean ret = false;
		
		try {
			if (!((app._DBHelper != null) && (app._Consumer != null))) {
				throw new IOException("Failed to get consumer infomation");
			}
			String OAuthBaseUri = "https://api.twitter.com";
			
			String token = "";
			String tokensecret = "";
			
			
			app._Token = "";
			app._TokenSecret = "";
			app._Consumer.setTokenWithSecret(app._Token, app._TokenSecret);
			
			if("https://api.twitter.com/1".equals(BaseUri)) {
				OAuthBaseUri += "/oauth";
			} else {
				OAuthBaseUri = BaseUri + "/oauth";
			}
			
			Log.d("Twigee", OAuthBaseUri);
			
			OAuthProvider provider = new DefaultOAuthProvider(app._Consumer, 
					OAuthBaseUri + "/request_token",
					OAuthBaseUri + "/access_token",
					OAuthBaseUri + "/authorize");
			
			// "oob" asks for out-of-band PIN verification; the returned authorization URL carries
			// the request token and leads to the login page fetched next.
			String requesturl = provider.retrieveRequestToken("oob");
			
				URL url = new URL(requesturl);
				URLConnection request;
				if(app._Https)
					request = (HttpsURLConnection) url.openConnection();
				else
					request = (HttpURLConnection) url.openConnection();
				request.setRequestProperty("User-Agent", "Twigee");
				request.connect();
				
				// The whole login page is read as text; an empty result, which includes a read
				// that was cut short, ends the flow here.
				String requestresult = convertStreamToString(request.getInputStream());
				if(TextUtils.isEmpty(requestresult)) {
					throw new IOException("Failed to get responses from server");
				}
				
				// Both hidden inputs from the login form have to go back with the credentials for
				// the form post to be accepted.
				String authenticity_token = findToken("authenticity_token", requestresult);
				String oauth_token = findToken("oauth_token", requestresult);
				if(TextUtils.isEmpty(authenticity_token)) {
					throw new IOException("Failed to get token 1");
				}
				if(TextUtils.isEmpty(oauth_token)) {
					throw new IOException("Failed to get token 2");
				}
				
				String postdata = "authenticity_token=" + URLEncoder.encode(authenticity_token, "utf-8");
				String encodedUsername = URLEncoder.encode(username, "utf-8");
				// Java's URLEncoder leaves "*" unescaped, so this step turns it into %2A, e.g.
				// "a*b" becomes "a%2Ab"; the same steps are applied to the password below.
				encodedUsername = encodedUsername.replace("!", "%21");
				encodedUsername = encodedUsername.replace("*", "%2A");
				encodedUsername = encodedUsername.replace("'", "%27");
				encodedUsername = encodedUsername.replace("(", "%28");
				encodedUsername = encodedUsername.replace(")", "%29");
				encodedUsername = encodedUsername.replace("+", "%2B");
				String encodedPassword = URLEncoder.encode(password, "utf-8");
				encodedPassword = encodedPassword.replace("!", "%21");
				encodedPassword = encodedPassword.replace("*", "%2A");
				encodedPassword = encodedPassword.replace("'", "%27");
				encodedPassword = encodedPassword.replace("(", "%28");
				encodedPassword = encodedPassword.replace(")", "%29");
				encodedPassword = encodedPassword.replace("+", "%2B");
								
				// oauth_token is appended as found in the page, without encoding.
				postdata += "&oauth_token=" + oauth_token;
				postdata += "&session[username_or_email]=" + encodedUsername;
				postdata += "&session[password]=" + encodedPassword;
				
				// HTTP POST for OAuth Authorization
				url = new URL(OAuthBaseUri + "/authorize");
				if(app._Https)
					request = (HttpsURLConnection) url.openConnection();
				else
					request = (HttpURLConnection) url.openConnection();
				// Enabling output makes the connection send the form as a POST body.
				request.setDoOutput(true);
				
				// The writer is closed in finally, so the body is fully sent before the response
				// is read.
				OutputStreamWriter wr = new OutputStreamWriter(request.getOutputStream());
				try {
					wr.write(postdata);
					wr.flush();
				} finally {
					wr.close();
				}
				
				String responses = convertStreamToString(request.getInputStream());
				if(TextUtils.isEmpty(responses)) {
					throw new IOException("Failed to get pin code");
				}
				// get pin code
				String pincode = findPINCode(responses);
				
				// Empty when the page has no <code> element, e.g. when the login was rejected.
				if(TextUtils.isEmpty(pincode)) {
					throw new IOException("Failed to get pin code");
				}
				
				// The PIN acts as the OAuth verifier; the exchange leaves the access token on
				// app._Consumer, where it is read back below.
				provider.retrieveAccessToken(pincode);
				
				token = app._Consumer.getToken();
				tokensecret = app._Consumer.getTokenSecret();
				
				if(TextUtils.isEmpty(token)) {
					throw new IOException("Failed to get token 3");
				}
				if(TextUtils.isEmpty(tokensecret)) {
					throw new IOException("Failed to token 4");
				}
				
				app._Consumer.setTokenWithSecret(token, tokensecret);
				
				// Unlike the xAuth path, userid and apiaddress are not written here.
				ContentValues val = new ContentValues();
				val.put("username", username);
				val.put("password", "");
				val.put("token", token);
				val.put("tokensecret", tokensecret);
				
				app._DBHelper.updateAccounts(username, val);
				
				app._Token = token;
				app._TokenSecret = tokensecret;
				app._Consumer.setTokenWithSecret(app._Token, app._TokenSecret);
				ret = true;
			
		} catch (OAuthMessageSignerException e) {
			ret = SendErrorMessage(handler, e);
		} catch (OAuthNotAuthorizedException e) {
			ret = SendErrorMessage(handler, e);
		} catch (OAuthExpectationFailedException e) {
			ret = SendErrorMessage(handler, e);
		} catch (OAuthCommunicationException e) {
			ret = SendErrorMessage(handler, e);
		} catch (MalformedURLException e) {
			// MalformedURLException must come before IOException because it is a subclass; placed
			// after it, this clause would not compile.
			ret = SendErrorMessage(handler, e);
		} catch (IOException e) {
			ret = SendErrorMessage(handler, e);
		}
				
		return ret;
	}
	
	/**
	 * The greedy DOTALL match takes everything from the first <code> to the last </code>, across
	 * lines; closing div tags, line breaks and outer spaces are then removed, e.g. "<code>\n 1234
	 * \n</code>" gives "1234". With no match the result is "".
	 */
	public String findPINCode(String source) {
		
		String value = "";
		
		Pattern codePattern = Pattern.compile("<code>(.*)</code>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher codeMatcher;
		
		codeMatcher = codePattern.matcher(source);
		if(codeMatcher.find()) {
			value = codeMatcher.group(1);
		}
		value = value.replaceAll("</div>", "");
		value = value.replaceAll("\n", "");
		value = value.replaceAll("\r", "");
		value = value.trim();
		
		return value;
		
	}
	
	/**
	 * name goes into the regex unescaped, and the tag must list name before value and end in "/>".
	 * For <input name="oauth_token" value="abc" /> the inner match is value="abc", and
	 * substring(7, length-1) drops the seven characters of value=" and the closing quote, leaving
	 * abc. With no match the result is "".
	 */
	public String findToken(String name, String source) {
		String value = "";
		
		Pattern inputPattern = Pattern.compile("<input[^>]*name=\"" + name + "\"[^>]*value=\"[^\"]*\"[^>]*/>", Pattern.CASE_INSENSITIVE);
		Matcher inputMatcher;
		Pattern valuePattern = Pattern.compile("value=\"[^\"]*\"", Pattern.CASE_INSENSITIVE);
		Matcher valueMatcher;
		
		inputMatcher = inputPattern.matcher(source);
		if(inputMatcher.find()) {
			valueMatcher = valuePattern.matcher(inputMatcher.group());
			if(valueMatcher.find()) {
				value = valueMatcher.group();
				value = value.substring( 7, value.length() -1 );
			}
		}
		
		return value;
	}
	
	// convert from inputstream to string
    public static String convertStreamToString(InputStream is) {
            /*
             * To convert the InputStream to String we use the
             * BufferedReader.readLine() method. We iterate until the BufferedReader
             * return null which means there's no more data to read. Each line will
             * appended to a StringBuilder and returned as String.
             */
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                    while ((line = reader.readLine()) != null) {
                            // readLine drops the original line endings, so every line, the last
                            // one included, ends in "\n" in the result.
                            sb.append(line + "\n");
                    }
            } catch (IOException e) {
                    e.printStackTrace();
                    // A page cut short is not handed on: the callers take an empty one as a failure.
                    sb.setLength(0);
            } finally {
                    try {
                            // The stream is closed whether reading succeeded or not.
                            is.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
           
            return sb.toString();
    }
	
	/**
	 * Always returns false, so a catch block can assign the result straight to ret; the error text
	 * travels under the "value" key with message code 1.
	 */
	private boolean SendErrorMessage(Handler handler, Exception error) {
		Bundle data = new Bundle();
		data.putString("value", error.getLocalizedMessage());
		TwitterAPI.SendMessage(handler, 1, data);
		return false;
	}
}
