package app.crypto;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;

/**
 * Secure settings.
 */
public class SecureSettings implements Serializable {

	/**
	 * Class name.
	 */
	private static final String CLASS_NAME = SecureSettings.class.getName();

	/**
	 * String cipher.
	 */
	private StringCipher cipher = null;

	public SecureSettings() {

		this.cipher = new StringCipher();
	}

	/**
	 * Url string to url.
	 * 
	 * @param str
	 *            Url string.
	 * @return URL, or null if the string is empty or not a valid URL/URI.
	 */
	public URL toUrl(String str) {

		URL url = null;

		if ((str != null) && (str.length() > 0))
			try {

				url = new URL(str);
				URI.create(str);

			} catch (Exception e) {

				url = null;

				Logger.error(CLASS_NAME, e.getMessage(), e);
			}

		return url;
	}

	/**
	 * Stored form of a value, the same as {@link #decryptLine(String)}.
	 */
	public String encode(String value) {

		return this.decryptLine(value);
	}

	/**
	 * Value of a stored form, the same as {@link #decryptValue(String)}.
	 */
	public String decode(String value) {

		return this.decryptValue(value);
	}

	/**
	 * Decrypts a value.
	 * 
	 * @param value
	 *            Encrypted value.
	 * @return Decrypted value, empty for null or empty input.
	 */
	public String decryptValue(String value) {

		return this.decryptString(value);
	}

	/**
	 * Decrypts a string with the cipher.
	 * 
	 * @param str
	 *            Encrypted string.
	 * @return Decrypted string, empty for null or empty input.
	 */
	protected String decryptString(String str) {

		if ((str != null) && (str.length() > 0))
			return this.cipher.decrypt(str);
		else
			return "";
	}

	/**
	 * Decrypts a line.
	 * 
	 * @param value
	 *            Encrypted line.
	 * @return Decrypted line without a trailing CRLF, empty for null input.
	 */
	public String decryptLine(String value) {

		return this.decryptLineTrimmed(value);
	}

	/**
	 * Decrypts a line and strips a trailing CRLF.
	 * 
	 * @param str
	 *            Encrypted line.
	 * @return Decrypted line without a trailing CRLF, empty for null input.
	 */
	protected String decryptLineTrimmed(String str) {

		if (str != null) {

			str = this.cipher.decryptLine(str);

			if (str.endsWith("\r\n"))
				str = str.substring(0, str.length() - 2);

		} else
			str = "";

		return str;
	}
}
