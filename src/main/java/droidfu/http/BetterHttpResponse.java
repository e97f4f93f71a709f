package droidfu.http;

import java.io.IOException;

/**
 * The answer to a BetterHttpRequest: its status code and its body, read in full.
 */
public interface BetterHttpResponse {

	public int getStatusCode();

	public byte[] getResponseBodyAsBytes() throws IOException;

	/**
	 * Decodes the body with the charset of its Content-Type, or UTF-8 when none is given.
	 */
	public String getResponseBodyAsString() throws IOException;
}
