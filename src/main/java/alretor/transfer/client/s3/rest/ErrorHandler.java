/*
 * SAX handler that pulls the text of the Code and Message elements out of an S3 error response.
 * Each start tag opens a fresh buffer, characters() appends while collecting is on, and each end
 * tag stores the buffer when its name matches and stops collecting.
 */
package alretor.transfer.client.s3.rest;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * S3 error response handler
 *
 */
public class ErrorHandler extends DefaultHandler {

	/** Error code */
	public static final String CODE = "Code";

	/** Error message */
	public static final String MESSAGE = "Message";

	private boolean storeChars = false;
	private StringBuffer content = null;

	private String code = null;
	private String message = null;

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public ErrorHandler() {
		super();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		content = new StringBuffer();
		storeChars = true;
	}

	public void endElement(String uri, String localName, String qName) {
		// Names are matched on localName ignoring case; a parser that is not namespace-aware may
		// pass an empty localName, and then neither field is set.
		if (localName.equalsIgnoreCase(CODE)) {
			if (content != null) {
				code = content.toString();
			}
		} else if (localName.equalsIgnoreCase(MESSAGE)) {
			if (content != null) {
				message = content.toString();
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
