package app.crypto;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
	
	private static final String LOG_TAG = "f.a.a.e.h";
	
	/**
	 * Charset name
	 */
	public static String CHARSET_NAME = "UTF-8";

	/** 8-byte Salt */
	private byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };

	/** password */
	private static char[] defaultPassword = new char[] { 'C', 'H', 'A', 'N',
			'G', 'E', '_', 'M', 'E' };

	/** Instance password */
	private char[] pbePassword = defaultPassword;

	/** Iteration count */
	private int iterationCount = 40;

	/** Algorithm */
	private String algorithm = "PBEWithMD5AndDES";

	/** Parameter spec. */
	private PBEParameterSpec paramSpec = null;

	/** Key facory. */
	private SecretKeyFactory keyFactory = null;

	/**
	 * Constructor.
	 * 
	 * @param appUtils
	 *            Application utilities, may be null.
	 */
	public PbeCipher(AppUtils appUtils) {

		if (appUtils != null) {

			String value = appUtils.getBundleString("pbe.alg");

			if (value != null)
				this.algorithm = value;

			value = appUtils.getBundleString("pbe.salt");

			if (value != null)
				this.salt = this.parseByteList(value);

			value = appUtils.getBundleString("pbe.count");

			if (value != null) {
				long lv = AppUtils.parseLongOr(value);
				this.iterationCount = (int) lv;
			}

			value = appUtils.getBundleString("pbe.pwd");

			if (value != null)
				this.pbePassword = value.toCharArray();
		}

		this.paramSpec = new PBEParameterSpec(salt, iterationCount);

		try {

			this.keyFactory = SecretKeyFactory.getInstance(this.algorithm);

		} catch (NoSuchAlgorithmException e) {

			Logger.error(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Digest an input stream.
	 * 
	 * @param input
	 *            Input stream.
	 * @param isStreamKept
	 *            Flag to keep stream open, false to close it.
	 * @return Digest byte array.
	 */
	public static byte[] digestStream(InputStream input, boolean isStreamKept) {

		if (input != null)
			try {

				MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");

				msgDigest.reset();

				BufferedInputStream buffer = new BufferedInputStream(input);

				if (isStreamKept)
					input.mark(input.available());

				try {

					int readLen = 16384;
					int read = -1;
					byte[] b = new byte[readLen];

					while ((read = buffer.read(b, 0, readLen)) != -1) {

						msgDigest.update(b, 0, read);
					}

				} finally {

					if (isStreamKept)
						input.reset();
					else
						try {
							input.close();
						} catch (Exception ignore) {
						}
				}

				final byte[] digest = msgDigest.digest();

				return digest;

			} catch (Exception e) {

				Logger.error(LOG_TAG, e.getMessage(), e);
			}

		return null;
	}

	/**
	 * Create Hex from byte array.
	 * 
	 * @param byteArray
	 *            Byte array.
	 * @return Hex string.
	 */
	public static String toHex(byte[] byteArray) {

		String hex = null;

		if ((byteArray != null) && (byteArray.length > 0)) {

			final String[] nibbles = new String[] { "0", "1", "2", "3", "4",
					"5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

			final StringBuffer hexBuffer = new StringBuffer(
					(byteArray.length * 2));

			for (int i = 0; i < byteArray.length; i++) {

				byte byteh = (byte) (byteArray[i] & 0xF0);

				byteh = (byte) (byteh >>> 4);

				// Must do this is or we get all the bits
				byteh = (byte) (byteh & 0x0F);

				hexBuffer.append(nibbles[byteh]);
				hexBuffer.append(nibbles[(byteArray[i] & 0x0F)]);
			}

			hex = new String(hexBuffer);
		}

		return hex;
	}

	/**
	 * SHA-256 conversion on string.
	 * 
	 * @param str
	 *            String.
	 * @return Byte array.
	 */
	public static byte[] sha256(String str) {

		if (str != null)
			try {

				MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
				msgDigest.reset();

				msgDigest.update(str.getBytes("UTF-8"));

				return msgDigest.digest();

			} catch (Exception e) {

				Logger.error(LOG_TAG, e.getMessage(), e);
			}

		return null;
	}

	/**
	 * Decrypt text.
	 * 
	 * @param encryptedStr
	 *            Encrypted string.
	 * @return Decrypted string.
	 */
	public String decryptString(String encryptedStr) {

		if (encryptedStr != null) {

			byte[] byteEncrypted = this.hexToBytes(encryptedStr);

			if (byteEncrypted != null)
				try {

					byte[] byteDecrypted = this.decrypt(null, byteEncrypted,
							0, byteEncrypted.length);

					if (byteDecrypted != null)
						encryptedStr = new String(byteDecrypted, CHARSET_NAME);

				} catch (Exception e) {

					Logger.error(LOG_TAG, e.getMessage(), e);
				}
		}

		return encryptedStr;
	}

	/**
	 * MD5 conversion on byte array.
	 * 
	 * @param byteArray
	 *            Byte array.
	 * @return Byte array.
	 */
	public byte[] md5(byte[] byteArray) {

		if (byteArray != null)
			try {

				MessageDigest msgDigest = MessageDigest.getInstance("MD5");

				msgDigest.reset();
				msgDigest.update(byteArray);

				return msgDigest.digest();

			} catch (Exception e) {

				Logger.error(LOG_TAG, e.getMessage(), e);
			}

		return null;
	}

	/**
	 * Encryption method on decrypted byte array.
	 * 
	 * @param password
	 *            Password.
	 * @param input
	 *            Decrypted byte array.
	 * @param offset
	 *            Offset.
	 * @param len
	 *            Length.
	 * @return Encrypted byte array.
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public byte[] encrypt(char[] password, byte[] input, int offset, int len)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		if (input != null) {

			char[] pswd = (password != null) ? password : this.pbePassword;

			if (this.keyFactory == null)
				this.keyFactory = SecretKeyFactory.getInstance(this.algorithm);

			PBEKeySpec pbeKeySpec = new PBEKeySpec(pswd);
			SecretKey secretKey = this.keyFactory.generateSecret(pbeKeySpec);

			Cipher pbeCipher = Cipher.getInstance(this.algorithm);
			pbeCipher.init(Cipher.ENCRYPT_MODE, secretKey, this.paramSpec);

			return pbeCipher.doFinal(input, offset, len);
		}

		return null;
	}

	/**
	 * Parse byte array from list.
	 * 
	 * @param list
	 *            Comma separated list.
	 * @return Byte array.
	 */
	public byte[] parseByteList(String list) {

		ArrayList<String> listArray = new ArrayList<String>();

		if (list != null) {

			String sep = ",";
			StringTokenizer st = new StringTokenizer(list, sep);

			while (st.hasMoreTokens())
				listArray.add(st.nextToken().toUpperCase().trim());
		}

		byte[] byteArray = new byte[listArray.size()];
		int i = 0;

		for (String s : listArray) {

			int radix = 10;

			if (s.startsWith("0X")) {

				radix = 16;
				s = s.substring(2, s.length());
			}

			try {

				Integer val = Integer.parseInt(s, radix);
				int value = val.intValue();
				byteArray[i++] = (byte) (value & 0xFF);

			} catch (NumberFormatException e) {

				Logger.error(LOG_TAG, e.getMessage(), e);
				throw e;
			}
		}

		return byteArray;
	}

	/**
	 * Decryption method on encrypted byte array.
	 * 
	 * @param password
	 *            Password.
	 * @param input
	 *            Encrypted byte array.
	 * @param offset
	 *            Offset.
	 * @param len
	 *            Length.
	 * @return Decrypted byte array.
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public byte[] decrypt(char[] password, byte[] input, int offset, int len)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		if (input != null) {

			char[] pswd = (password != null) ? password : this.pbePassword;

			if (this.keyFactory == null)
				this.keyFactory = SecretKeyFactory.getInstance(this.algorithm);

			PBEKeySpec pbeKeySpec = new PBEKeySpec(pswd);
			SecretKey secretKey = this.keyFactory.generateSecret(pbeKeySpec);

			Cipher pbeCipher = Cipher.getInstance(this.algorithm);
			pbeCipher.init(Cipher.DECRYPT_MODE, secretKey, this.paramSpec);

			return pbeCipher.doFinal(input, offset, len);
		}

		return null;
	}

	/**
	 * Hex string to byte array.
	 * 
	 * @param hex
	 *            Hex string.
	 * @return Byte array.
	 */
	public byte[] hexToBytes(String hex) {

		byte[] bytes = null;

		if ((hex != null) && (hex.length() % 2 == 0)) {

			int len = hex.length() / 2;

			bytes = new byte[len];

			for (int i = 0; i < len; i++) {

				int pos = i * 2;
				int value = Integer.parseInt(hex.substring(pos, pos + 2), 16);
				bytes[i] = (byte) (value & 0xFF);
			}
		}

		return bytes;
	}
}
