/*
 * Holds one remote setting as a mutable bean: its name, uid and location, categories, local paths
 * of the login HTML and of four icon sizes, integer codes for security level, sync support and
 * delivery policy, authentication parameters and runtime flags. Static parsers turn string values
 * into those codes and fall back to defaults on empty or bad input, and decodePBE unwraps a
 * marked, hex-encoded enciphered string. serializeToIntent writes a subset of the fields as Intent
 * extras and deserializeFromIntent reads the same keys back, so the two must change together.
 * RemoteSettingFilter and RemoteSettingComparator in this package read the codes, categories, uid
 * and name.
 */
package alretor.s3anywhere.remotesettings;

import android.content.Intent;

import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;

public class RemoteSetting {
	
    private static final String TAG = RemoteSetting.class.getName();

	/**
	 * Extra keys shared by serializeToIntent and deserializeFromIntent; renaming one on only one
	 * side makes that field come back as its default after a round trip.
	 */
	private static final String NAME_KEY = "rs_name";
	private static final String UID_KEY = "rs_uid";
	private static final String LOCATION_KEY = "rs_location";
	private static final String CATEGORIES_KEY = "rs_categories";
	private static final String APPCATEGORY_KEY = "rs_appcategory";
	private static final String LOGINHTML_LOCAL_LOCATION_KEY = "rs_local_loginhtml_location";
	private static final String ICON288_LOCAL_LOCATION_KEY = "rs_local_icon288_location";
	private static final String ICON72_LOCAL_LOCATION_KEY = "rs_local_icon72_location";
	private static final String ICON57_LOCAL_LOCATION_KEY = "rs_local_icon57_location";
	private static final String ICON32_LOCAL_LOCATION_KEY = "rs_local_icon32_location";
	private static final String MEMBERSHIP_KEY = "rs_membership";
	private static final String AUTHENTICATED_KEY = "rs_authenticated";
	private static final String EXTERNAL_KEY = "rs_external";
	private static final String SECURITYLEVEL_KEY = "rs_securitylevel";
	private static final String SYNCSUPPORT_KEY = "rs_syncsupport";
	private static final String DELIVERYPOLICY_KEY = "rs_deliverypolicy";
	private static final String AUTHORIZATIONSTATUS_KEY = "rs_authorizationstatus";
	private static final String CACHED_KEY = "rs_cached";
	private static final String ONLINE_KEY = "rs_online";
	
	/**
	 * Category value that, together with SECURITYLEVEL_DEFAULT, makes
	 * RemoteSettingFilter.isPrivateSecure return true; the comparison ignores case, so "custom"
	 * also matches.
	 */
	public static final String CUSTOM_CATEGORY = "CUSTOM";
	
	/**
	 * Security level codes. RemoteSettingFilter treats DEFAULT as secure (private when the
	 * category is CUSTOM, otherwise split by authorizationStatus) and NONE as public; LOW, MEDIUM
	 * and HIGH match none of its specific filters.
	 */
	public static int SECURITYLEVEL_DEFAULT = 0;
	public static int SECURITYLEVEL_NONE = 1;
	public static int SECURITYLEVEL_LOW = 2;
	public static int SECURITYLEVEL_MEDIUM = 3;
	public static int SECURITYLEVEL_HIGH = 4;

	public static int SYNCSUPPORT_DEFAULT = 0;
	public static int SYNCSUPPORT_NOSYNC = 1;

	/**
	 * Delivery policy codes; AUTO combined with SECURITYLEVEL_NONE is what
	 * RemoteSettingFilter.isPublicAutoDelivered accepts.
	 */
	public static int DELIVERYPOLICY_REGULAR = 0;
	public static int DELIVERYPOLICY_AUTO = 1;
	
