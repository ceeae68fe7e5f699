/*
 * Configures a shared Apache HttpClient for HTTP transfers and supplies the request helpers that
 * concrete upload or download subclasses build on. init must run before any request. It takes the
 * client from HttpClientManager and applies timeout, user agent, charset and retry settings. It
 * starts the proxy host and port from JVM system properties, then walks the transfer parameters to
 * set a cookie, override the proxy, extend the MIME map and keep every unrecognised entry in
 * customparameters. headInfo and authenticate then issue HEAD or GET requests through that client,
 * and authenticate feeds the handler's answers back before setProxyAuthentication or
 * setWWWAuthentication registers credentials on it.
 */
package alretor.transfer.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.transfer.client.core.AbstractTransferController;
import app.http.HttpClientManager;
import app.upload.ClientSettings;
import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.filechooser.CustomFileNameMap;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP upload or download controller.
 */
public abstract class HTTPTransfer extends AbstractTransferController {

	
	
	/**
	 * Tag for logs
	 */
	private static final String TAG = HTTPTransfer.class.getName();
	
	/**
	 * Specific parameter names. 
	 */
	public static String HTTPSESSION = "httpsession";
	
	/**
	 * Specific parameter names. 
	 */
	public static String COOKIENAME = "cookiename";
	
	/**
	 * Specific parameter names. 
	 */
	public static String COOKIEPATH = "cookiepath";
	
	/**
	 * Specific parameter names. 
	 */
	public static String COOKIEVALUE = "cookievalue";
	
	/**
	 * Specific parameter names. 
	 */
	public static String COOKIEOVERWRITE = "cookieoverwrite";
	
	/**
	 * Specific parameter names. 
	 */
	public static String MIMETYPES = "mimetypes";

	/**
	 * Specific parameter names. 
	 */
	public static String ERRORHEADER = "errorheader";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYHOST = "httpproxyhost";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYPORT = "httpproxyport";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYUSERNAME = "httpproxyusername";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYPASSWORD = "httpproxypassword";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";

	/**
	 * Specific parameter names. 
	 */
	public static String HTTPAUTHMETHOD = "httpauthmethod";

	/**
	 * Specific parameter names. 
	 */
	public static String WEAKSSL = "weakssl";
	
	 
	/**
	 * Deprecated URL parameter. 
	 */
	public static String DEPRECATEDURL = "url";
	
	/**
	 * Synchronization action
	 */
	public static String SYNCACTION = "syncaction";
	
	/**
	 * Force synchronization action
	 */
	public static String FORCESYNC = "forcesync";
	
	/**
	 * Media scanner indicator
	 */
	public static String MEDIASCANNER = "mediascanner";
	
	
	/**
	 * File name mapping
	 */
	private CustomFileNameMap filenamemap = null;
	
	/**
	 * Parameters that init did not route to cookie, proxy, MIME or skipped handling, kept under
	 * their original names; headInfo reads the errorheader entry from here.
	 */
	private HashMap customparameters = null;

	/**
	 * Shared client from HttpClientManager, assigned in init; it is null until then, so every
	 * request helper depends on init having run.
	 */
	private DefaultHttpClient client = null;
	
	/**
	 * Set only by a cookieoverwrite parameter equal to "true" in any case; it lets the configured
	 * cookie be added even when a stored cookie has the same name.
	 */
	private boolean cookieoverwrite = false;
	
	/**
	 * Proxy host and port start from system properties in autoDetectProxy and may be overridden by
	 * parameters. The proxy is applied only when the host is non-empty and the port is not -1, and
	 * the same pair scopes the proxy credentials.
	 */
	private String proxyhost = null;
	
	private int proxyport = -1;
	
