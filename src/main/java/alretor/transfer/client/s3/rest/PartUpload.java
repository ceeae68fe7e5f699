package alretor.transfer.client.s3.rest;

/**
 * One uploaded part of a multipart upload, as listed by ListPartsResultHandler.
 */
public class PartUpload {

	private int partNumber = 0;
	private String lastModified = null;
	private String eTag = null;
	private long size = 0;

	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
