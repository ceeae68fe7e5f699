/*
 * Carries the outcome of one file system command to TFileSystemListener callbacks: the sender, an
 * action code, a success flag, an optional status text and the affected item. The constructor sets
 * every property, and the class only reads them afterwards.
 */
package alretor.transfer.client.filechooser;

public class TFileSystemEvent {

	// Actions
	public static int UNKNOWN = - 1;
	public static int LISTSTARTED = 1;
	public static int LISTCOMPLETED = 2;
	public static int MKDIR = 3;
	public static int RENAME = 4;
	public static int DELETE = 5;
	public static int DEFAULTDIR = 6;
	public static int CHANGEDIR = 7;
	public static int CHMOD = 8;
	public static int CUSTOM = 9;
	public static int EXT = 10;
	public static int COPY = 11;
	public static int LISTPERMISSION = 12;
	public static int INFO = 13;
	public static int SEARCHSTARTED = 14;
	public static int SEARCHCOMPLETED = 15;
	public static int SHARE = 16;
	public static int UNSHARE = 17;

	// Event properties
	private Object source = null;
	private Object item = null;
	private int action = UNKNOWN;
	private boolean success = false;
	private String status = null;
	
	/**
	 * @param source
	 * @param action
	 * @param success
	 * @param status
	 * @param item
	 */
	public TFileSystemEvent(Object source, int action, boolean success, String status, Object item) {
		this.source = source;
		this.action = action;
		this.success = success;
		this.status = status;
		this.item = item;
	}
	
	/**
	 * @return the action
	 */
	public int getAction() {
		return this.action;
	}

	/**
	 * @return the source
	 */
	public Object getSource() {
		return this.source;
	}
	
	/**
	 * @return the status
	 */
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return this.success;
	}
	
	/**
	 * @return the item
	 */
	public Object getItem() {
		return this.item;
	}
}
