/*
 * Holds a stream to send as the reply body, with its Content-Type and Content-Disposition values.
 */
package z9.webapp.servlets.jsonapi;

import java.io.InputStream;

/**
 * A reply streamed as it is, with its content type and content disposition (e.g. a file to save).
 */
public class InputStreamResult {

	/**
	 * Fields are public and final, so they are fixed once the result is built. Closing the stream
	 * is left to whoever sends it.
	 */
	public final String contentType;
	public final InputStream inputStream;
	public final String contentDisposition;

	public InputStreamResult(String contentType, InputStream inputStream, String contentDisposition) {
		this.contentType = contentType;
		this.inputStream = inputStream;
		this.contentDisposition = contentDisposition;
	}
}
