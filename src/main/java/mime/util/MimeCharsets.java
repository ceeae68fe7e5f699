package mime.util;

import java.nio.charset.Charset;

/**
 * Utility methods for handling MIME {@link Charset}s.
 */
public final class MimeCharsets {

	/** The ASCII charset which is assumed if no explicit charset is given. */
	public static final Charset ASCII       = CharsetUtil.forName("US-ASCII");

	/** The ISO-8859-1 charset. */
	public static final Charset ISO_8859_1  = CharsetUtil.forName("ISO-8859-1");

	/** The default charset to assume in MIME runs. */
	public static final Charset DEFAULT     = ASCII;


	public static boolean isAsciiChar(char pChar) {
		// 0xFF80 keeps only the bits above bit 6, so zero means the char is at most 0x7F. For
		// example 0xE9 fails.
		return (pChar & 0xFF80) == 0;
	}

	public static boolean isAsciiString(String pString) {
		if (pString == null) {
			// A null is rejected here instead of failing on the first charAt.
			throw new IllegalArgumentException("String may not be null");
		}
		int len = pString.length();
		for (int i = 0; i < len; i++) {
			if (!isAsciiChar(pString.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
