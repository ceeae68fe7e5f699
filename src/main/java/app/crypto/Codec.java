package app.crypto;

import android.util.Base64;

import java.io.Serializable;

/**
 * Base64 codec for binary values: keys, digests and signatures.
 */
public class Codec implements Serializable {

	/**
	 * Encodes bytes as one line of Base64.
	 */
	public String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text to bytes.
	 */
	public byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