	/**
	 * Constructor
	 */
	public HTTPTransfer() {
		super();
		// The filename map is seeded with Conf.MIMETYPES here and may be extended in init by a
		// mimetypes parameter.
		this.filenamemap = new CustomFileNameMap();
		this.filenamemap.updateMap(Conf.MIMETYPES);
		this.customparameters = new HashMap();
		
		
	}
	
	
	@Override
	public void init() throws ClientException {
		// Base initialisation runs first so that getRawConf, getParameters and getServerUrl are
		// ready for the steps below.
		super.init();
		// Hook for subclasses; it does nothing in this class.
		registerSSLSocketFactory();
		HttpClientManager httpfactory = HttpClientManager.getInstance();
		// Concurrency from the raw configuration is passed to the manager before the client is
		// fetched.
		httpfactory.setConcurrency(getRawConf().getProperty("concurrency"));
		client = httpfactory.getClient();
		long timeout = getTimeOut();
		if(timeout > 0) {
			// This timeout bounds the wait for a pooled connection; values of zero or below leave
			// the client default.
			ConnManagerParams.setTimeout(client.getParams(), timeout);
		}
		HttpProtocolParams.setUserAgent(client.getParams(), Conf.UA);
		if(getEncoding() != null) {
			// The charset is set for both header elements and content, and only when an encoding
			// is configured.
			HttpProtocolParams.setHttpElementCharset(client.getParams(), getEncoding());
			HttpProtocolParams.setContentCharset(client.getParams(), getEncoding());
		}
		if(getRetry() != -1) {
			// When a retry value is configured, a handler with a retry count of zero that does not
			// resend already-sent requests replaces the client's handler.
			HttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(0, false);
			client.setHttpRequestRetryHandler(retryhandler);
		}

		// Auto-detect proxy
		autoDetectProxy(getServerUrl());
		
		// Process cookie
		BasicClientCookie aCookie = null;
		int cookieIndex = 0;
		// The cookie name lookup tries the exact key first, then any key matching
		// case-insensitively; with several such keys, the last one iterated wins. The cookie is
		// created before the main loop, so cookievalue and cookiepath apply whatever the map's
		// iteration order. It defaults to an empty value, the server host as domain, and path "/".
		if(super.getParameters(null) != null) {
			String cName = (String)super.getParameters(null).get(COOKIENAME);
			if(cName == null) {
				for(Object nameKey : super.getParameters(null).keySet()) {
					if(((String)nameKey).equalsIgnoreCase(COOKIENAME)) {
						cName = (String)super.getParameters(null).get(nameKey);
					}
				}
			}
			if(cName != null && cookieIndex == 0) {
				aCookie = new BasicClientCookie(cName, "");
				aCookie.setDomain(getServerUrl().getHost());
				aCookie.setPath("/");
			}
			// Each parameter is routed by case-insensitive name. Cookie keys fill the cookie or
			// the overwrite flag, and proxy keys set host and port; the proxy credential keys are
			// read later by authenticate and setProxyAuthentication. mimetypes extends the
			// filename map, weakssl and httpauthmethod are skipped, and everything else goes to
			// customparameters.
			Iterator it = super.getParameters(null).keySet().iterator();
			while(it.hasNext()) {
				String paramName = (String)it.next();
				String paramValue = (String)super.getParameters(null).get(paramName);
				LogHelper.d(TAG, paramName + ":" + paramValue);
				if(paramName.equalsIgnoreCase(COOKIENAME) ||
						paramName.equalsIgnoreCase(COOKIEVALUE) ||
						paramName.equalsIgnoreCase(COOKIEPATH) ||
						paramName.equalsIgnoreCase(COOKIEOVERWRITE) 
						) {
					if(paramName.equalsIgnoreCase(COOKIEVALUE) && aCookie != null) {
						aCookie.setValue(paramValue);
					}
					if(paramName.equalsIgnoreCase(COOKIEPATH) && aCookie != null) {
						aCookie.setPath(paramValue);
					}
					if(paramName.equalsIgnoreCase(COOKIEOVERWRITE) && paramValue.equalsIgnoreCase("true")) {
						cookieoverwrite = true;
					}
				}
				else if(paramName.equalsIgnoreCase(HTTPPROXYHOST) ||
						paramName.equalsIgnoreCase(HTTPPROXYPORT) ||
						paramName.equalsIgnoreCase(HTTPPROXYUSERNAME) ||
						paramName.equalsIgnoreCase(HTTPPROXYPASSWORD) ||
						paramName.equalsIgnoreCase(HTTPPROXYNTLMHOST) ||
						paramName.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)
						) {
					
					if(paramName.equalsIgnoreCase(HTTPPROXYUSERNAME)) {
					}
					if(paramName.equalsIgnoreCase(HTTPPROXYPASSWORD)) {
					}
					if(paramName.equalsIgnoreCase(HTTPPROXYNTLMHOST)) {
					}
					if(paramName.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {
					}
					
					if(paramName.equalsIgnoreCase(HTTPPROXYHOST)) {
						proxyhost = paramValue;
					}
					if(paramName.equalsIgnoreCase(HTTPPROXYPORT)) {
						try {
							// A non-numeric port is logged and leaves the earlier value in place,
							// either from system properties or -1.
							proxyport = Integer.parseInt(paramValue);
						}
						catch(NumberFormatException npe) {
							LogHelper.i(TAG, "Cannot load proxy port", npe);
						}	
					}
				}
				else if(paramName.equalsIgnoreCase(MIMETYPES)) {
					getCustomFilenameMap().updateMap(paramValue);
				}
				else if(paramName.equalsIgnoreCase(WEAKSSL) ||
						paramName.equalsIgnoreCase(HTTPAUTHMETHOD)) {
					// Removed properties that have specific processing
				}
				else {
					customparameters.put(paramName, paramValue); 
				}
			}
		}
		
		// Set proxy config if defined
		if(proxyhost != null && proxyport != -1 && !proxyhost.equals("")) {
			// Example: http.proxyHost set without http.proxyPort or an httpproxyport parameter
			// leaves the port at -1, so no default proxy route is set.
			LogHelper.i(TAG, "HTTP proxy enabled : " + proxyhost + ":" + proxyport);
			HttpHost proxy = new HttpHost(proxyhost, proxyport, "http");
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}


		// Add cookie if required
		if(aCookie != null) {
			// Falls back to a new BasicCookieStore when the client has none; setCookieStore below
			// attaches it.
			CookieStore cookieStore = client.getCookieStore();
			if(cookieStore == null) {
				cookieStore = new BasicCookieStore();
			}

			// Check if there are existing cookies 
			boolean cfound = false;
			// Check if there is an existing cookie with the same name
			List cookies = cookieStore.getCookies();
			// The name match is case-insensitive and ignores domain and path. For example, a
			// stored cookie named SESSION blocks a configured cookie named session unless
			// cookieoverwrite is true.
			if(cookies != null && cookies.size() > 0) {
				for(int ci = 0; ci < cookies.size(); ci++) {
					Cookie cc = (Cookie)cookies.get(ci);
					if(cc.getName().equalsIgnoreCase(aCookie.getName())) {
						cfound = true;
						break;
					}
				}
			}
			if ( !cfound || cookieoverwrite) {
				cookieStore.addCookie(aCookie);
			}

			// The browser-compatible cookie policy is set only when a cookie was configured.
			HttpClientParams.setCookiePolicy(client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
			client.setCookieStore(cookieStore);
		}
		
	}
	
	
	/**
	 * Register secure socket factory (optional)
	 */
	public void registerSSLSocketFactory() {
	}
	
	

	/**
	 * Detect proxy settings from system properties
	 * @param url target URL
	 */
	protected void autoDetectProxy(URL url) {
		// Get default proxy settings
		proxyhost = System.getProperty("http.proxyHost");
		// The port resets to -1 on each call, so a missing or non-numeric http.proxyPort leaves
		// the proxy unused unless parameters supply one. proxyhost becomes null when the property
		// is absent.
		proxyport = -1;
		if(System.getProperty("http.proxyPort") != null) {
			try {
				proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));
			}
			catch(NumberFormatException npe) {
				LogHelper.i(TAG, "Cannot load system proxy port: " + npe.getMessage());
			}
		}

