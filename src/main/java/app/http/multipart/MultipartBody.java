/*
 * Serializes a list of MIME parts as a multipart body, with boundary lines, in either a strict
 * mode or a browser-compatible mode. The public writeTo methods pick the mode and hand off to
 * writeBody, which mixes a buffered text writer for the framing with direct writes of each part's
 * header and body to the same stream. Both the boundary and the charset are read from the parent
 * entity's Content-Type field, so a parent must be set before writing or measuring.
 * getContentLength2 reuses writeBody without bodies to measure the framing bytes.
 */
package app.http.multipart;

import app.http.multipart.body.SizedBody;
import mime.entity.Body;
import mime.entity.DefaultEntity;
import mime.entity.Entity;
import mime.entity.Multipart;
import mime.field.ContentTypeField;
import mime.util.CharsetUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Multipart body.
 *
 */
public class MultipartBody extends Multipart {

	/**
	 * Multipart mode.
	 */
	private MultipartMode mode = MultipartMode.STRICT;

	/**
	 * Constructor.
	 * 
	 * @param subType
	 *            The media subtype.
	 */
	public MultipartBody(String subType) {

		super(subType);
	}

	/**
	 * Write body.
	 * 
	 * @param mode
	 *            Multipart mode.
	 * @param out
	 *            Output stream.
	 * @param includeBody
	 *            Flag to include body.
	 */
	private void writeBody(MultipartMode mode, OutputStream out,
			boolean includeBody) throws IOException {

		List<?> parts = this.getParts();

		Charset charset = this.getCharset(mode);

		// Taken from the parent's Content-Type field, so a missing parent or field fails here.
		String boundary = this.getBoundary2();

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out,
				charset), 8192);

		switch (mode) {

		case STRICT:

			String preamble = this.getPreamble();

			if ((preamble != null) && (preamble.length() != 0)) {

				writer.write(preamble);
				writer.write("\r\n");
			}

			for (int i = 0, size = parts.size(); i < size; i++) {

				writer.write("--");
				writer.write(boundary);
				writer.write("\r\n");

				// The writer buffers text while headers and bodies go straight to out, so this
				// flush keeps the boundary line ahead of the header bytes.
				writer.flush();

				Entity bodyPart = (DefaultEntity) parts.get(i);

				// Write mode 1 is strict, 3 is browser compatible
				bodyPart.getHeader().writeTo(out, 1);

				if (includeBody) {

					Body body = bodyPart.getBody();
					body.writeTo(out, 1);
				}

				writer.write("\r\n");
			}

			writer.write("--");
			writer.write(boundary);
			writer.write("--");
			writer.write("\r\n");

			String epilogue = this.getBoundary();

			if ((epilogue != null) && (epilogue.length() != 0)) {

				writer.write(epilogue);
				writer.write("\r\n");
			}

			break;

		case BROWSER_COMPATIBLE:

			for (int i = 0, size = parts.size(); i < size; i++) {

				writer.write("--");
				writer.write(boundary);
				writer.write("\r\n");
				writer.flush();

				Entity bodyPart = (DefaultEntity) parts.get(i);

				// Only the Content-Disposition field is emitted for each part, followed by the
				// blank line that ends the header.
				String dispositionString = bodyPart.getHeader()
						.getField("Content-Disposition").toString();

				writer.write(dispositionString);
				writer.write("\r\n");
				writer.write("\r\n");
				// Flushed again so the header text lands before the body bytes written directly to
				// out.
				writer.flush();

				if (includeBody) {

					Body body = bodyPart.getBody();
					body.writeTo(out, 3);
				}

				writer.write("\r\n");
			}

			writer.write("--");
			writer.write(boundary);
			writer.write("--");
			writer.write("\r\n");

			break;
		}

		writer.flush();
	}

	/**
	 * Set multipart mode.
	 * 
	 * @param mode
	 *            Multipart mode.
	 */
	public void setMode(MultipartMode mode) {

		this.mode = mode;
	}

	public void writeTo(OutputStream out) throws IOException {

		this.writeBody(this.mode, out, true);
	}

	@Override
	public void writeTo(OutputStream out, int mode) throws IOException {

		// Any value other than 3 is treated as strict.
		MultipartMode multipartMode = (mode == 3) ? MultipartMode.BROWSER_COMPATIBLE
				: MultipartMode.STRICT;

		this.writeBody(multipartMode, out, true);
	}

	protected String getBoundary2() {

		ContentTypeField contentType = (ContentTypeField) this.getParent()
				.getHeader().getField("Content-Type");

		return contentType.getBoundary();
	}

	protected Charset getCharset() {

		return this.getCharset(this.mode);
	}

	/**
	 * Strict mode always uses US-ASCII. Browser mode uses the Content-Type charset, or ISO-8859-1
	 * when none is given.
	 */
	private Charset getCharset(MultipartMode mode) {

		ContentTypeField contentType = (ContentTypeField) this.getParent()
				.getHeader().getField("Content-Type");

		Charset charset = null;

		switch (mode) {

		case STRICT:

			charset = AsciiCharsets.US_ASCII;

			break;

		case BROWSER_COMPATIBLE:

			String charsetName = (contentType.getCharset() != null) ? contentType
					.getCharset() : "ISO-8859-1";

			charset = CharsetUtil.lookupCharset(charsetName);

			break;
		}

		return charset;
	}

	/**
	 * Returns -1 as soon as any part's body is not a SizedBody or reports a negative length. For
	 * example, bodies of 100 and 50 bytes plus 180 bytes of framing give 330.
	 */
	public long getContentLength2() {

		long contentLen = 0;

		List<?> parts = this.getParts();

		for (int i = 0; i < parts.size(); i++) {

			Entity part = (DefaultEntity) parts.get(i);

			Body body = part.getBody();

			if (body instanceof SizedBody) {

				SizedBody sizedBody = (SizedBody) body;

				long bodyLen = sizedBody.getContentLength();

				if (bodyLen >= 0)
					contentLen += bodyLen;
				else
					return -1;

			} else
				return -1;
		}

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Writing with includeBody false counts only the boundaries and headers, encoded in
			// the current mode's charset.
			this.writeBody(this.mode, out, false);

			byte[] byteArray = out.toByteArray();

			contentLen += byteArray.length;

		} catch (IOException ex) {

			contentLen = -1;
		}

		return contentLen;
	}
}
