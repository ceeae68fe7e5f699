package app.crypto;

/**
 * Text codec of SecureSettings: decrypt reads a stored value, decryptLine gives the stored form.
 */
public class StringCipher extends Base64Codec {

	public String decrypt(String text) {
		return decode(text);
	}

	public String decryptLine(String text) {
		return encode(text);
	}
}
