/*
 * Extends the upload base with an Apache HttpClient setup: initialize() takes a client from the
 * HttpClientManager singleton, applies timeout, user agent, charset and retry settings, then walks
 * the attributes map to pick out cookie, proxy and MIME-type entries and keeps every other entry
 * as a custom header. The proxy host and port fields are first filled from JVM system properties
 * and can then be overridden by attributes. head() and retryWithAuth() run requests on that
 * client, and retryWithAuth stores credentials through applyHttpCredentials or
 * applyProxyCredentials, both of which need initialize() to have set httpClient first. readEntity
 * and consumeEntity read or release response bodies.
 */
package app.http;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.upload.AbstractUpload;
import app.upload.ClientSettings;
import app.upload.TransferException;
import alretor.transfer.client.filechooser.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpProtocolParams;

public abstract class BaseHttpClient extends AbstractUpload {

	private static final String TAG = "f.a.a.b.b";

	/**
	 * Attribute keys, matched case-insensitively in initialize(); errorheader is not handled
	 * there, so it lands in the headers map, where head() looks it up by its exact key.
	 */
	public static String COOKIE_NAME = "cookiename";
	public static String COOKIE_PATH = "cookiepath";
	public static String COOKIE_VALUE = "cookievalue";
	public static String COOKIE_OVERWRITE = "cookieoverwrite";
	public static String MIME_TYPES = "mimetypes";
	public static String ERROR_HEADER = "errorheader";

	public static String HTTP_PROXY_HOST = "httpproxyhost";
	public static String HTTP_PROXY_PORT = "httpproxyport";
	public static String HTTP_PROXY_USERNAME = "httpproxyusername";
	public static String HTTP_PROXY_PASSWORD = "httpproxypassword";
	public static String HTTP_PROXY_NTLM_HOST = "httpproxyntlmhost";
	public static String HTTP_PROXY_NTLM_DOMAIN = "httpproxyntlmdomain";

	public static String HTTP_AUTH_METHOD = "httpauthmethod";
	public static String WEAK_SSL = "weakssl";
	public static String URL = "url";
	public static String SYNC_ACTION = "syncaction";
	public static String FORCE_SYNC = "forcesync";
	public static String MEDIA_SCANNER = "mediascanner";

	/**
	 * Seeded from AppUtils.MIME_TYPES in the constructor and extended by a mimetypes attribute in
	 * initialize().
	 */
	private MimeTypes fileChooser = null;
	private String proxyHost = null;
	/**
	 * -1 means no port is known; initialize() installs a proxy only when the host is non-empty and
	 * the port is not -1.
	 */
	private int proxyPort = -1;
	/**
	 * Attribute entries that initialize() does not recognize, kept as name to value.
	 */
	private HashMap headers = null;
	/**
	 * Set only by cookieoverwrite=true; lets the configured cookie be added even when the store
	 * already holds one of the same name.
	 */
	private boolean cookieOverwrite = false;
	private DefaultHttpClient httpClient = null;

	public BaseHttpClient() {
		fileChooser = new MimeTypes();
		fileChooser.loadExtensionMap(AppUtils.MIME_TYPES);
		headers = new HashMap();
	}

