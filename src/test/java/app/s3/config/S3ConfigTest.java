package app.s3.config;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.Base64;

import core.lib.common.util.KeyCodec;

/**
 * Request signing against the examples of the AWS documentation, and the customer key headers.
 */
@RunWith(RobolectricTestRunner.class)
public class S3ConfigTest {

	private static final String SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";

	@Test
	public void signatureV2MatchesAwsExample() {
		S3Config c = new S3Config();
		c.setBucket("johnsmith");
		c.setSecretKey(SECRET);
		// Arguments in the order every request class passes them: host, path, query.
		assertEquals("bWq2s1WEIj+Ydj0vQ697zp+IXMU=", c.buildStringToSign("GET", null, null, "Tue, 27 Mar 2007 19:36:42 +0000",
				"johnsmith.s3.amazonaws.com", "/photos/puppy.jpg", null, new TreeMap(), false));
	}

	@Test
	public void signatureV4MatchesAwsExample() {
		HttpGet get = new HttpGet("https://examplebucket.s3.amazonaws.com/test.txt");
		get.setHeader("Range", "bytes=0-9");
		String empty = S3RequestSigner.payloadHash(get);
		get.setHeader("x-amz-content-sha256", empty);
		get.setHeader("x-amz-date", "20130524T000000Z");
		S3RequestSigner.signRequest("AWS4-HMAC-SHA256", get, "AKIAIOSFODNN7EXAMPLE", SECRET, empty, "us-east-1");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
				+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
				+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", get.getFirstHeader("Authorization").getValue());
	}

	@Test
	public void customerKeyOf256BitsGivesTheEncryptionHeaders() throws Exception {
		byte[] raw = "0123456789abcdef0123456789abcdef".getBytes("UTF-8");
		String key = Base64.encodeToString(raw, Base64.NO_WRAP);
		assertEquals(256, new KeyCodec().toKeyBytes(key).length * 8);
		S3Config c = new S3Config();
		c.setCustomerKey(key);
		HttpGet get = new HttpGet("http://127.0.0.1/b/k");
		String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(raw), Base64.NO_WRAP);
		assertEquals(md5, S3Config.applyEncryptionHeaders(c, get, false));
		assertEquals("AES256", get.getFirstHeader("x-amz-server-side-encryption-customer-algorithm").getValue());
		assertEquals(key, get.getFirstHeader("x-amz-server-side-encryption-customer-key").getValue());
		assertEquals(md5, get.getFirstHeader("x-amz-server-side-encryption-customer-key-MD5").getValue());
	}
}
