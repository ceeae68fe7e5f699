/*
 * Multipart body part over an input stream whose charset and MIME type are set by the caller,
 * defaulting to no charset and application/octet-stream, and whose length is estimated from the
 * stream when the base part reports it as unknown.
 */
package app.http;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamEntity2 extends InputStreamBody {
	
	private String charset = null;
	private String mimeType = "application/octet-stream";
	
	//create an entity from inputstream
	public InputStreamEntity2(InputStream is, String fileName) {
		super(is, fileName);		
	}
	
	public void setCharset(String str) {
		charset=str;
	}
	
	@Override
	public String getCharset() {
		return charset;
	}
	
	public void setMimeType(String contentType) {
		mimeType=contentType;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public long getContentLength() {
		// available() counts only the bytes readable without blocking; if it throws, the trace is
		// printed and the negative length is returned.
		long length = super.getContentLength();
		if (length < 0) { //unknown length: fall back to the bytes available in the stream
			try {
				length = super.getInputStream().available();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return length;
	}
}
