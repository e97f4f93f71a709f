/*
 * Adapts an Apache HttpGet to signpost's HttpRequest interface. The signer can then read the
 * method, URL and headers, and write headers straight onto the wrapped request. A GET carries no
 * body, so the payload and the content type are reported as null.
 */
package oauth.signpost.basic;

import java.io.IOException;
import java.io.InputStream;

import oauth.signpost.http.HttpRequest;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

public class HttpGetRequestAdapter implements HttpRequest {

    /**
     * The wrapped request itself: headers set through this adapter change it in place.
     */
    protected HttpGet connection;
    
    public HttpGetRequestAdapter(HttpGet connection) {
        this.connection = connection;
    }
    
    /* (non-Javadoc)
     * @see oauth.signpost.http.HttpRequest#getMethod()
     */
    public String getMethod() {
        return connection.getMethod();
    }
    
    /* (non-Javadoc)
	 * @see oauth.signpost.http.HttpRequest#getRequestUrl()
	 */
	public String getRequestUrl() {
        return connection.getURI().toString();
    }

	/* (non-Javadoc)
	 * @see oauth.signpost.http.HttpRequest#setHeader(java.lang.String, java.lang.String)
	 */
	public void setHeader(String name, String value) {
        // Replaces an existing header of the same name, or adds one if none exists.
        connection.setHeader(name, value);
    }

	/* (non-Javadoc)
	 * @see oauth.signpost.http.HttpRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
        // With repeated headers the last one wins; a missing header gives null instead of
        // throwing.
        Header header = connection.getLastHeader(name);
        return header == null ? null : header.getValue();
    }

    /* (non-Javadoc)
     * @see oauth.signpost.http.HttpRequest#getMessagePayload()
     */
    public InputStream getMessagePayload() throws IOException {
        return null;
    }

    /* (non-Javadoc)
     * @see oauth.signpost.http.HttpRequest#getContentType()
     */
    public String getContentType() {
        return null;
    }
}
