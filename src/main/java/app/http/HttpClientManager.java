/*
 * Holds one process-wide set of HttpClient params, a thread-safe pooled connection manager
 * registered for http on 80 and https on 443, and a client built on both.
 * BaseHttpClient.initialize calls setConcurrency with the concurrency property and then getClient,
 * so a positive limit yields the shared pooled client and otherwise each caller gets a new client
 * built from the same params. The pool starts at two total connections, with HTTP/1.1, Expect:
 * continue off and stale checking on.
 */
package app.http;

import app.crypto.Logger;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpClientManager {
	private static final String TAG = "f.a.a.b.d";
	/**
	 * -1 until setConcurrency parses a number; any positive value switches getClient to the shared
	 * client.
	 */
	private int maxConnections = -1;
	private DefaultHttpClient client = null;
	private static HttpClientManager instance = null;
	private ClientConnectionManager connectionManager = null;
	private HttpParams params = null;

	private HttpClientManager() {
		this.params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(this.params, 2);
		HttpProtocolParams.setVersion(this.params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(this.params, false);
		HttpConnectionParams.setStaleCheckingEnabled(this.params, true);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		this.connectionManager = new ThreadSafeClientConnManager(this.params, registry);
		this.client = new DefaultHttpClient(this.connectionManager, this.params);
		this.client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {

			// Reads the timeout element of Keep-Alive headers as seconds and returns milliseconds,
			// e.g. timeout=15 gives 15000; with no usable element the connection is kept 5000 ms.
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				HeaderElementIterator it = new BasicHeaderElementIterator(
						response.headerIterator("Keep-Alive"));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getName();
					String value = he.getValue();
					if (value != null && param.equalsIgnoreCase("timeout")) {
						try {
							return Long.parseLong(value) * 1000;
						} catch (NumberFormatException e) {
							// malformed timeout: look at the next element
						}
					}
				}
				return 5000;
			}
		});
	}

	/**
	 * Creates the single instance lazily under the class lock, so concurrent first callers share
	 * one.
	 */
	public static synchronized HttpClientManager getInstance() {
		HttpClientManager httpClientManager;
		synchronized (HttpClientManager.class) {
			if (instance == null) {
				instance = new HttpClientManager();
			}
			httpClientManager = instance;
		}
		return httpClientManager;
	}

	public DefaultHttpClient getClient() {
		// Without a positive limit a new client is returned on every call, built from the shared
		// params but not on the pooled connection manager.
		if (this.maxConnections > 0) {
			return this.client;
		}
		return new DefaultHttpClient(this.params);
	}

	/**
	 * Null or empty input keeps the current setting. For example "4" stores 4 and sets the params'
	 * total connections to 4; "0" or a negative number is stored, so getClient makes fresh
	 * clients, while the pool limit stays; unparseable text is logged and the previous value kept.
	 */
	public void setConcurrency(String max) {
		int oldMaxConnections = this.maxConnections;
		if (max != null && !max.equals("")) {
			try {
				this.maxConnections = Integer.parseInt(max);
				Logger.info(TAG, "Http simultaneous connections = " + this.maxConnections);
				if (this.maxConnections > 0 && this.maxConnections != oldMaxConnections) {
					ConnManagerParams.setMaxTotalConnections(this.params, this.maxConnections);
				}
			} catch (NumberFormatException e) {
				Logger.info(TAG, "Cannot parse concurrency" + e.getMessage());
			}
		}
	}
}