	/**
	 * Reads the whole body into memory in bufferSize chunks and decodes it with charset,
	 * defaulting to US-ASCII. It returns null for a null entity, null content or a read failure,
	 * which is logged, and closes the stream on each path.
	 */
	protected String readEntity(HttpEntity entity, String charset) {
		IOException e;
		String result = null;
		if (entity == null) {
			return result;
		}
		if (charset == null) {
			charset = "US-ASCII";
		}
		InputStream input = null;
		try {
			input = entity.getContent();
			if (input != null) {
				byte[] buffer = new byte[bufferSize];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while (true) {
					int bytesRead = input.read(buffer);
					if (bytesRead == -1) {
						break;
					}
					bos.write(buffer, 0, bytesRead);
				}
				result = new String(bos.toByteArray(), charset);
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					e = e2;
					Logger.error(TAG, e.getMessage(), e);
				}
			}
		} catch (Exception e3) {
			Logger.error(TAG, e3.getMessage(), e3);
			if (input != null) {
				try {
					input.close();
				} catch (IOException e4) {
					e = e4;
					Logger.error(TAG, e.getMessage(), e);
				}
			}
		} catch (Throwable th) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e5) {
					Logger.error(TAG, e5.getMessage(), e5);
				}
			}
			throw th;
		}
		return result;
	}

	/**
	 * Sends a HEAD with each attribute entry as a request header. A 200 or 204 returns every
	 * response header whose name and value are non-null; a 404 returns an empty map. Any other
	 * status throws TransferException carrying the status line, or the value of the response
	 * header named by the errorheader entry when that header is present; I/O failures are wrapped
	 * the same way. The body is consumed on both paths so the connection can be reused.
	 */
	public Map head(String url, Map attributes) throws TransferException {
		HashMap responseHeaders = new HashMap();
		HttpHead hd = new HttpHead(url);
		HttpResponse httpResponse;
		int statusCode;
		HttpEntity entity;
		try {
			if (attributes != null) {
				for (String key : (Set<String>) attributes.keySet()) {
					hd.setHeader(key, (String) attributes.get(key));
				}
			}
			httpResponse = getHttpClient().execute(hd);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			entity = httpResponse.getEntity();
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage(), e);
			throw new TransferException(e);
		}
		Logger.info(TAG, "Head Status code = " + statusCode);
		if (statusCode == 200 || statusCode == 404 || statusCode == 204) {
			if (statusCode != 404) {
				Header[] headers = httpResponse.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						String fhname = header.getName();
						String fhvalue = header.getValue();
						if (fhname != null && fhvalue != null) {
							responseHeaders.put(fhname, fhvalue);
						}
					}
				}
			}
			consumeEntity(entity);
			return responseHeaders;
		}
		String errorMsg = httpResponse.getStatusLine().toString();
		if (getHeaders() != null) {
			String headerKey = (String) getHeaders().get(ERROR_HEADER);
			if (headerKey != null) {
				Header header2 = httpResponse.getFirstHeader(headerKey);
				if (header2 != null) {
					errorMsg = header2.getValue();
				}
			}
		}
		consumeEntity(entity);
		throw new TransferException("server error", errorMsg);
	}

	/**
	 * Splits a challenge such as Basic realm="files": "realm=" is found at index 6, the value
	 * starts 7 characters on, past the opening quote, giving "files" for setHost, and the trimmed
	 * text before it, "Basic", goes to setPath. Because idx must be above 0, a header that starts
	 * with realm= yields nothing. A value starting with ntlm in any case calls setRunning(true),
	 * which retryWithAuth checks to collect an NTLM domain and host.
	 */
	protected void parseAuthChallenge(Header header, ClientSettings settings) {
		if (header != null) {
			String wwwVal = header.getValue();
			if (wwwVal != null) {
				int idx = wwwVal.indexOf("realm=");
				if (idx > 0) {
					// skip the opening quote after realm= and stop at the closing one
					int end = wwwVal.indexOf('"', idx + 7);
					if (end < 0) {
						end = wwwVal.length() - 1;
					}
					String realmValue = wwwVal.substring(idx + 7, end);
					String scheme = wwwVal.substring(0, idx).trim();
					settings.setHost(realmValue);
					settings.setPath(scheme);
				}
				if (wwwVal.trim().toLowerCase().startsWith("ntlm")) {
					settings.setRunning(true);
				}
			}
		}
	}

	/**
	 * Releases the response body; an IOException is only logged, so callers carry on.
	 */
	protected void consumeEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Logger.error(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Resets both proxy fields from the http.proxyHost and http.proxyPort system properties; the
	 * url argument is not read. A missing or non-numeric port leaves proxyPort at -1, which
	 * disables the proxy unless an attribute supplies a port.
	 */
	protected void detectSystemProxy(URL url) {
		int port = -1;
		this.proxyHost = System.getProperty("http.proxyHost");
		this.proxyPort = -1;
		if (System.getProperty("http.proxyPort") != null) {
			try {
				port = Integer.parseInt(System.getProperty("http.proxyPort"));
				this.proxyPort = port;
			} catch (NumberFormatException e) {
				Logger.info(TAG, "Cannot load system proxy port: " + e.getMessage());
			}
		}
		Logger.debug(TAG, "Auto-detect proxy settings : http.proxyHost = " + this.proxyHost);
		Logger.debug(TAG, "Auto-detect proxy settings : http.proxyPort = " + port);
		if (!(this.proxyHost == null || this.proxyHost.equals(""))) {
		}
		Logger.info(TAG, "Auto-detect proxy settings : host = " + this.proxyHost);
		Logger.info(TAG, "Auto-detect proxy settings : port = " + port);
	}

	/**
	 * Order matters: concurrency must be set before getClient(), because it decides between the
	 * shared and a fresh client, and system proxy detection must run before the attribute loop so
	 * httpproxyhost and httpproxyport attributes override it.
	 */
	@Override
	public void initialize() throws TransferException {
		super.initialize();
		onPreConfigure();
		HttpClientManager httpClientManager = HttpClientManager.getInstance();
		httpClientManager.setConcurrency(getRawConf().getProperty("concurrency"));
		this.httpClient = httpClientManager.getClient();
		// The getBlockSize() value is used as the connection manager timeout; 0 or less keeps the
		// default.
		long timeout = getBlockSize();
		if (timeout > 0) {
			ConnManagerParams.setTimeout(this.httpClient.getParams(), timeout);
		}
		HttpProtocolParams.setUserAgent(this.httpClient.getParams(), AppUtils.USER_AGENT);
		if (getCharset() != null) {
			HttpProtocolParams.setHttpElementCharset(this.httpClient.getParams(), getCharset());
			HttpProtocolParams.setContentCharset(this.httpClient.getParams(), getCharset());
		}
		// Any progress interval other than -1 installs a handler with zero retries, so failed
		// requests are not resent.
		if (getProgressInterval() != -1) {
			this.httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		}
		detectSystemProxy(getUrl());
		BasicClientCookie cookie = null;
		if (super.getAttributes(null) != null) {
			// Exact key first, then a case-insensitive scan; if several keys match, the last one
			// iterated wins.
			String cookieName = (String) super.getAttributes(null).get(COOKIE_NAME);
			if (cookieName == null) {
				for (String nameKey : (Set<String>) super.getAttributes(null).keySet()) {
					if (nameKey.equalsIgnoreCase(COOKIE_NAME)) {
						cookieName = (String) super.getAttributes(null).get(nameKey);
					}
				}
			}
			if (cookieName != null) {
				// The cookie is built before the loop so that cookievalue and cookiepath apply in
				// whatever order the keys come; until then it has an empty value, the URL host as
				// domain and path "/".
				cookie = new BasicClientCookie(cookieName, "");
				cookie.setDomain(getUrl().getHost());
				cookie.setPath("/");
			}
			for (String key : (Set<String>) super.getAttributes(null).keySet()) {
				String value = (String) super.getAttributes(null).get(key);
				Logger.debug(TAG, key + ":" + value);
				if (key.equalsIgnoreCase(COOKIE_NAME) 
						|| key.equalsIgnoreCase(COOKIE_VALUE) 
						|| key.equalsIgnoreCase(COOKIE_PATH)
						|| key.equalsIgnoreCase(COOKIE_OVERWRITE)) {
					if (key.equalsIgnoreCase(COOKIE_VALUE) && cookie != null) {
						cookie.setValue(value);
					}
					if (key.equalsIgnoreCase(COOKIE_PATH) && cookie != null) {
						cookie.setPath(value);
					}
					if (key.equalsIgnoreCase(COOKIE_OVERWRITE)) {
						// Only "true" in any case enables overwrite; any other value leaves the
						// flag as it was.
						if (value.equalsIgnoreCase("true")) {
							this.cookieOverwrite = true;
						}
					}
				}
				else if (key.equalsIgnoreCase(HTTP_PROXY_HOST) 
						|| key.equalsIgnoreCase(HTTP_PROXY_PORT) 
						|| key.equalsIgnoreCase(HTTP_PROXY_USERNAME) 
						|| key.equalsIgnoreCase(HTTP_PROXY_PASSWORD) 
						|| key.equalsIgnoreCase(HTTP_PROXY_NTLM_HOST) 
						|| key.equalsIgnoreCase(HTTP_PROXY_NTLM_DOMAIN)) {
					// Proxy user, password and NTLM entries stay in the attributes map, where
					// applyProxyCredentials and retryWithAuth read them, and are never sent as
					// headers.
					if (key.equalsIgnoreCase(HTTP_PROXY_USERNAME)) {
					}
					if (key.equalsIgnoreCase(HTTP_PROXY_PASSWORD)) {
					}
					if (key.equalsIgnoreCase(HTTP_PROXY_NTLM_HOST)) {
					}
					if (key.equalsIgnoreCase(HTTP_PROXY_NTLM_DOMAIN)) {
					}
					if (key.equalsIgnoreCase(HTTP_PROXY_HOST)) {
						this.proxyHost = value;						
					}
					if (key.equalsIgnoreCase(HTTP_PROXY_PORT)) {
						try {
							this.proxyPort = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							// An unparseable port keeps the previous value, which may be the
							// system one.
							Logger.info(TAG, "Cannot load proxy port", e);
						}
					}
				}
				else if (key.equalsIgnoreCase(MIME_TYPES)) {
					getMimeTypeMap().loadExtensionMap(value);
				}
				else if (key.equalsIgnoreCase(WEAK_SSL) || key.equalsIgnoreCase(HTTP_AUTH_METHOD)) {
				}
				else {
					// Every unrecognized entry becomes a custom header entry.
					this.headers.put(key, value);
				}
			}
		}
		// For example a host with port 8080 gives a default http route through host:8080; an empty
		// host or port -1 leaves direct connections.
		if (!(this.proxyHost == null || this.proxyPort == -1)) {
			if (!this.proxyHost.equals("")) {
				Logger.info(TAG, "HTTP proxy enabled : " + this.proxyHost + ":" + this.proxyPort);
				HttpHost proxy = new HttpHost(this.proxyHost, this.proxyPort, "http");
				this.httpClient.getParams().setParameter("http.route.default-proxy", proxy);
			}
		}
		// If the store already has a cookie with this name in any case, the configured one is
		// added only when cookieOverwrite is true; the compatibility policy is then set and the
		// store attached.
		if (cookie != null) {
			boolean hasCookie = false;			
			CookieStore cookieStore = this.httpClient.getCookieStore();
			if (cookieStore == null) {
				cookieStore = new BasicCookieStore();
			}
			List<Cookie> cs = cookieStore.getCookies();
			if (cs != null && cs.size() > 0) {
				for (int ii = 0; ii < cs.size(); ii++) {
					if (((Cookie) cs.get(ii)).getName().equalsIgnoreCase(cookie.getName())) {
						hasCookie = true;
						break;
					}
				}
			}
			if (!hasCookie || this.cookieOverwrite) {
				cookieStore.addCookie(cookie);
			}
			HttpClientParams.setCookiePolicy(this.httpClient.getParams(), "compatibility");
			this.httpClient.setCookieStore(cookieStore);
		}
	}

	/**
	 * Runs only when getUploadId() is "auto" in any case, probing the URL up to three times with
	 * HEAD, or GET when httpauthmethod is get. Each 407 or 401 fills a ClientSettings, calls
	 * requestAuthentication with the attempt number 1 to 3, saves the answer and applies it before
	 * the next probe. Any other status or a null answer ends the loop; exceptions are logged and
	 * the next attempt runs.
	 */
	public void retryWithAuth() {
		if (getUploadId() != null 
				&& getUploadId().equalsIgnoreCase("auto")) {
			for (int i = 0; i < 3; i++) {
				String authMethod = (String) super.getAttributes(null).get(HTTP_AUTH_METHOD);
				HttpUriRequest method = (authMethod == null || !authMethod.equalsIgnoreCase("get")) ? 
						new HttpHead(getUrl().toExternalForm()) : new HttpGet(getUrl().toExternalForm());
				try {
					HttpResponse response = getHttpClient().execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					consumeEntity(response.getEntity());
					ClientSettings settings = new ClientSettings();
					// Proxy case: the address, with ":port" when the port is positive, goes to
					// setUser, the proxy username attribute or the user.name property to
					// setPassword, and any stored proxy password to setBuffer.
					if (statusCode == 407) {
						settings.setVerbose(true);
						settings.setDebug(true);
						String proxyAddress = this.proxyHost;
						if (this.proxyPort > 0) {
							proxyAddress = proxyAddress + ":" + this.proxyPort;
						}
						settings.setUser(proxyAddress);
						String username = (String) super.getAttributes(null).get(HTTP_PROXY_USERNAME);
						if (username == null) {
							username = System.getProperty("user.name");
						}
						settings.setPassword(username);
						String password = (String) super.getAttributes(null).get(HTTP_PROXY_PASSWORD);
						if (password != null) {
							settings.setBuffer(password.toCharArray());
						}
						parseAuthChallenge(response.getFirstHeader("Proxy-Authenticate"), settings);
						// For NTLM challenges the domain attribute and the host, defaulting to the
						// local host name, go into setMessage and setTag, and are written back to
						// the attributes after an answer.
						if (settings.isRunning()) {
							settings.setMessage((String) super.getAttributes(null).get(HTTP_PROXY_NTLM_DOMAIN));
							String hostname = (String) super.getAttributes(null).get(HTTP_PROXY_NTLM_HOST);
							if (hostname == null) {
								hostname = getLocalHostName();
							}
							settings.setTag(hostname);
						}
						PasswordAuthentication pa2 = requestAuthentication(settings, i + 1);
						if (pa2 != null) {
							super.getAttributes(null).put(HTTP_PROXY_USERNAME, pa2.getUserName());
							super.getAttributes(null).put(HTTP_PROXY_PASSWORD, new String(pa2.getPassword()));
							if (settings.isRunning()) {
								super.getAttributes(null).put(HTTP_PROXY_NTLM_DOMAIN, settings.getMessage());
								super.getAttributes(null).put(HTTP_PROXY_NTLM_HOST, settings.getTag());
							}
							applyProxyCredentials();
						} else {
							return;
						}
					} else {
						// Server case: same pattern with the URL host and port and the configured
						// user name and password; the answer is written to the raw config
						// properties username and password before applyHttpCredentials reads them
						// back.
						if (statusCode != 401) {
							return;
						}
						String host = getUrl().getHost();
						if (getUrl().getPort() > 0) {
							host = host + ":" + getUrl().getPort();
						}
						settings.setUser(host);
						settings.setPassword(getUserName());
						if (getPassword() != null) {
							settings.setBuffer(getPassword().toCharArray());
						}
						settings.setVerbose(true);
						settings.setDebug(false);
						parseAuthChallenge(response.getFirstHeader("WWW-Authenticate"), settings);
						PasswordAuthentication pa = requestAuthentication(settings, i + 1);
						if (pa != null) {
							getRawConf().getProperties().setProperty("username", pa.getUserName());
							getRawConf().getProperties().setProperty("password", new String(pa.getPassword()));
							applyHttpCredentials();
						} else {
							return;
						}
					}
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage(), e);
				}
			}
		}
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}

	public MimeTypes getMimeTypeMap() {
		return this.fileChooser;
	}

	public HashMap getHeaders() {
		return this.headers;
	}

	/**
	 * Returns null when the local host cannot be resolved; used as the default NTLM host.
	 */
	public String getLocalHostName() {
		String hostname = null;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			Logger.info(TAG, "Cannot get hostname: " + e.getMessage());
		}
		return hostname;
	}

	/**
	 * Called by initialize() after super.initialize() and before any client setting; empty here,
	 * so subclasses may override it.
	 */
	public void onPreConfigure() {
	}

	/**
	 * Needs both proxy username and password attributes. A non-null NTLM domain selects
	 * NTCredentials with the NTLM host attribute or the local host name; otherwise plain username
	 * and password. Either way the scope is proxyHost and proxyPort.
	 */
	protected void applyProxyCredentials() {
		if (super.getAttributes(null) != null) {
			String username = (String) super.getAttributes(null).get(HTTP_PROXY_USERNAME);
			String password = (String) super.getAttributes(null).get(HTTP_PROXY_PASSWORD);
			String ntlmDomain = (String) super.getAttributes(null).get(HTTP_PROXY_NTLM_DOMAIN);
			String ntlmHost = (String) super.getAttributes(null).get(HTTP_PROXY_NTLM_HOST);
			if (!(username == null || password == null)) {
				// the credentials are registered with the client for the proxy host and port
				if (ntlmDomain != null) {
					if (ntlmHost == null) {
						ntlmHost = getLocalHostName();
					}
					Logger.info(TAG, "Hostname for NTLM : " + ntlmHost);
					this.httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(this.proxyHost, this.proxyPort),
							new NTCredentials(username, password, ntlmHost, ntlmDomain));
				} else {
					this.httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(this.proxyHost, this.proxyPort),
							new UsernamePasswordCredentials(username, password));
				}
				Logger.info(TAG, "HTTP proxy credentials set");
			}
		}
	}

	/**
	 * Scoped to the URL host on any port, realm and scheme; nothing is set when user name or
	 * password is null.
	 */
	protected void applyHttpCredentials() {
		String username = getUserName();
		String password = getPassword();
		if (!(username == null || password == null)) {
			UsernamePasswordCredentials cd = new UsernamePasswordCredentials(username, password);
			this.httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(getUrl().getHost(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), cd);
			Logger.info(TAG, "HTTP credentials set");
		}
	}
}
