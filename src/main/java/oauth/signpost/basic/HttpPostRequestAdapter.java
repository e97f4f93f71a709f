package oauth.signpost.basic;

import java.io.IOException;
import java.io.InputStream;

import oauth.signpost.http.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Adapts an HttpPost to signpost's HttpRequest; unlike the GET adapter it exposes the request
 * entity.
 */
public class HttpPostRequestAdapter implements HttpRequest {

    protected HttpPost connection;
    
    public HttpPostRequestAdapter(HttpPost connection) {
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
        // Replaces any existing header of this name instead of adding another.
        connection.setHeader(name, value);
    }

	/* (non-Javadoc)
	 * @see oauth.signpost.http.HttpRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
        // With repeated headers of this name the last one wins; absent gives null.
        Header header = connection.getLastHeader(name);
        return header == null ? null : header.getValue();
    }

    /* (non-Javadoc)
     * @see oauth.signpost.http.HttpRequest#getMessagePayload()
     */
    public InputStream getMessagePayload() throws IOException {
    	// Expects an entity to be set; there is no null check here, unlike getContentType.
    	HttpEntity entity = connection.getEntity();
    	return entity.getContent();
    }

    /* (non-Javadoc)
     * @see oauth.signpost.http.HttpRequest#getContentType()
     */
    public String getContentType() {
    	HttpEntity entity = connection.getEntity();
    	// Returns null when no entity is set or the entity has no Content-Type header; otherwise
    	// reads that header's value.
    	Header type = (entity == null ? null : entity.getContentType());
    	return (type == null ? null : type.getValue());
    }
}
