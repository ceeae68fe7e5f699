/*
 * Holds the settings of an S3-style storage connection and derives what requests need from them:
 * provider-specific header names, the base URL for a bucket, the version 2 string to sign, and its
 * HMAC-SHA1 signature in Base64. setSecretKey has to run before sign or buildStringToSign, because
 * it builds the MAC that sign uses. buildStringToSign reads the bucket to form the signed resource
 * and hands the finished string to sign. buildBaseUrl combines the bucket, region and virtual host
 * settings to choose between path style and virtual host style URLs. Static helpers add
 * customer-key encryption headers to a request and check file metadata for them.
 */
package app.s3.config;

import app.crypto.AppUtils;
import app.crypto.Codec;
import app.crypto.PbeCipher;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.s3anywhere.s3api.S3PutRequest;
import alretor.transfer.client.filechooser.FileEntry;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * S3 Config class to access S3 configuration parameters.
 */
public class S3Config implements Serializable {
    /**
     * Tag passed to the logger with every message this class writes.
     */
    private static final transient String className = S3Config.class.getName();

    /**
     * Encoder behind toBase64, created once per instance in the constructor.
     */
    private Codec codec;

    private String acl = null;
    private String endpoint = null;
    // hmac processor
    private transient Mac mac = null;
    /**
     * Both mac and signingKey are built together by setSecretKey from the secret's UTF-8 bytes.
     * Being transient, they come back null after deserialization, so sign returns null until
     * setSecretKey is called again.
     */
    private transient SecretKeySpec signingKey = null;

    private String bucket = null;
    private String secretKey = null;

    private String accessKeyId = null;
    private String region = null;
    private String contentDisposition = null;
    private String securityToken = null;
    private String serverEncryption = null;
    private String storageClass = null;
    private String virtualHost = null;
    private String forcePathStyle = null;
    private String signUrl = null;

    private String customerKey = null;
    /**
     * Selects the header table in getHeaderName. Only the exact text GOOGLE selects the Google
     * table; the default and any other value select the Amazon one.
     */
    private String provider = "AMAZON";


    // S3 region names
    public static Map<String, String> regionNames;
    static {
        // The LinkedHashMap keeps insertion order, so iteration lists regions in the order below.
        // The empty key is the entry with no region code, which getRegionOrDefault treats as
        // us-east-1.
        regionNames = new java.util.LinkedHashMap<String, String>();
        regionNames.put("", "US Standard (Virginia)");
        regionNames.put("us-east-2", "US East (Ohio)");
        regionNames.put("us-west-1", "US West (California)");
        regionNames.put("us-west-2", "US West (Oregon)");
        regionNames.put("us-gov-west-1", "GovCloud (US)");
        regionNames.put("sa-east-1", "South America (Sao Paulo)");
        regionNames.put("ca-central-1", "Canada (Central)");
        regionNames.put("eu-west-2", "EU (London)");
        regionNames.put("eu-west-1", "EU (Ireland)");
        regionNames.put("eu-central-1", "EU (Frankfurt)");
        regionNames.put("eu-west-3", "EU (Paris)");
        regionNames.put("eu-north-1", "EU (Stockholm)");
        regionNames.put("ap-southeast-1", "ASIA (Singapore)");
        regionNames.put("ap-northeast-1", "ASIA (Tokyo)");
        regionNames.put("ap-southeast-2", "ASIA (Sydney)");
        regionNames.put("ap-east-1", "ASIA (Hong Kong)");
        regionNames.put("ap-northeast-3", "ASIA (Osaka-Local)");
        regionNames.put("ap-northeast-2", "ASIA (Seoul)");
        regionNames.put("ap-south-1", "ASIA (Mumbai)");
        regionNames.put("cn-north-1", "China (Beijing)");
        regionNames.put("cn-northwest-1", "China (Ningxia)");
        regionNames.put("me-south-1", "Middle East (Bahrain)");
    }

