package alretor.transfer.client.filechooser;

/**
 * Registered through TFileSystem.addListener to receive start and completion events.
 */
public interface TFileSystemListener {

	/**
	 * Callback that the filesystem calls when a command is performed.
	 * 
	 * @param evt
	 */
	void commandPerformed(TFileSystemEvent evt);

	/**
	 * Callback that the filesystem calls when a command is started.
	 * 
	 * @param evt
	 */
	void commandStarted(TFileSystemEvent evt);

}