	//
	// Private members definition
	//
	private String name;
	/**
	 * uid is what RemoteSettingFilter matches, case-sensitively, against its exclusion list.
	 */
	private String uid;
	private String location;
	private String membership;
	/**
	 * Compared as a whole string by the filter, so a value such as "CUSTOM,X" does not count as
	 * CUSTOM; null never matches.
	 */
	private String categories = null;
	private String appCategoryOnInstall = null;

	private boolean authenticated;
	private boolean external;
	/**
	 * excludeFilter, settingsLocalLocation, the authentication parameters, installed and
	 * overlayIcons are not written to an Intent, so they do not survive a pass through
	 * serializeToIntent and deserializeFromIntent.
	 */
	private String excludeFilter = null;

	private String loginHTMLLocalLocation;
	private String icon288LocalLocation;
	private String icon72LocalLocation;
	private String icon57LocalLocation;
	private String icon32LocalLocation;
	
	private String settingsLocalLocation;
	
	/**
	 * These codes start at the same values deserializeFromIntent uses when an extra is absent, so
	 * a fresh object and an empty Intent give the same codes.
	 */
	private int securityLevel = SECURITYLEVEL_DEFAULT;
	private int syncSupport = SYNCSUPPORT_DEFAULT;
	private int deliveryPolicy = DELIVERYPOLICY_REGULAR;
	private boolean authorizationStatus = false;

	// Authentication parameters
	private String authurl;
	private String login;
	private String password;
	private String failure;
	
	// Runtime statuses
	private boolean installed = false;
	private boolean cached = false;
	private boolean online = false;
	
	private boolean overlayIcons = false;
	
	public RemoteSetting(){
		super();
	}
	
	//
	// Getters and setters
	//
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getMembership() {
		return membership;
	}
	public void setMembership(String membership) {
		this.membership = membership;
	}
	
	public String getCategories() {
		return categories;
	}
	public void setCategories(String categories) {
		this.categories = categories;
	}
	
	public String getAppCategoryOnInstall() {
		return appCategoryOnInstall;
	}
	public void setAppCategoryOnInstall(String appCategory) {
		this.appCategoryOnInstall = appCategory;
	}
	
	public String getLoginHTMLLocalLocation() {
		return loginHTMLLocalLocation;
	}
	
	public void setLoginHTMLLocalLocation(String loginHTMLLocalLocation) {
		this.loginHTMLLocalLocation = loginHTMLLocalLocation;
	}
	
	public String getIcon288LocalLocation() {
		return icon288LocalLocation;
	}
	public void setIcon288LocalLocation(String icon288LocalLocation) {
		this.icon288LocalLocation = icon288LocalLocation;
	}
	
	public String getIcon72LocalLocation() {
		return icon72LocalLocation;
	}
	public void setIcon72LocalLocation(String icon72LocalLocation) {
		this.icon72LocalLocation = icon72LocalLocation;
	}
	
	public String getIcon57LocalLocation() {
		return icon57LocalLocation;
	}

	public void setIcon57LocalLocation(String iconLocalLocation) {
		this.icon57LocalLocation = iconLocalLocation;
	}

	public String getIcon32LocalLocation() {
		return icon32LocalLocation;
	}
	public void setIcon32LocalLocation(String icon32LocalLocation) {
		this.icon32LocalLocation = icon32LocalLocation;
	}
	
	public String getSettingsLocalLocation() {
		return settingsLocalLocation;
	}
	public void setSettingsLocalLocation(String settingsLocalLocation) {
		this.settingsLocalLocation = settingsLocalLocation;
	}
	
	
	public String getAuthurl() {
		return authurl;
	}

	public void setAuthurl(String authurl) {
		this.authurl = authurl;
	}
	
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFailure() {
		return failure;
	}
	public void setFailure(String failure) {
		this.failure = failure;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isExternal() {
		return external;
	}
	public void setExternal(boolean external) {
		this.external = external;
	}
	
	public String getExcludeFilter() {
		return excludeFilter;
	}
	public void setExcludeFilter(String excludeFilter) {
		this.excludeFilter = excludeFilter;
	}
		
	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}
	
