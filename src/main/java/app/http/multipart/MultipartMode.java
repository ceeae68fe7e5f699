package app.http.multipart;

/**
 * Multipart mode.
 */
public enum MultipartMode {

	/**
	 * Strict.
	 */
	STRICT,

	/**
	 * Browser compatible.
	 */
	BROWSER_COMPATIBLE;
}
