package app.http.multipart;

import mime.util.CharsetUtil;

import java.nio.charset.Charset;

/**
 * Ascii charsets.
 *
 */
public final class AsciiCharsets {

	/**
	 * US-ASCII charset.
	 */
	public static final Charset US_ASCII = CharsetUtil.lookupCharset("US-ASCII");
}
