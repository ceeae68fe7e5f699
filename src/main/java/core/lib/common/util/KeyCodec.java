package core.lib.common.util;

import app.crypto.Codec;

/**
 * Reads a customer encryption key, given in Base64 as S3 expects it.
 */
public class KeyCodec extends Codec {

	public byte[] toKeyBytes(String key) {
		return decode(key);
	}
}