    /**
     * Query parameter names that buildStringToSign keeps in the signed resource; all other query
     * parameters are left out of the signature.
     */
    public static final String[] subResources = { "acl", "policy", "torrent", "logging", "location",
            "requestPayment", "versions", "versioning", "versionId", "uploads", "uploadId",
            "partNumber", "website", "notification" };

    /**
     * Lookup tables from logical keys to wire header names, read through getHeaderName. The Google
     * table has no customer-key, copy or V4 entries, so those lookups return null for that
     * provider, and both encryption helpers then do nothing.
     */
    private static HashMap<String, String> amazonS3Headers = null;
    private static HashMap googleS3Headers = null;

    static {
        // init Amazon header names
        amazonS3Headers = new HashMap<>();
        // configure Amazon headers
        amazonS3Headers.put("HEADER_PREFIX", "x-amz-");
        amazonS3Headers.put("USER_METADATA_PREFIX", "x-amz-meta-");
        amazonS3Headers.put("ACL_HEADER", "x-amz-acl");
        amazonS3Headers.put("COPY_SOURCE_HEADER", "x-amz-copy-source");
        amazonS3Headers.put("AMAZON_SECURITY_HEADER", "x-amz-security-token");
        amazonS3Headers.put("AMAZON_STORAGECLASS_HEADER", "x-amz-storage-class");
        amazonS3Headers.put("AMAZON_ENCRYPTION_HEADER", "x-amz-server-side-encryption");

        // Amazon S3 Server Side Encryption with CSEK
        amazonS3Headers.put("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER", "x-amz-server-side-encryption-customer-algorithm");
        amazonS3Headers.put("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER", "x-amz-server-side-encryption-customer-key");
        amazonS3Headers.put("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER", "x-amz-server-side-encryption-customer-key-MD5");

        // CSEK when using a copy
        amazonS3Headers.put("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER", "x-amz-copy-source-server-side-encryption-customer-algorithm");
        amazonS3Headers.put("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER", "x-amz-copy-source-server-side-encryption-customer-key");
        amazonS3Headers.put("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER", "x-amz-copy-source-server-side-encryption-customer-key-MD5");

        // AWS signature version 2
        amazonS3Headers.put("AUTH_SIGNATURE", "AWS");
        // AWS signature version 4
        amazonS3Headers.put("AUTH_SIGNATURE_V4", "AWS4-HMAC-SHA256");

        // init Google header names
        googleS3Headers = new HashMap<>();
        // configure Google headers
        googleS3Headers.put("HEADER_PREFIX", "x-amz-");
        googleS3Headers.put("USER_METADATA_PREFIX", "x-amz-meta-");
        googleS3Headers.put("ACL_HEADER", "x-amz-acl");
        googleS3Headers.put("COPY_SOURCE_HEADER", "x-amz-copy-source");
        googleS3Headers.put("AMAZON_SECURITY_HEADER", "x-amz-security-token");
        googleS3Headers.put("AMAZON_STORAGECLASS_HEADER", "x-amz-storage-class");
        googleS3Headers.put("AMAZON_ENCRYPTION_HEADER", "x-amz-server-side-encryption");
        googleS3Headers.put("AUTH_SIGNATURE", "AWS");
    }


    /**
     * S3Config constructor.
     */
    public S3Config() {
        // The codec is the only state set here; every other setting stays null until its setter
        // runs.
        this.codec = new Codec();
    }

    /**
     * Returns the UTF-8 bytes of the given string, or null on failure.
     */
    public static byte[] toUtf8(final String s) {
        byte[] result = null;
        try {
            // UTF8 is an alias of a charset every Java runtime supports, so the catch is not
            // expected to run; a null argument throws rather than returning null.
            result = s.getBytes("UTF8");
        }  catch (UnsupportedEncodingException e) {
            app.crypto.Logger.error(className, e.getMessage(), e);
        }
        return result;
    }


