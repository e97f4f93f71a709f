/*
 * Fluent HTTP request: expecting, retries and withTimeout each return a BetterHttpRequest, so
 * calls chain before send; unwrap exposes the underlying Apache request.
 */
package droidfu.http;

import java.net.ConnectException;

import org.apache.http.client.methods.HttpUriRequest;

public interface BetterHttpRequest {

	public BetterHttpRequest expecting(Integer... expectedStatusCodes);
	public BetterHttpRequest retries(int retries);
	public BetterHttpRequest withTimeout(int timeoutMillis);
	public BetterHttpResponse send() throws ConnectException;

	public String getRequestUrl();
	public HttpUriRequest unwrap();
}
