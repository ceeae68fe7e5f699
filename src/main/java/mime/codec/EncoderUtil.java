package mime.codec;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.BitSet;

import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Encoders for body content. Closing an encoder writes what it holds but leaves the wrapped
 * stream open.
 */
public final class EncoderUtil {

	/** Ends the last base64 line. */
	public static final byte[] BASE64_END = { '\r', '\n' };

	private static final byte[] CRLF = { '\r', '\n' };

	public static OutputStream wrapBase64(OutputStream out) {
		return Base64.getMimeEncoder().wrap(new FilterOutputStream(out) {
			@Override
			public void close() throws IOException {
				this.flush();
			}
		});
	}

	/**
	 * Quoted-printable encoding; a text body keeps its CRLF line breaks, a binary body has them
	 * encoded.
	 */
	public static OutputStream wrapQuotedPrintable(final OutputStream out, final boolean text) {
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				BitSet printable = new BitSet(256);
				printable.set(33, 61);
				printable.set(62, 127);
				printable.set(' ');
				printable.set('\t');
				String content = new String(this.toByteArray(), "ISO-8859-1");
				String[] lines = text ? content.split("\r\n", -1) : new String[] { content };
				for (int i = 0; i < lines.length; i++) {
					if (i > 0) {
						out.write(CRLF);
					}
					out.write(QuotedPrintableCodec.encodeQuotedPrintable(printable, lines[i].getBytes("ISO-8859-1"), true));
				}
				out.flush();
			}
		};
	}
}
