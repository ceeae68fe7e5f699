package alretor.transfer.client.util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.crypto.PbeCipher;

/**
 * The PBE cipher under the names of this package's callers: the same class as PbeCipher. Conf
 * is always made without a resource bundle here, so it gives the default parameters.
 */
public class PBE extends PbeCipher {

	public PBE() {
		super(null);
	}

	public PBE(Conf conf) {
		super(null);
	}

	public static String bytesToHexString(byte[] bytes) {
		return toHex(bytes);
	}

	public static byte[] streamSHA256(InputStream input, boolean isStreamKept) {
		return digestStream(input, isStreamKept);
	}

	public byte[] hexStringToBytes(String hex) {
		return hexToBytes(hex);
	}

	public byte[] cipher(char[] password, byte[] input, int offset, int len) throws Exception {
		return encrypt(password, input, offset, len);
	}

	public byte[] decipher(char[] password, byte[] input, int offset, int len) throws Exception {
		return decrypt(password, input, offset, len);
	}

	public String decipherHexString(String hex) {
		return decryptString(hex);
	}

	public String hexMD5(String str) throws UnsupportedEncodingException {
		return toHex(md5(str.getBytes(CHARSET_NAME)));
	}
}
