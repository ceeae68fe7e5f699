/*
 * Holds one icon grid cell as five strings, a type code and seven boolean flags, all starting
 * null, 0 or false and read only through getters.
 */
package alretor.s3anywhere.icons;

/**
 * One cell of the icon grid: a named item with its icon paths, its type and its states.
 */
public class IconItem {
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_KEY = 2;

	private String name = null;
	private String alias = null;
	private String iconPath = null;
	private String fallbackIconPath = null;
	private String lockName = null;
	/**
	 * Starts at 0, which matches neither TYPE_FOLDER nor TYPE_KEY, and getType returns the stored
	 * code unchanged.
	 */
	private int type = 0;
	private boolean server = false;
	private boolean cloud = false;
	private boolean inactive = false;
	private boolean status = false;
	private boolean secured = false;
	private boolean admin = false;
	private boolean unlocked = false;

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Returned as stored; choosing between it and getIconPath is left to the caller.
	 */
	public String getFallbackIconPath() {
		return fallbackIconPath;
	}

	public String getLockName() {
		return lockName;
	}

	public int getType() {
		return type;
	}

	public boolean isServer() {
		return server;
	}

	public boolean isCloud() {
		return cloud;
	}

	public boolean isInactive() {
		return inactive;
	}

	public boolean hasStatus() {
		return status;
	}

	public boolean isSecured() {
		return secured;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isUnlocked() {
		return unlocked;
	}
}
