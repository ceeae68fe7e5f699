package alretor.transfer.client.util;

import app.crypto.Base64Codec;

/**
 * Base64 codec under the names of this package's callers.
 */
public class Base64 extends Base64Codec {

	public String encodeBase64(String text) {
		return encode(text);
	}

	public String encodeBase64(byte[] bytes) {
		return encode(bytes);
	}
}
