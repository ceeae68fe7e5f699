package mime.util;

import java.nio.charset.Charset;

/**
 * Charset lookups by name.
 */
public final class CharsetUtil {

	/**
	 * The charset of that name; an unknown name throws.
	 */
	public static Charset forName(String name) {
		return Charset.forName(name);
	}

	/**
	 * The charset of that name, or null when it is unknown or not supported.
	 */
	public static Charset lookupCharset(String name) {
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
