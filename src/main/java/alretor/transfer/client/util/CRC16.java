package alretor.transfer.client.util;

import app.crypto.Crc16;

/**
 * CRC-16 under the name of this package's callers.
 */
public class CRC16 extends Crc16 {

	public String compute(byte[] data) {
		return checksumHex(data);
	}
}
