/*
 * MIME entity that writes its headers and then its body.
 */
package mime.entity;

import java.io.IOException;
import java.io.OutputStream;

import mime.codec.EncoderUtil;
import mime.field.ContentTransferEncodingField;

public abstract class Entity {

	private Body body = null;

	public Body getBody() {
		return body;
	}

	/**
	 * A null body throws, because setParent is called on the new body.
	 */
	public void setBody(Body body) {
		this.body = body;
		this.body.setParent(this);
	}

	public void setParent(Entity parent) {
	}

	private HeaderList headerList;
	public void setHeader(HeaderList pHeaderList) {
		this.headerList = pHeaderList;
	}

	/**
	 * The header list must be set first, because both the header write and getEncoding read it.
	 */
	public void writeTo(OutputStream pOut, int mode) throws IOException {

		this.getHeader().writeTo(pOut, mode);
		// Header bytes are flushed before the body, which may go through an encoder.
		pOut.flush();

		Body mimeType = this.getBody();

		OutputStream out = pOut;
		if ("base64".equals(this.getEncoding())) {
			out = EncoderUtil.wrapBase64(pOut);
		} else
		if ("quoted-printable".equals(this.getEncoding())) {
			out = EncoderUtil.wrapQuotedPrintable(pOut, mimeType instanceof TextBody);
		}

		mimeType.writeTo(out, mode);
		out.flush();

		// Closing the encoder finishes its output, while the caller's stream stays open.
		if (out != pOut) {
			out.close();
		}

		if ("base64".equals(this.getEncoding())) {
			pOut.write(EncoderUtil.BASE64_END);
		}
	}

	public String getEncoding() {
		return ContentTransferEncodingField.getEncoding((ContentTransferEncodingField) this.getHeader().getField("Content-Transfer-Encoding"));
	}

	public HeaderList getHeader() {
		return this.headerList;
	}
}
