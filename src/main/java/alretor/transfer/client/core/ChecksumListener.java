package alretor.transfer.client.core;

/** 
 * Listener called by the transfer layer after the processing (generation) of checksums.
 */
public interface ChecksumListener {
    
    /** Checksum CRC32 */
    public static final String CRC32 = "CRC32";
    
    /** Checksum MD5 */
    public static final String MD5 = "MD5";

    /** Checksum OTHER */
    public static final String OTHER = "OTHER";
    
	/** Called before the checksum is created */
	public void checksumStarted(String checksumtype);

	/** Called after the checksum has been created */
	public void checksumCompleted(String checksumvalue);

}
