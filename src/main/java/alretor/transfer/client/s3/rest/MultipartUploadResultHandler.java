/*
 * SAX handler that extracts the UploadId from an S3 create-multipart-upload response; each start
 * tag resets the text buffer and the UploadId end tag copies it out.
 */
package alretor.transfer.client.s3.rest;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * S3 create multipart upload result handler
 *
 */
public class MultipartUploadResultHandler extends DefaultHandler {

	/** UploadId element name */
	public static final String UPLOADID = "UploadId";

	private boolean storeChars = false;
	private StringBuffer content = null;

	private String uploadId = null;

	public MultipartUploadResultHandler() {
		super();
		uploadId = null;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		content = new StringBuffer();
		storeChars = true;
	}

	public void endElement(String uri, String localName, String qName) {
		// If several UploadId elements appear the last one wins; with none, getUploadId() stays
		// null.
		if (localName.equalsIgnoreCase(UPLOADID)) {
			if (content != null) {
				uploadId = content.toString();
			}
		}
		storeChars = false;
	}

	public void characters(char[] ch, int start, int length) {
		if (storeChars) {
			if (content != null) {
				content.append(new String(ch, start, length));
			}
		}
	}
}
