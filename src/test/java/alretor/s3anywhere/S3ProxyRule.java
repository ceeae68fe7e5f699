package alretor.s3anywhere;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.rules.ExternalResource;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * Test server: S3Proxy (org.gaul:s3proxy) in-process on 127.0.0.1 on a free port,
 * in-memory jclouds "transient" store, aws-v2-or-v4 authorization with a fixed identity/credential.
 * Use it as an instance rule: {@code @Rule public S3ProxyRule s3 = new S3ProxyRule();}
 * (not as a @ClassRule: Robolectric runs the test methods in its own class loader).
 * The proxy starts once per class loader; before each test the bucket is created anew and empty.
 * Point the app at it through the profile settings: endpoint {@link #getEndpoint()}, path-style.
 */
public class S3ProxyRule extends ExternalResource {

	public static final String IDENTITY = "testkeyid";
	public static final String CREDENTIAL = "testsecretkey";
	public static final String BUCKET = "testbucket";

	private static S3Proxy proxy;
	private static BlobStore blobStore;
	private static String endpoint;

	@Override
	protected void before() throws Throwable {
		start();
		if (blobStore.containerExists(BUCKET)) {
			blobStore.deleteContainer(BUCKET);
		}
		blobStore.createContainerInLocation(null, BUCKET);
	}

	private static synchronized void start() throws Exception {
		if (proxy != null) {
			return;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty("jclouds.identity", IDENTITY);
		properties.setProperty("jclouds.credential", CREDENTIAL);
		BlobStoreContext context = ContextBuilder.newBuilder("transient")
				.overrides(properties).build(BlobStoreContext.class);
		blobStore = context.getBlobStore();
		endpoint = "http://127.0.0.1:" + port;
		S3Proxy server = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create(endpoint))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build();
		server.start();
		while (!"STARTED".equals(server.getState())) {
			Thread.sleep(10);
		}
		proxy = server;
	}

	/** http://127.0.0.1:PORT */
	public String getEndpoint() {
		return endpoint;
	}

	public int getPort() {
		return proxy.getPort();
	}

	public String getBucket() {
		return BUCKET;
	}

	public String getIdentity() {
		return IDENTITY;
	}

	public String getCredential() {
		return CREDENTIAL;
	}

	/** The store behind the proxy, for assertions. */
	/** The profile a user saves in S3SettingsActivity for this server: endpoint, bucket, keys, path-style. */
	public S3ProfileSettings profile() {
		S3ProfileSettings p = new S3ProfileSettings();
		p.setUrl(getEndpoint());
		p.setBucket(getBucket());
		p.setAccessKeyId(IDENTITY);
		p.setSecretKey(CREDENTIAL);
		p.setVirtualHost("false");
		return p;
	}

	public BlobStore getBlobStore() {
		return blobStore;
	}

	public void put(String key, String content) {
		put(key, content.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String key, byte[] content) {
		blobStore.putBlob(BUCKET, blobStore.blobBuilder(key).payload(content).contentLength(content.length).build());
	}

	public boolean exists(String key) {
		return blobStore.blobExists(BUCKET, key);
	}

	/** The object's bytes, or null if it is not there. */
	public byte[] getBytes(String key) throws Exception {
		Blob blob = blobStore.getBlob(BUCKET, key);
		if (blob == null) {
			return null;
		}
		try (InputStream in = blob.getPayload().openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** The object's text (UTF-8), or null if it is not there. */
	public String get(String key) throws Exception {
		byte[] bytes = getBytes(key);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** All keys in the bucket, sorted, all pages. */
	public List<String> list() {
		List<String> keys = new ArrayList<String>();
		ListContainerOptions options = ListContainerOptions.Builder.recursive();
		while (true) {
			PageSet<? extends StorageMetadata> page = blobStore.list(BUCKET, options);
			for (StorageMetadata metadata : page) {
				if (metadata.getType() == StorageType.BLOB) {
					keys.add(metadata.getName());
				}
			}
			if (page.getNextMarker() == null) {
				break;
			}
			options = ListContainerOptions.Builder.recursive().afterMarker(page.getNextMarker());
		}
		java.util.Collections.sort(keys);
		return keys;
	}
}
