/*
 * Holds the outcome of an authorisation check (HTTP code, auth code, action, quota, version and
 * reason), and asDump joins these into one dash-separated string.
 */
package alretor.s3anywhere.client.s3design;

public class AuthStatus {
	
	public final static int AUTH_ACTION_NONE=0;
	public final static int AUTH_ACTION_DELETE=1;
	
	private String authVersion=null;
	private String authReason=null;
	private int authAction=0;
	/**
	 * A new instance starts with auth code 2 and AUTH_ACTION_NONE.
	 */
	private int authCode=2;
	private long authQuota=0;
	
	private int HTTPCode=0;
	
	public String getAuthVersion() {
		return authVersion;
	}
	public void setAuthVersion(String authVersion) {
		this.authVersion = authVersion;
	}
	public String getAuthReason() {
		return authReason;
	}
	public void setAuthReason(String authReason) {
		this.authReason = authReason;
	}
	public int getHTTPCode() {
		return HTTPCode;
	}
	public void setHTTPCode(int code) {
		HTTPCode =code;
	}
	public int getAuthCode() {
		return authCode;
	}
	public void setAuthCode(int authCode) {
		this.authCode = authCode;
	}
	public int getAuthAction() {
		return authAction;
	}
	public void setAuthAction(int authAction) {
		this.authAction = authAction;
	}
	
	public long getAuthQuota() {
		return authQuota;
	}
	public void setAuthQuota(long authQuota) {
		this.authQuota = authQuota;
	}
	
	public String asDump(){
		// Example: HTTP 200, code 2, action 0, null version and reason "x" give "200-2-0-x"; null
		// parts are dropped, so fields after the third have no fixed position.
		String ret=HTTPCode+"-"+authCode+"-"+authAction;
		if(authVersion!=null){ ret+="-"+authVersion; }
		if(authReason!=null){ ret+="-"+authReason; }
		return ret;
	}
	
	

}