	public int getSyncSupport() {
		return syncSupport;
	}
	public void setSyncSupport(int syncSupport) {
		this.syncSupport = syncSupport;
	}

	public int getDeliveryPolicy() {
		return deliveryPolicy;
	}

	public void setDeliveryPolicy(int deliveryPolicy) {
		this.deliveryPolicy = deliveryPolicy;
	}
	
	public boolean isAuthorizationStatus() {
		return authorizationStatus;
	}

	public void setAuthorizationStatus(boolean authorizationStatus) {
		this.authorizationStatus = authorizationStatus;
	}

	
	public boolean isOverlayIcons() {
		return overlayIcons;
	}

	public void setOverlayIcons(boolean overlayIcons) {
		this.overlayIcons = overlayIcons;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * The reachability result is stored as the online flag, which serializeToIntent passes on
	 * under rs_online.
	 */
	public void setOnline(boolean reachable) {
		this.online = reachable;
	}
	

	//
	// Utility methods
	//

	public static int parseSecurityLevel(String value){
		// Returns SECURITYLEVEL_DEFAULT (0) for null, empty or non-numeric input, logging the
		// parse error in the last case; any integer is accepted, so "9" gives 9 even though no
		// level constant has that value. Example: "1" gives SECURITYLEVEL_NONE.
		int secLevel = SECURITYLEVEL_DEFAULT;
		if(value != null && value.length()>0){
			try{
				secLevel = Integer.parseInt(value);
			}catch(Exception e){
				LogHelper.e(TAG,e.getMessage(),e);
			}
		}
		return secLevel;
	}

	public static int parseDeliveryPolicy(String value){
		// Same rules as parseSecurityLevel with DELIVERYPOLICY_REGULAR (0) as the fallback: "1"
		// gives AUTO, "x" logs and gives 0.
		int deliveryPolicy = DELIVERYPOLICY_REGULAR;
		if(value != null && value.length()>0){
			try{
				deliveryPolicy = Integer.parseInt(value);
			}catch(Exception e){
				LogHelper.e(TAG,e.getMessage(),e);
			}
		}
		return deliveryPolicy;
	}

	
	public static boolean parseSecurityAuthorizationStatus(String value){
		// Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" gives
		// true while "yes" or "1" give false; null or empty also give false.
		boolean secAuthorizationStatus = false;
		if(value != null && value.length()>0){
			try{
				secAuthorizationStatus = Boolean.parseBoolean(value);
			}catch(Exception e){
				LogHelper.e(TAG,e.getMessage(),e);
			}
		}
		return secAuthorizationStatus;
	}

	public String decodePBE(String value){
		// The input is returned unchanged unless it is non-null, starts with Conf.PBEBEGIN and
		// ends with Conf.PBEEND, and also when deciphering throws or yields null.
		String plainStr = value;
		if(value != null && value.startsWith(Conf.PBEBEGIN) && value.endsWith(Conf.PBEEND)){
			try{
				PBE pbe = new PBE(null);
				// Drops the first and last character and turns the remaining hex text into bytes.
				byte[] transfertPasswordBytes = pbe.hexStringToBytes(value.substring(1, value.length()-1));
				// Deciphers the whole byte array; a null result leaves plainStr as the marked
				// input.
				byte[] plainBytes = pbe.decipher(null, transfertPasswordBytes, 0, transfertPasswordBytes.length);
				if(plainBytes != null){
					plainStr = new String(plainBytes, "UTF8");
				}
			} catch (Exception e) {
				LogHelper.e(TAG,e.getMessage(),e);
			}
		}
		
		return plainStr;
	}
	
	
	public void serializeToIntent(Intent intent){
		// String fields are written only when non-null, since getStringExtra on the reading side
		// already returns null for an absent key.
		if(name != null){
			intent.putExtra(NAME_KEY,name);
		}
		if(uid != null){
			intent.putExtra(UID_KEY,uid);
		}
		if(location != null){
			intent.putExtra(LOCATION_KEY,location);
		}
		if(categories != null){
			intent.putExtra(CATEGORIES_KEY,categories);
		}
		if(appCategoryOnInstall != null){
			intent.putExtra(APPCATEGORY_KEY,appCategoryOnInstall);
		}
		if(loginHTMLLocalLocation != null){
			intent.putExtra(LOGINHTML_LOCAL_LOCATION_KEY,loginHTMLLocalLocation);
		}
		if(icon288LocalLocation != null){
			intent.putExtra(ICON288_LOCAL_LOCATION_KEY,icon288LocalLocation);
		}
		if(icon72LocalLocation != null){
			intent.putExtra(ICON72_LOCAL_LOCATION_KEY,icon72LocalLocation);
		}
		if(icon57LocalLocation != null){
			intent.putExtra(ICON57_LOCAL_LOCATION_KEY,icon57LocalLocation);
		}
		if(icon32LocalLocation != null){
			intent.putExtra(ICON32_LOCAL_LOCATION_KEY,icon32LocalLocation);
		}
		if(membership != null){
			intent.putExtra(MEMBERSHIP_KEY,membership);
		}
		// Primitive fields are always written, so the reader's defaults apply only to Intents not
		// filled by this method.
		intent.putExtra(AUTHENTICATED_KEY,authenticated);
		intent.putExtra(EXTERNAL_KEY,external);
		intent.putExtra(SECURITYLEVEL_KEY,securityLevel);
		intent.putExtra(DELIVERYPOLICY_KEY,deliveryPolicy);
		intent.putExtra(SYNCSUPPORT_KEY,syncSupport);
		intent.putExtra(AUTHORIZATIONSTATUS_KEY,authorizationStatus);
		intent.putExtra(CACHED_KEY,cached);
		intent.putExtra(ONLINE_KEY,online);
	}

	public void deserializeFromIntent(Intent intent){
		// Overwrites every carried field, setting strings to null when their key is missing;
		// fields not carried, such as password or installed, keep whatever this object already
		// held.
		name = intent.getStringExtra(NAME_KEY);
		uid = intent.getStringExtra(UID_KEY);
		location = intent.getStringExtra(LOCATION_KEY);
		categories = intent.getStringExtra(CATEGORIES_KEY);
		appCategoryOnInstall = intent.getStringExtra(APPCATEGORY_KEY);
		loginHTMLLocalLocation = intent.getStringExtra(LOGINHTML_LOCAL_LOCATION_KEY);
		icon288LocalLocation = intent.getStringExtra(ICON288_LOCAL_LOCATION_KEY);
		icon72LocalLocation = intent.getStringExtra(ICON72_LOCAL_LOCATION_KEY);
		icon57LocalLocation = intent.getStringExtra(ICON57_LOCAL_LOCATION_KEY);
		icon32LocalLocation = intent.getStringExtra(ICON32_LOCAL_LOCATION_KEY);
		membership = intent.getStringExtra(MEMBERSHIP_KEY);
		// Missing flags read as false and missing codes as the same defaults the fields start
		// with.
		authenticated = intent.getBooleanExtra(AUTHENTICATED_KEY, false);
		external = intent.getBooleanExtra(EXTERNAL_KEY, false);
		securityLevel = intent.getIntExtra(SECURITYLEVEL_KEY, SECURITYLEVEL_DEFAULT);
		deliveryPolicy = intent.getIntExtra(DELIVERYPOLICY_KEY, DELIVERYPOLICY_REGULAR);
		syncSupport = intent.getIntExtra(SYNCSUPPORT_KEY, SYNCSUPPORT_DEFAULT);
		authorizationStatus = intent.getBooleanExtra(AUTHORIZATIONSTATUS_KEY,false);
		cached = intent.getBooleanExtra(CACHED_KEY, false);
		online = intent.getBooleanExtra(ONLINE_KEY, false);
	}
	
}
