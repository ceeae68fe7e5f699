/*
 * Encodes text or bytes as single-line Base64 and decodes Base64 back to text. Text is read and
 * written as UTF-8, and one Codec instance does the byte work.
 */
package app.crypto;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Base64 codec for UTF-8 text.
 */
public class Base64Codec implements Serializable {

	private final Codec codec = new Codec();

	public String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public String encode(byte[] bytes) {
		return codec.encode(bytes);
	}

	public String decode(String text) {
		return new String(codec.decode(text), StandardCharsets.UTF_8);
	}
}
