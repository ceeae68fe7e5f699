/*
 * SAX handler for an S3 list-parts response that records the bucket, key, upload id and storage
 * class and builds one PartUpload per Part element. startElement resets the text buffer and opens
 * a new part on Part; endElement stores the buffer in whichever field the closing tag names and
 * appends the finished part to the list.
 */
package alretor.transfer.client.s3.rest;

import java.util.ArrayList;
import java.util.List;

import alretor.transfer.client.util.LogHelper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * S3 list parts result handler
 *
 */
public class ListPartsResultHandler extends DefaultHandler {

	private static final String TAG = ListPartsResultHandler.class.getName();

	/** Part element name */
	public static final String PART = "Part";

	/** Bucket element name */
	public static final String BUCKET = "Bucket";

	/** Key element name */
	public static final String KEY = "Key";

	/** UploadId element name */
	public static final String UPLOADID = "UploadId";

	/** Part Number element name */
	public static final String PARTNUMBER = "PartNumber";

	/** Last modified element name */
	public static final String LASTMODIFIED = "LastModified";

	/** ETag element name */
	public static final String ETAG = "ETag";

	/** Size element name */
	public static final String SIZE = "Size";

	/** StorageClass element name */
	public static final String STORAGECLASS = "StorageClass";

	private boolean storeChars = false;
	private StringBuffer content = null;

	private String key = null;
	private String bucket = null;
	private String uploadId = null;
	private String storageClass = null;
	/**
	 * Raw list of PartUpload objects in document order; created empty in the constructor, so
	 * getParts() never returns null.
	 */
	private List parts = null;

	private PartUpload currentPart = null;

	public List getParts() {
		return parts;
	}

	public String getKey() {
		return key;
	}

	public String getBucket() {
		return bucket;
	}

	public String getUploadId() {
		return uploadId;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public ListPartsResultHandler() {
		super();
		parts = new ArrayList();
		bucket = null;
		currentPart = null;
		key = null;
		bucket = null;
		uploadId = null;
		storageClass = null;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		content = new StringBuffer();
		storeChars = true;

		if (localName.equalsIgnoreCase(PART)) {
			currentPart = new PartUpload();
		}
	}

	public void endElement(String uri, String localName, String qName) {
		// A part is added when its end tag arrives, after its child elements have filled it in;
		// currentPart is then cleared so part fields outside a Part are ignored.
		if (localName.equalsIgnoreCase(PART)) {
			if (currentPart != null) {
				parts.add(currentPart);
				currentPart = null;
			}
		}
		// These four names are matched at any depth, so a StorageClass or Key inside a Part also
		// overwrites the top-level value; the last one seen wins.
		if (localName.equalsIgnoreCase(BUCKET)) {
			if (content != null) {
				bucket = content.toString();
			}
		}

		if (localName.equalsIgnoreCase(UPLOADID)) {
			if (content != null) {
				uploadId = content.toString();
			}
		}

		if (localName.equalsIgnoreCase(KEY)) {
			if (content != null) {
				key = content.toString();
			}
		}
		if (localName.equalsIgnoreCase(STORAGECLASS)) {
			if (content != null) {
				storageClass = content.toString();
			}
		}
		if (localName.equalsIgnoreCase(LASTMODIFIED)) {
			if (content != null && currentPart != null) {
				currentPart.setLastModified(content.toString());
			}
		}
		if (localName.equalsIgnoreCase(ETAG)) {
			if (content != null && currentPart != null) {
				currentPart.setETag(content.toString());
			}
		}
		if (localName.equalsIgnoreCase(SIZE)) {
			if (content != null && currentPart != null) {
				String sizeStr = content.toString();
				currentPart.setSize(getLong(sizeStr));
			}
		}
		if (localName.equalsIgnoreCase(PARTNUMBER)) {
			if (content != null && currentPart != null) {
				String partStr = content.toString();
				// The cast to int drops the high bits of numbers beyond int range; a missing or
				// unparsable number arrives here as -1.
				currentPart.setPartNumber((int) getLong(partStr));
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

	/**
	 * Returns -1 for null or for text Long.parseLong rejects, after logging; since parseLong does
	 * not trim, a value with surrounding whitespace such as " 5" also gives -1.
	 */
	private long getLong(String str) {
		long ret = -1;
		if (str != null) {
			try {
				ret = Long.parseLong(str);
			} catch (NumberFormatException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		return ret;
	}

}
