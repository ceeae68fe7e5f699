/*
 * Builds one lazily created, process-wide HttpClient setup: shared parameters, a thread-safe
 * pooled connection manager for http on port 80 and https on 443, and a keep-alive strategy.
 * getInstance returns the singleton and getClient returns its single client. getNewClient returns
 * further clients on the same pool and parameters, and reset shuts the pool down and replaces the
 * singleton.
 */
package alretor.transfer.client.http;

import android.annotation.SuppressLint;

import alretor.transfer.client.util.Conf;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Factory helper for HTTP clients
 */
public class OptimizedHttpClientFactory {
	
	/**
	 * Tag for logs
	 */
	private static final String TAG = OptimizedHttpClientFactory.class.getName();
	
	/**
	 * Default connect operation timeout
	 */
	public static int CONNECT_OPERATION_TIMEOUT = 10000;
	
	/**
	 * Default socket operation timeout
	 */
	public static int SOCKET_OPERATION_TIMEOUT = 5000;
	
	/**
	 * Default HTTP concurrency
	 */
	public static int MAX_CONNECTIONS = 20;

	/**
	 * Socket buffer size
	 */
	public static int SOCKET_BUFFER_SIZE = 8192;
	
	/**
	 * Singleton instance
	 */
	private static OptimizedHttpClientFactory instance = null;
	
	/**
	 * This client and every client from getNewClient use the same manager, so they draw from one
	 * connection pool.
	 */
	private DefaultHttpClient client = null;
	
	private ClientConnectionManager manager = null;
	
	private HttpParams params = null;
	
	/**
	 * Constructor
	 */
	@SuppressLint("NewApi")
	private OptimizedHttpClientFactory() {
		super();
		
		// HTTP client manager
		this.params = new BasicHttpParams(); 
		// Client level parameters 
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		// The pool allows 20 connections in total; since the per-route limit equals that, all 20
		// may go to a single host.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
		// Protocol level parameters 
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Expect: 100-continue is disabled, so request bodies are sent without waiting for an
		// interim response.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setUserAgent(params, Conf.UA);
		// Connection level parameters
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_OPERATION_TIMEOUT);
		// The connect timeout is 10 s and the read timeout 5 s, both in milliseconds. The statics
		// are read when the constructor runs, so changing them affects only instances built later,
		// such as after reset.
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create a new connection manager using the default configuration.
		this.manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		this.client = new DefaultHttpClient(manager, params); 

		this.client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
			
			// Example: "Keep-Alive: timeout=15" keeps the connection for 15000 ms. A missing
			// header, a non-numeric value or only other parameters fall back to 5000 ms.
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				// Honor 'keep-alive' header
				HeaderElementIterator it = new BasicHeaderElementIterator(
						response.headerIterator(HTTP.CONN_KEEP_ALIVE));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getName();
					String value = he.getValue();
					if (value != null && param.equalsIgnoreCase("timeout")) {
						try {
							return Long.parseLong(value) * 1000;
						} catch(NumberFormatException ignore) {
						}
					}
				}
				// Use default value of 5 seconds
				return 5 * 1000;
			}
		});

	}
	
	/**
	 * Get factory instance
	 * @return factory instance
	 */
	public static synchronized OptimizedHttpClientFactory getInstance() {
		// Synchronized on the class, the same lock that reset uses, so creation and replacement of
		// the singleton do not interleave.
		if(instance == null) {
			instance = new OptimizedHttpClientFactory();
		}
		return instance;
	}

	
	/**
	 * Get HTTP client from factory
	 * @return HTTP client
	 */
	public DefaultHttpClient getClient() {
		return this.client;
	}
	
	/**
	 * Get new HTTP client from factory
	 * @return HTTP client
	 */
	public DefaultHttpClient getNewClient() {
		// Each call creates a new client on the shared pool and parameters, with its own cookie
		// store and credentials provider rather than those of the singleton's client.
		return new DefaultHttpClient(manager, this.params); 
	}

	
	/**
	 * Reset HTTP clients from factory
	 */
	public void reset() {
		// Only this instance's manager is shut down. Clients obtained earlier keep that closed
		// manager, so callers must fetch clients again through getInstance afterwards.
		synchronized (OptimizedHttpClientFactory.class) {
			if(this.manager != null) {
				this.manager.shutdown();
				instance = new OptimizedHttpClientFactory();
			}
		}
	}
	
	
}
