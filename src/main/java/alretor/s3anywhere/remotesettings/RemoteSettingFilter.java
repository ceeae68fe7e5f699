/*
 * Decides whether a remote setting passes a configurable filter. isAccepted applies the main
 * filter code by picking one of the static predicates, which classify a setting by security level,
 * category, authorization status and delivery policy. It then rejects any setting whose uid is in
 * the exclusion list, and finally inverts the outcome when inverseFilter is set.
 */
package alretor.s3anywhere.remotesettings;

import java.util.Iterator;
import java.util.List;

public class RemoteSettingFilter {

	public static final int MAIN_ALL = 0;
	public static final int MAIN_PRIVATE_SECURE = 1;
	public static final int MAIN_PUBLIC = 2;
	public static final int MAIN_PUBLIC_SECURE = 3;
	public static final int MAIN_PUBLIC_SECURE_AUTHENTICATED = 4;
	public static final int MAIN_ALL_AUTHENTICATED = 5;
	public static final int MAIN_PUBLIC_AUTODELIVERED = 6;

	public static final int MAIN_UNDEFINED = -1;

	/**
	 * MAIN_UNDEFINED skips the main filter so every setting passes that stage; a null or empty
	 * uidFilter skips the exclusion stage.
	 */
	private int mainFilter = MAIN_UNDEFINED;
	private List<String> uidFilter = null;

	private boolean inverseFilter = false;

	public RemoteSettingFilter() {
		super();
	}

	public int getMainFilter() {
		return mainFilter;
	}

	public void setMainFilter(int mainFilter) {
		this.mainFilter = mainFilter;
	}

	public List<String> getUidFilter() {
		return uidFilter;
	}

	public void setUidFilter(List<String> uidFilter) {
		this.uidFilter = uidFilter;
	}

	public boolean isInverseFilter() {
		return inverseFilter;
	}

	public void setInverseFilter(boolean inverseFilter) {
		this.inverseFilter = inverseFilter;
	}

	public boolean isAccepted(RemoteSetting rs) {
		boolean ret = true;
		// A null setting is accepted and is not inverted, even when inverseFilter is true.
		if (rs != null) {
			if (mainFilter != MAIN_UNDEFINED) {
				// Default filters to process
				if (mainFilter == MAIN_ALL) {
					ret = true;
				} else {
					// A code outside the listed constants matches no branch and leaves ret false,
					// rejecting every setting.
					ret = false;

					if (mainFilter == MAIN_PUBLIC) {
						ret = isPublic(rs);
					} else if (mainFilter == MAIN_PRIVATE_SECURE) {
						ret = isPrivateSecure(rs);
					} else if (mainFilter == MAIN_PUBLIC_SECURE_AUTHENTICATED) {
						ret = isPublicSecureAndAuthenticated(rs);
					} else if (mainFilter == MAIN_PUBLIC_SECURE) {
						ret = isPublicSecure(rs);
					} else if (mainFilter == MAIN_PUBLIC_AUTODELIVERED) {
						ret = isPublicAutoDelivered(rs);
					} else if (mainFilter == MAIN_ALL_AUTHENTICATED) {
						ret = isAuthenticated(rs);
					}
				}
			}
			

			// uidFilter is an exclusion list, checked only for settings still accepted. Example:
			// MAIN_PUBLIC, security level 1, uid "a" and uidFilter ["a"] give false, which becomes
			// true if inverseFilter is set.
			if (uidFilter != null && uidFilter.size() > 0) {
				if (ret) {
					String isInList = isInList(uidFilter, rs.getUid());
					if (isInList != null) {
						// Excluded UID
						ret = false;
					}
				}
			}

			// Invert the result when requested
			if (inverseFilter == true) {
				if (ret == false) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Private secure means level DEFAULT and categories equal to CUSTOM ignoring case; the two
	 * public-secure predicates check only level and authorization, so a CUSTOM setting can match
	 * one of them too.
	 */
	public static boolean isPrivateSecure(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			int securityLevel = rs.getSecurityLevel();
			if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
				String categories = rs.getCategories();
				if (categories != null
						&& categories
								.equalsIgnoreCase(RemoteSetting.CUSTOM_CATEGORY)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean isPublic(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			int securityLevel = rs.getSecurityLevel();
			if (securityLevel == RemoteSetting.SECURITYLEVEL_NONE) {
				ret = true;
			}
		}
		return ret;
	}
	
	public static boolean isPublicAutoDelivered(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			int securityLevel = rs.getSecurityLevel();
			int deliveryPolicy = rs.getDeliveryPolicy();
			if (securityLevel == RemoteSetting.SECURITYLEVEL_NONE 
					&& deliveryPolicy == RemoteSetting.DELIVERYPOLICY_AUTO) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Level DEFAULT with authorizationStatus true; isPublicSecure is its complement within level
	 * DEFAULT.
	 */
	public static boolean isPublicSecureAndAuthenticated(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			int securityLevel = rs.getSecurityLevel();
			if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
				boolean authorizationStatus = rs.isAuthorizationStatus();
				if (authorizationStatus) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean isPublicSecure(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			int securityLevel = rs.getSecurityLevel();
			if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
				boolean authorizationStatus = rs.isAuthorizationStatus();
				if (!authorizationStatus) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Union of public auto-delivered, authorized public secure and private secure; a level DEFAULT
	 * setting that is neither authorized nor CUSTOM is excluded.
	 */
	public static boolean isAuthenticated(RemoteSetting rs) {
		boolean ret = false;
		if (rs != null) {
			if (isPublicAutoDelivered(rs) ||
					isPublicSecureAndAuthenticated(rs) || 
					isPrivateSecure(rs)) {
				ret = true;
			}
		}
		return ret;
	}

	private String isInList(List<String> list, String item) {
		// Returns the matching entry, or null when item is null or absent; equals is used, so uid
		// case must agree.
		String found = null;
		if (item != null) {
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String p = iter.next();
				if (p.equals(item)) {
					found = p;
					break;
				}
			}
		}
		return found;
	}

}
