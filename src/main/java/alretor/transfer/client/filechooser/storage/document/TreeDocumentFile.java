/*
 * Wraps one Storage Access Framework document Uri and answers each DocumentFile call through the
 * DocumentsContractApi19 and DocumentsContractApi21 helpers. The Uri and Context are transient, so
 * after deserialization rehydrate must run before any other call; it rebuilds the Uri from the
 * serialized sUri string. Metadata lookups are cached in serializable boxed fields, so a restored
 * object can answer them without querying the provider. Children made by createFile,
 * createDirectory and listFiles get this object as parent and share its Context.
 */
package alretor.transfer.client.filechooser.storage.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;

/**
 * Document file implementation for tree uris.
 */
@TargetApi(21) // Required as uri parsing logic required API 21.
class TreeDocumentFile extends DocumentFile {

	/**
	 * Null after deserialization until rehydrate parses sUri back into a Uri.
	 */
	private transient Uri mUri;
	private transient Context mContext;

	//Serializable cache for device reboot:
	private String sUri;
	private static final boolean CACHE_ENABLED = true;
	/**
	 * Boxed caches where null means not yet fetched; once set, a value is returned for the life of
	 * the object, even after serialization, so later changes made outside this object are not
	 * seen.
	 */
	private String cName;
	private String cUPath;
	private String cType;
	private Boolean cDirectory;
	private Boolean cFile;
	private Long cLastModified;
	private Long cSize;

	private static final long serialVersionUID = 1172402196896803505L;
	
	TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
		super(parent);
		mContext = context;
		mUri = uri;
	
		//Serializable cache for device reboot:
		if(CACHE_ENABLED) {
			// Calls toString on the Uri, so the constructor requires a non-null uri.
			sUri = mUri.toString();			
		}
	}

	//Must be called on resume:
	@Override
	public void rehydrate(Context context) {
		mContext = context;
		
		if(CACHE_ENABLED) {
			if(sUri!=null) {
				mUri = Uri.parse(sUri);
				// The parsed Uri is passed through prepareFullTreeUri again, matching what
				// fromFullTreeUri does before constructing.
				mUri = DocumentsContractApi21.prepareFullTreeUri(mUri);
			}
		}
	}

	@Override
	public DocumentFile createFile(String mimeType, String displayName) {
		Uri result = DocumentsContractApi21.createFile(mContext, mUri, mimeType, displayName);
		return result != null ? new TreeDocumentFile(this, mContext, result) : null;
	}

	@Override
	public DocumentFile createDirectory(String displayName) {
		Uri result = DocumentsContractApi21.createDirectory(mContext, mUri, displayName);
		return result != null ? new TreeDocumentFile(this, mContext, result) : null;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public String getName() {
		if(CACHE_ENABLED) {
			if(cName!=null) {
				return cName;				
			}
			// If the helper returns null, nothing is cached and the next call queries the provider
			// again; the same holds for the other string caches.
			cName = DocumentsContractApi19.getName(mContext, mUri);
			return cName;
		}
		return DocumentsContractApi19.getName(mContext, mUri);
	}

	@Override
	public String getUnderlyingLocalPath() {
		if(CACHE_ENABLED) {
			if(cUPath!=null) {
				return cUPath;				
			}
			cUPath = DocumentsContractApi19.getUnderlyingLocalPath(mContext, mUri);
			return cUPath;
		}
		return DocumentsContractApi19.getUnderlyingLocalPath(mContext, mUri);
	}

	@Override
	public String getType() {
		if(CACHE_ENABLED) {
			if(cType!=null) {
				return cType;				
			}
			cType = DocumentsContractApi19.getType(mContext, mUri);
			return cType;
		}
		return DocumentsContractApi19.getType(mContext, mUri);
	}

	@Override
	public boolean isDirectory() {
		if(CACHE_ENABLED) {
			if(cDirectory!=null) {
				return cDirectory;				
			}
			cDirectory = DocumentsContractApi19.isDirectory(mContext, mUri);
			return cDirectory;
		}
		return DocumentsContractApi19.isDirectory(mContext, mUri);
	}

	@Override
	public boolean isFile() {
		if(CACHE_ENABLED) {
			if(cFile!=null) {
				return cFile;				
			}
			cFile = DocumentsContractApi19.isFile(mContext, mUri);
			return cFile;
		}
		return DocumentsContractApi19.isFile(mContext, mUri);
	}

	@Override
	public long lastModified() {
		if(CACHE_ENABLED) {
			if(cLastModified!=null) {
				return cLastModified;
			}
			cLastModified = DocumentsContractApi19.lastModified(mContext, mUri);
			return cLastModified;
		}
		return DocumentsContractApi19.lastModified(mContext, mUri);
	}

	@Override
	public long length() {
		if(CACHE_ENABLED) {
			if(cSize!=null) {
				return cSize;
			}
			cSize = DocumentsContractApi19.length(mContext, mUri);
			return cSize;
		}
		return DocumentsContractApi19.length(mContext, mUri);
	}

	/**
	 * Permission, existence and deletion checks are never cached, so each call reaches the
	 * provider.
	 */
	@Override
	public boolean canRead() {
		return DocumentsContractApi19.canRead(mContext, mUri);
	}

	@Override
	public boolean canWrite() {
		return DocumentsContractApi19.canWrite(mContext, mUri);
	}

	@Override
	public boolean delete() {
		return DocumentsContractApi19.delete(mContext, mUri);
	}

	@Override
	public boolean exists() {
		return DocumentsContractApi19.exists(mContext, mUri);
	}

	@Override
	public DocumentFile[] listFiles() {
		Uri[] result = DocumentsContractApi21.listFiles(mContext, mUri);
		// The array length comes straight from the helper's result, so an empty directory gives an
		// empty array.
		DocumentFile[] resultFiles = new DocumentFile[result.length];
		for (int i = 0; i < result.length; i++) {
			resultFiles[i] = new TreeDocumentFile(this, mContext, result[i]);
		}
		return resultFiles;
	}

	@Override
	public boolean renameTo(String displayName) {
		Uri result = DocumentsContractApi21.renameTo(mContext, mUri, displayName);
		if (result != null) {
			// The provider issues a new Uri on rename; sUri is updated too so a later rehydrate
			// restores the renamed document. Only the name and local path caches are cleared,
			// while the type, size, date and kind caches are kept.
			mUri = result;
			if(CACHE_ENABLED) {
				sUri = mUri.toString();
			}
			cName = null;
			cUPath = null;
			return true;
		} else {
			return false;
		}
	}

}
