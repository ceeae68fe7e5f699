package app.crypto;

/**
 * CRC-16 (polynomial 0xA001, reflected, initial value 0).
 */
public class Crc16 {

	/**
	 * Returns the checksum as lower case hex without leading zeros.
	 */
	public String checksumHex(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF);
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return Integer.toHexString(crc);
	}
}