    // S3 Server Side encryption with a customer key: sets the headers and returns the key MD5
    public static String applyEncryptionHeaders(final S3Config config, final HttpRequestBase request, boolean src) {
        // Returns null when the config is null, no customer key is set, the provider's table lacks
        // the customer-key header, or decoding fails. Otherwise it returns the encoded MD5, even
        // when request is null, so a caller can get the digest without touching a request.
        String custKeyMd5 = null;
        if(config != null) {
            String custKey = config.getCustomerKey();
            if(custKey != null && custKey.length() > 0 && config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null) {
                PbeCipher pbe = new PbeCipher(null);
                Codec codec = new Codec();
                byte[] rawCustKey = null;
                String b64CustKey = "";
                try {
                    // The stored key is kept encoded. Decoding it to raw bytes makes the MD5 cover
                    // the key itself rather than its text form.
                    rawCustKey = codec.decode(custKey);
                } catch(Exception dce) {
                    app.crypto.Logger.error(className, dce.getMessage(), dce);
                }
                if(rawCustKey != null) {
                    custKeyMd5 = codec.encode(pbe.md5(rawCustKey));
                    // The header carries the key re-encoded from the raw bytes, not the stored
                    // string as given.
                    b64CustKey = codec.encode(rawCustKey);
                    if(request != null) {
                        request.setHeader(config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), "AES256");
                        request.setHeader(config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), b64CustKey);
                        request.setHeader(config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), custKeyMd5);
                        // For a put request flagged as src, the same key is also sent in the
                        // copy-source headers. The source object is then read with the key that
                        // encrypts the target.
                        if (src && request instanceof S3PutRequest) {
                            request.setHeader(config.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), "AES256");
                            request.setHeader(config.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"), b64CustKey);
                            request.setHeader(config.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), custKeyMd5);
                        }
                    }
                }
            }
        }
        return custKeyMd5;
    }

    /**
     * Tells whether the file's metadata carries customer key encryption headers.
     */
    public static boolean hasEncryptionHeaders(final S3Config config, final S3FileSystem fs, final FileEntry file, Map metadata) {
        if(config != null) {
            String custKey = config.getCustomerKey();
            // Returns true only when a customer key is configured, the provider defines the
            // header, and the metadata holds both the algorithm and key-MD5 entries. The stored
            // MD5 is not compared with the configured key.
            if(custKey != null && custKey.length() > 0 && config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null) {
                if(metadata == null) {
                    // The file system is queried only when the caller passed no metadata.
                    metadata = fs.getMetadata(file);
                }
                if(metadata != null && metadata.get(config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null &&
                        metadata.get(config.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Computes the HmacSHA256 of the UTF-8 string with the given key, or null on failure.
     */
    public static byte[] hmacSha256(final String stringData, final byte[] key) {
        byte[] result = null;
        try {
            // A fresh Mac is created on each call, so this does not depend on setSecretKey and
            // keeps no state. An empty key makes SecretKeySpec throw, which is caught and yields
            // null.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            result = mac.doFinal(stringData.getBytes("UTF8"));
        } catch (Exception e) {
            app.crypto.Logger.error(className, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Lower case hex encoding of the given bytes.
     */
    public static String hexEncode(final byte[] rawHashed) {
        // Locale.US makes the lowercase mapping independent of the default locale.
        return PbeCipher.toHex(rawHashed).toLowerCase(Locale.US);
    }

    public String getCustomerKey() {
        return this.customerKey;
    }
    public String getSignUrl() {
        return this.signUrl;
    }
    public String getStorageClass() {
        return this.storageClass;
    }
    public String getForcePathStyle() {
        return this.forcePathStyle;
    }

    public String getVirtualHost() {
        return this.virtualHost;
    }
    public boolean isForcePathStyle() {
        // Only the text true, in any case, enables path style; null or any other value means
        // false.
        return getForcePathStyle() != null && getForcePathStyle().equalsIgnoreCase("true");
    }

    public String urlDecode(final String value) {
        String result = value;
        if(result != null) {
            try {
                // A null value passes through, and the input comes back unchanged if the charset
                // is refused. URLDecoder also turns + into a space.
                result = URLDecoder.decode(value, "UTF8");
            } catch (UnsupportedEncodingException uee) {
                app.crypto.Logger.error(className, uee.getMessage(), uee);
            }
        }
        return result;
    }

    // s3 rest api string to sign method
    public String buildStringToSign(final String method, final String contentMd5, final String contentType, final String date, final String host, final String path, final String query, final TreeMap headers, final boolean pathStyle) {
        // Builds the version 2 string: method, MD5, content type and date each end with a newline,
        // followed by the passed headers and the canonical resource. It returns the signature from
        // sign, not the string. A missing MD5 or content type becomes an empty line. Example: GET
        // with no MD5, type or headers, date D, bucket photos, path /a.jpg and query acl gives
        // GET\n\n\nD\n/photos/a.jpg?acl.
        String md5 = contentMd5;
        if (md5 == null) {
            md5 = "";
        }
        String type = contentType;
        if (type == null) {
            type = "";
        }
        StringBuffer data = new StringBuffer();
        data.append(method);
        data.append("\n");
        data.append(md5);
        data.append("\n");
        data.append(type);
        data.append("\n");
        data.append(date);
        data.append("\n");
        if (headers != null) {
            // Headers are visited in the TreeMap's key order. An entry with an empty name or value
            // is skipped, and names are lowercased as they are written.
            for (Object headerName : headers.keySet()) {
                String val = (String)headers.get(headerName);
                if (!headerName.equals("") && !val.equals("")) {
                    data.append(((String)headerName).toLowerCase(Locale.US) + ":" + val + "\n");
                }
            }
        }
        // With no bucket configured, the bucket is taken as the host's first label, as in a
        // virtual host name such as photos.s3.amazonaws.com.
        String virtualPath = getBucket();
        if (virtualPath == null) {
            virtualPath = firstLabel(host);
        }
        if (!virtualPath.startsWith("/")) {
            virtualPath = "/" + virtualPath;
        }

        String resourcePath = path;
        // Outside path style the path lacks the bucket, so /bucket is put in front unless the path
        // already starts with it. In path style the path is used as given.
        if (!path.startsWith(virtualPath) && !pathStyle) {
            resourcePath = virtualPath + path;
        }

        if (query != null) {
            String queryString = query;
            // Adding a leading ? makes the text after the first ? the whole query, whether or not
            // the caller included it.
            if (!queryString.startsWith("?")) {
                queryString = "?" + queryString;
            }
            int questionMarkIndex = queryString.indexOf('?');
            if (questionMarkIndex >= 0) {
                java.util.List subList = java.util.Arrays.asList(subResources);
                // The TreeMap sorts the kept sub-resources by name. A repeated name keeps its last
                // value.
                SortedMap queryParams = new TreeMap();
                String queryNoURI = queryString.substring(questionMarkIndex + 1);
                String[] params = queryNoURI.split("&");
                for (int i = 0; i < params.length; i++) {
                    String[] paramKeyVal = params[i].split("=");

                    // Keys and values are URL-decoded before matching and are written decoded into
                    // the resource. A parameter with no = gets a null value and is written as its
                    // bare name, as in ?acl.
                    String encodedKey = (String)urlDecode(paramKeyVal[0]);

                    String encodedVal = null;
                    if (paramKeyVal.length > 1) {
                        encodedVal = (String)urlDecode(paramKeyVal[1]);
                    }

                    // only S3 sub-resources are part of the signed resource
                    if (subList.contains(encodedKey)) {
                        queryParams.put(encodedKey, encodedVal);
                    }

                }

                boolean isNotFirst = false;
                // A ? is added only if at least one sub-resource survives, and the pairs are then
                // joined with &. Example: uploadId=7&partNumber=2&x=1 becomes
                // ?partNumber=2&uploadId=7.
                if(queryParams.size() > 0) {
                    resourcePath += "?";
                }
                for (java.util.Iterator iterator = queryParams.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry keyVal = (Map.Entry)iterator.next();
                    String keyToAdd = keyVal.getKey().toString();

                    if(isNotFirst) {
                        resourcePath += "&";
                    }
                    String nextQueryKeyVal = resourcePath + keyToAdd;
                    if(keyVal.getValue() != null) {
                        nextQueryKeyVal += "=" + keyVal.getValue();
                    }

                    resourcePath = nextQueryKeyVal;
                    isNotFirst = true;
                }

            }
        }
        data.append(resourcePath);
        app.crypto.Logger.verbose(className, data.toString());
        return sign(data.toString());
    }

    // build base URL
    protected String buildBaseUrl(final String endpoint, final boolean pathStyle) {
        // custom endpoint without S3 wildcard structure
        String result = endpoint;
        // Only the six listed endpoints count as standard hosts, compared ignoring case and
        // without a trailing slash. Any other endpoint takes the custom branch, including one of
        // these with a trailing slash.
        if (!endpoint.equalsIgnoreCase("http://s3.amazonaws.com") && !endpoint.equalsIgnoreCase("https://s3.amazonaws.com") &&
                !endpoint.equalsIgnoreCase("http://cs.hosteurope.de") && !endpoint.equalsIgnoreCase("https://cs.hosteurope.de") &&
                !endpoint.equalsIgnoreCase("http://storage.googleapis.com") && !endpoint.equalsIgnoreCase("https://storage.googleapis.com")) {
            // build custom URL to S3 service according to S3 rest api
            app.crypto.Logger.debug(className, "Custom URL to S3: " + result);
            if (!result.endsWith("/")) {
                result = result + "/";
            }
            String bucketName = getBucket();
            if (bucketName != null && bucketName.length() > 0) {
                String host = getVirtualHost();
                // virtual host style is not built on a custom URL
                if (pathStyle || (host != null && host.equalsIgnoreCase("false"))) {
                    result = result + bucketName;
                }
            }
        } else {
            // endpoint contains S3 wildcard, use default S3 rest api
            String defaultEndpoint = endpoint;
            if (!defaultEndpoint.endsWith("/")) {
                defaultEndpoint = defaultEndpoint + "/";
            }
            String bucketName = getBucket();
            if (bucketName != null && bucketName.length() > 0) {
                String customRegion = getRegion();
                String defaultHost = defaultEndpoint;
                String host = getVirtualHost();
                if (pathStyle || (host != null && host.equalsIgnoreCase("false"))) {
                    if(customRegion != null && customRegion.length() > 0) {
                        // In path style a region rewrites the standard host to the s3-region form,
                        // so region eu-west-1 turns s3.amazonaws.com into
                        // s3-eu-west-1.amazonaws.com before /b is added. Endpoints without that
                        // host text are unchanged.
                        defaultHost = defaultHost.replaceFirst("s3.amazonaws.com", "s3-"+customRegion+".amazonaws.com");
                    }
                    result = defaultHost + bucketName;
                } else {
                    // use virtual host style if enabled in S3Config instance
                    try {
                        URL endpointURL = new URL(endpoint);
                        // Virtual host style puts the bucket in front of the host and keeps the
                        // endpoint's path, so bucket b on s3.amazonaws.com gives
                        // b.s3.amazonaws.com; the region is not used here. A host that already
                        // starts with the bucket name is returned as the endpoint.
                        if(!endpointURL.getHost().startsWith(bucketName)) {
                            result = endpointURL.getProtocol() + "://"+bucketName + "." + endpointURL.getHost() + endpointURL.getFile();
                        } else {
                            // already virtual host bucket
                            result = defaultEndpoint;
                        }
                    } catch(java.net.MalformedURLException mue) {
                        app.crypto.Logger.error(className, mue.getMessage(), mue);
                        // A malformed endpoint falls back to the endpoint with a trailing slash.
                        result = defaultEndpoint;
                    }
                }
            } else {
                // use default S3 endpoint
                result = defaultEndpoint;
            }
        }
        // Add trailing slash: bucket
        if(!result.endsWith("/")) {
            // Every result ends with /, so callers can append object keys directly.
            result = result + "/";
        }
        return result;
    }

    /**
     * Converts a byte array into MIME type BASE64 encoded string.
     * @param bytes - bytes to encode
     * @return string encoded in BASE64
     */
    public String toBase64(final byte[] bytes) {
        String str = this.codec.encode(bytes);
        // Strips one trailing CRLF from the codec output, because a line break inside a header
        // value or signature would break the request.
        if(str.endsWith("\r\n")) {
            str = str.substring(0, str.length() - 2);
        }
        return str;
    }

    /**
     * Current date method.
     * @return current date string
     */
    public String httpDate() {
        // Gives the HTTP date form in GMT with English day and month names through Locale.US. The
        // zone text is appended literally so it always reads GMT.
        final String DateFormat = "EEE, dd MMM yyyy HH:mm:ss ";
        SimpleDateFormat df = new SimpleDateFormat(DateFormat, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date()) + "GMT";
    }

    public String encodeUrl(final String value, final boolean processPath)  {
        String result = value;
        if(result != null) {
            try {
                // Splits the URL into its origin and the rest (path, query, fragment), optionally
                // collapses doubled slashes, percent-encodes the rest and rebuilds it. On any
                // failure the input is returned unchanged. Example with processPath: a path of //a
                // b becomes /a%20b.
                URL url = new URL(value);
                String f = url.toExternalForm();
                // getPort returns -1 when the URL names no port, and this constructor then omits
                // the port, so base is the prefix of f that is cut off.
                URL nu = new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
                String base = nu.toExternalForm();
                String nf = f.substring(base.length(),f.length());

                if(processPath) {
                    nf = nf.replaceAll("///", "/");
                    nf = nf.replaceAll("//", "/");
                }

                nu = new URL(nu.getProtocol(), nu.getHost(), nu.getPort(), encodePath(nf));
                result = nu.toExternalForm();
            } catch (Exception ex) {
                app.crypto.Logger.error(className, ex.getMessage(), ex);
            }
        }
        return result;
    }

    public String encodePath(final String value) {
        // The characters / ? = & are left as they are so path separators and query pairs keep
        // their structure. Other reserved characters and non-ASCII text are percent-encoded as
        // UTF-8.
        return android.net.Uri.encode(value, "/?=&");
    }

    public String getEndpointUrl(final String endpoint) {
        // Always passes pathStyle false, so path style here depends only on virtualHost being the
        // text false.
        return buildBaseUrl(endpoint, false);
    }

    public String getAcl() {
        return this.acl;
    }
    public String getHeaderName(final String name) {
        // The provider is compared case-sensitively; a name missing from the selected table yields
        // null.
        HashMap headers = (this.provider.equals("GOOGLE")) ? googleS3Headers : amazonS3Headers;
        return (String)headers.get(name);
    }
    public String getBucket() {
        return this.bucket;
    }

    // Bucket naming conditions
    public boolean isValidBucketName(final String bucket) {
        boolean result = false;
        // Requires 3 to 63 characters of lowercase letters, digits, dots and hyphens, starting
        // with a letter or digit and containing at least one letter. 123, for example, fails for
        // lacking a letter.
        if (bucket != null && bucket.length() <= 63 && bucket.length() >= 3 && bucket.matches("^[a-z0-9][a-z0-9.-]+$")  && bucket.matches(".*[a-z].*")) {
            result = true;
            // cannot contain two adjacent periods
            // cannot contain dashes next to periods
            String[] parts = bucket.split("\\.", -1); // NOTE: you need to escape the '.' char
            // The limit -1 keeps trailing empty labels, so a name ending in a dot also fails.
            // Examples: my.bucket passes, while my..bucket, my-.bucket and ab- fail.
            for(int i = 0; i < parts.length; i++) {
                if(parts[i].matches("^-.*")  || parts[i].matches(".*-$") || parts[i].matches("^$")){
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    public String encodeUrlPath(final String value)  {
        return encodeUrl(value, true);
    }

    public String firstLabel(final String value) {
        String host = value;
        if(host != null) {
            // Returns the text before the first dot. A value with no dot, or one starting with a
            // dot, is returned whole, and null stays null. Example: photos.s3.amazonaws.com gives
            // photos.
            int index = host.indexOf(".");
            if(index > 0) {
                host = host.substring(0, index);
            }
        } else {
            host = null;
        }
        return host;
    }

    public void setAcl(final String acl) {
        this.acl = acl;
    }
    public String getEndpoint() {
        return this.endpoint;
    }

    public void setBucket(final String bucket) {
        this.bucket = bucket;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public void setContentDisposition(final String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentDisposition() {
        return this.contentDisposition;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
        // A null or empty key stores the field but leaves the existing mac and signingKey in
        // place, so an earlier key still signs.
        if(secretKey != null && secretKey.length() > 0) {
            try {
                // HmacSHA1 is the MAC of signature version 2. Failures are only logged, and sign
                // then has no usable key.
                this.mac = Mac.getInstance("HmacSHA1");
                this.signingKey = new SecretKeySpec(secretKey.getBytes("UTF8"), "HmacSHA1");
                this.mac.init(this.signingKey);
            } catch ( java.security.NoSuchAlgorithmException e) {
                app.crypto.Logger.error(className, e.getMessage(), e);
            } catch ( java.security.InvalidKeyException e ) {
                app.crypto.Logger.error(className, e.getMessage(), e);
            } catch ( java.io.UnsupportedEncodingException uee) {
                app.crypto.Logger.error(className, uee.getMessage(), uee);
            }
        }
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public void setAccessKeyId(final String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

    public void setSecurityToken(final String securityToken) {
        this.securityToken = securityToken;
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public void setServerEncryption(final String encryption) {
        this.serverEncryption = encryption;
    }

    public String getRegion() {
        return this.region;
    }

    public void setCustomerKey(final String key) {
        this.customerKey = key;
    }

    public void setSignUrl(final String signUrl) {
        this.signUrl = signUrl;
    }

    public String getRegionOrDefault() {
        String result = getRegion();
        // An unset or empty region maps to us-east-1.
        if(result == null || result.length() == 0) {
            result = "us-east-1";
        }
        return result;
    }

    public void setProvider(final String provider) {
        this.provider = provider;
    }

    public void setStorageClass(final String storageClass) {
        this.storageClass = storageClass;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public void setForcePathStyle(final String forcePathStyle) {
        this.forcePathStyle = forcePathStyle;
    }
    public String getServerEncryption() {
        return this.serverEncryption;
    }
    public void setVirtualHost(final String virtualHost) {
        this.virtualHost = virtualHost;
    }


    /**
     * Generate AWS v2 signature from given String parameter.
     * @param stringToSign - value for generation
     * @return generated AWS v2 signature
     */
    public String sign(final String stringToSign) {
        String result = null;
        try {
            // Without a signing key, whether because no non-empty secret was set or because the
            // object was deserialized, the result is null. doFinal resets the Mac, so each call
            // signs only its own string.
            if(this.signingKey != null) {
                byte[] rawHmac = this.mac.doFinal(stringToSign.getBytes("UTF8"));
                result = toBase64(rawHmac);
            }
        } catch (Exception e) {
            app.crypto.Logger.error(className, "Unable generate S3 signature", e);
        }
        return result;
    }

    public String identity(final String obj) {
        return obj;
    }

}