		LogHelper.d(TAG, "Auto-detect proxy settings : http.proxyHost = " + proxyhost);
		LogHelper.d(TAG, "Auto-detect proxy settings : http.proxyPort = " + proxyport);

		if(proxyhost != null && proxyhost.equals("")) {
		}

		LogHelper.i(TAG, "Auto-detect proxy settings : host = " + proxyhost);
		LogHelper.i(TAG, "Auto-detect proxy settings : port = " + proxyport);

	}
	

	/**
	 * Get local hostname
	 * @return hostname
	 */
	public String getHostname() {
		// Returns null when the local host name cannot be resolved; in that case
		// setProxyAuthentication passes null as the NTLM workstation.
		String host = null;
		try {
			host = InetAddress.getLocalHost().getHostName(); 
		} catch (UnknownHostException e) {
			LogHelper.i(TAG, "Cannot get hostname: " + e.getMessage());
		}
		return host;
	}

	
	/**
	 * Get file information
	 * @param url target URL
	 * @param headers request headers to send
	 * @return Map including headers and date
	 * @throws ClientException throws if action cannot complete
	 */
	public Map headInfo(String url, Map headers) throws ClientException {
		
		// Maps header names to values; when a header repeats, the last one returned wins.
		HashMap info = new HashMap();
		HttpHead httpmethod = new HttpHead(url);
		int statusCode = 0;
		HttpEntity entity = null;
		try {
			// Caller headers replace any same-named header already on the request.
			if(headers != null) {
				Iterator hit = headers.keySet().iterator();
				while(hit.hasNext()) {
					String hkey = (String)hit.next();
					String hval = (String)headers.get(hkey);
					httpmethod.setHeader(hkey, hval);
				}
			}
		
			HttpResponse httpresponse = getClient().execute(httpmethod);
			statusCode = httpresponse.getStatusLine().getStatusCode();
			entity = httpresponse.getEntity();
			LogHelper.i(TAG, "Head Status code = " + statusCode);
			// Expected successful codes for HEAD are 200, 404 or 204. 
			if((statusCode == 200) || (statusCode == 404)|| (statusCode == 204)) {
				
				// 200 and 204 copy every response header. A 404 is also treated as success but
				// returns an empty map, so callers can detect an absent file without an exception.
				if(statusCode != 404) {
					Header[] allheaders = httpresponse.getAllHeaders();
					if(allheaders != null && allheaders.length > 0) {
						for(int k = 0; k < allheaders.length; k ++) {
							Header h = allheaders[k];
							String hkey = h.getName();
							String hval = h.getValue();
							if(hkey != null && hval != null) {
								info.put(hkey, hval);
							}
						}
					}
				}
				
				// The body is consumed so that the pooled connection can be reused.
				dropContent(entity);
			}
			else  {
				// Any other status throws ClientException carrying the status line. If the
				// errorheader custom parameter names a header present in the response, that
				// header's value is used instead. Example: a 500 with errorheader=X-Error and
				// "X-Error: quota exceeded" yields the message "quota exceeded".
				String statusLine = httpresponse.getStatusLine().toString();
				// Use custom parameter
				if(getCustomParameters() != null) {
					String errHeader = (String)getCustomParameters().get(HTTPTransfer.ERRORHEADER);
					if(errHeader != null) {
						Header h = httpresponse.getFirstHeader(errHeader);
						if(h != null) {
							statusLine = h.getValue();
						}
					}
				}
				// Abort method
				dropContent(entity);
				throw new ClientException("server error", statusLine);
			}
	
		} catch (IOException e) {
			LogHelper.e(TAG, e.getMessage(), e);
			// I/O failures, including connect timeouts, are logged and rethrown wrapped in
			// ClientException.
			throw new ClientException(e);
		}
		return info;
	}

	
	
	/**
	 * Get response body
	 * @param entity Http entity
	 * @param encoding The character encoding to use (default : "US-ASCII")
	 * @return String
	 */
	protected String getResponseBodyAsString(HttpEntity entity, String encoding) {
		// Returns null for a null entity, a null stream, or any failure while reading or decoding.
		// The whole body is buffered in memory in BUFFERSIZE chunks before it is decoded.
		String body = null;

		if (entity != null) {
			InputStream in = null;
			try {
				if(encoding == null) {
					encoding = "US-ASCII";
				}
				in = entity.getContent();
				if (in != null) {
					byte[] buffer = new byte[BUFFERSIZE];
					int length = 0;
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					while ((length = in.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
					}
					body = new String(outStream.toByteArray(), encoding);
				}
			}
			catch(Exception ex) {
				LogHelper.e(TAG, ex.getMessage(), ex);
			}
			finally {
				if(in != null) {
					try {
						// The stream is closed even after a read failure; errors on close are only
						// logged.
						in.close();
					} catch (IOException e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
		return body;
	}
	

	/**
	 * Drop response body content
	 * @param entity Http entity
	 */
	protected void dropContent(HttpEntity entity) {
		try {
			if(entity != null) {
				// Consuming the content releases the connection back to the pool. A null entity
				// needs nothing, and I/O errors are logged, not thrown.
				entity.consumeContent();
			}
		}
		catch(IOException io) {
			LogHelper.e(TAG, io.getMessage(), io);
		}
	}


	/**
	 * Runs only when the authentication setting is "auto" in any case, and probes the server URL
	 * at most three times. A 407 gathers proxy credentials and a 401 gathers server credentials,
	 * each through the authenticate(model, attempts) handler; a null result from it stops the
	 * loop, and so does any other status. An exception during an attempt is logged and the next
	 * attempt follows.
	 */
	public void authenticate() {
		
		if(getAuthentication() != null && getAuthentication().equalsIgnoreCase("auto")) {
			// Auto-authentication mode
			boolean loggedin = false;
			int attempts = 0;
			while(!loggedin) {
				attempts ++;
				if (attempts <= 3 ) {
					// An httpauthmethod of "get" selects GET; any other or missing value uses
					// HEAD.
					String httpauthmethod = (String)super.getParameters(null).get(HTTPAUTHMETHOD);
					HttpRequestBase authmethod;
					if(httpauthmethod != null && httpauthmethod.equalsIgnoreCase("get")) {
						authmethod = new HttpGet(getServerUrl().toExternalForm());
					}
					else {
						authmethod = new HttpHead(getServerUrl().toExternalForm());
					}
					
					try {
						HttpResponse response = getClient().execute(authmethod);
						int ret = response.getStatusLine().getStatusCode();
						// The body is dropped at once so the connection is released before the
						// handler is called.
						dropContent(response.getEntity());
						// A fresh settings object per attempt carries the prompt data. The
						// setUser, setPassword, setBuffer, setHost, setPath, setMessage and setTag
						// fields hold server, user name, password, realm, scheme, NTLM domain and
						// NTLM host.
						ClientSettings model = new ClientSettings();
						if (ret == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
							// Proxy authentication

							model.setVerbose(true);
							model.setDebug(true);
							// Set proxy and port in server field
							String srv = proxyhost;
							// Example: proxy host p with port 8080 gives "p:8080"; a port of -1 or
							// 0 leaves only the host.
							if(proxyport > 0) {
								srv = srv + ":" +  proxyport;
							}
							model.setUser(srv);
							
							
							String username = (String)super.getParameters(null).get(HTTPPROXYUSERNAME);
							// Without a configured proxy user name, the JVM user.name is offered.
							if(username == null) {
								// Use default system user
								username = System.getProperty("user.name");
							}
							model.setPassword(username);
							String password = (String)super.getParameters(null).get(HTTPPROXYPASSWORD);
							if(password != null) {
								model.setBuffer(password.toCharArray());
							}
							parseAuthenticateHeader(response.getFirstHeader("Proxy-Authenticate"), model);
							// isRunning is set by parseAuthenticateHeader when the scheme starts
							// with NTLM. Only then are the NTLM domain and host added, with the
							// host defaulting to the local hostname.
							if(model.isRunning()) {
								model.setMessage((String)super.getParameters(null).get(HTTPPROXYNTLMDOMAIN));
								String hostname = (String)super.getParameters(null).get(HTTPPROXYNTLMHOST);
								if(hostname == null) {
									hostname = getHostname();
								}
								model.setTag(hostname);
							}
							
							// Invoke handler
							PasswordAuthentication pa = authenticate(model, attempts);
							if(pa == null) {
								// Abort authentication
								break;
							}
							else {
								// The answers are written back into the transfer parameters
								// because setProxyAuthentication reads them from there.
								super.getParameters(null).put(HTTPPROXYUSERNAME, pa.getUserName());
								super.getParameters(null).put(HTTPPROXYPASSWORD, new String(pa.getPassword()));
								if(model.isRunning()) {
									super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, model.getMessage());
									super.getParameters(null).put(HTTPPROXYNTLMHOST, model.getTag());
								}
								setProxyAuthentication();
							}
						}
						else if(ret == HttpStatus.SC_UNAUTHORIZED) {
							// Basic authentication

							// Set base url in host field
							String srv = getServerUrl().getHost();
							if(getServerUrl().getPort() > 0) {
								srv = srv + ":" +  getServerUrl().getPort();
							}
							model.setUser(srv);
							model.setPassword(this.getUsername());
							if(this.getPassword() != null) {
								model.setBuffer(this.getPassword().toCharArray());
							}
							model.setVerbose(true);
							model.setDebug(false);
							parseAuthenticateHeader(response.getFirstHeader("WWW-Authenticate"), model);
							
							// Invoke handler
							PasswordAuthentication pa = authenticate(model, attempts);
							if(pa == null) {
								// Abort authentication
								break;
							}
							else {
								// Update auto-detected value
								getRawConf().getProperties().setProperty("username", pa.getUserName());
								getRawConf().getProperties().setProperty("password", new String(pa.getPassword()));
								setWWWAuthentication();
							}
						}
						else {
							break;
						}
					}
					catch (Exception ex) {
						LogHelper.e(TAG, ex.getMessage(), ex);
					}
					
					
					
					
				}
				else {
					break;
				}
			}
			
		}
		
	}
	
	
	/**
	 * Extracts realm and scheme from a challenge such as Basic realm="files". realm= is found at
	 * index 6, and the value starts past the opening quote at 13 and ends at the next quote at 18,
	 * giving realm "files" and scheme "Basic". A realm= at index 0 is not parsed, and without a
	 * closing quote the final character is cut off. A scheme starting with ntlm in any case marks
	 * the model as running.
	 */
	protected void parseAuthenticateHeader(Header header, ClientSettings model) {
		if(header != null) {
			String value = header.getValue();
			if(value != null) {
				int ind = value.indexOf("realm=");
				if(ind > 0) {
					// The realm stops at its closing quote
					int end = value.indexOf('"', ind + "realm=".length() + 1);
					if(end < 0) {
						end = value.length() - 1;
					}
					String realm = value.substring(ind + "realm=".length() + 1, end);
					String scheme = value.substring(0, ind).trim();
					model.setHost(realm);
					model.setPath(scheme);
					if(scheme.toLowerCase().startsWith("ntlm")) {
						model.setRunning(true);
					}
				}
				else if(value.trim().toLowerCase().startsWith("ntlm")) {
					model.setRunning(true);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Set credentials from configuration parameters
	 */
	protected void setWWWAuthentication() {
		// Credentials are set only when both user name and password exist, for the server host on
		// any port, realm and scheme.
		String username = getUsername();
		String password = getPassword();
		if(username != null && password != null) {
			Credentials defaultcreds = new UsernamePasswordCredentials(username, password);		
			client.getCredentialsProvider().setCredentials(
					new AuthScope(getServerUrl().getHost(), AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME ), 
					defaultcreds);
			LogHelper.i(TAG, "HTTP credentials set");
		}
	}

	
	/**
	 * Set HTTP proxy credentials
	 */
	protected void setProxyAuthentication() {
		if(super.getParameters(null) != null) {
			String proxyusername = (String)super.getParameters(null).get(HTTPPROXYUSERNAME);
			String proxypassword = (String)super.getParameters(null).get(HTTPPROXYPASSWORD);
			String proxyntlmdomain = (String)super.getParameters(null).get(HTTPPROXYNTLMDOMAIN);
			String proxyntlmhost = (String)super.getParameters(null).get(HTTPPROXYNTLMHOST);
			// Both user name and password are required. An NTLM domain switches to NTCredentials,
			// with the workstation defaulting to the local hostname. The scope is the current
			// proxy host and port, so these must already be set by autoDetectProxy or init.
			if(proxyusername != null && proxypassword != null) {
				Credentials creds = null;
				if(proxyntlmdomain != null) {
					if(proxyntlmhost == null) {
						proxyntlmhost = getHostname();
					}
					LogHelper.i(TAG, "Hostname for NTLM : " + proxyntlmhost);
					creds = new NTCredentials(proxyusername, proxypassword, proxyntlmhost, proxyntlmdomain);
				}
				else {
					creds = new UsernamePasswordCredentials(proxyusername, proxypassword);
				}
				client.getCredentialsProvider().setCredentials(new AuthScope(proxyhost, proxyport), creds);
				LogHelper.i(TAG, "HTTP proxy credentials set");
			}
		}
	}
	

	
	
	
	
	//////////////////
	// Accessors 
	//////////////////
	
	public HashMap getCustomParameters() {
		return customparameters;
	}



	public CustomFileNameMap getCustomFilenameMap() {
		return filenamemap;
	}


	public HttpClient getClient() {
		return client;
	}


	@Override
	public abstract void begin();

	@Override
	public abstract void cancel();

	@Override
	public abstract Object execute() throws ClientException;


}
