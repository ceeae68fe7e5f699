package alretor.transfer.client.filechooser.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;

/**
 * LocalTFile
 * 
 */
public class LocalTFile implements TFile {
	/**
	 * SAF open mode: direct
	 */
	public final static String SAFOPENMODE_DIRECT ="direct";
	/**
	 * SAF open mode: local map
	 */
	public final static String SAFOPENMODE_LOCALMAP ="localmap";
	/**
	 * SAF open mode: local copy
	 */
	public final static String SAFOPENMODE_LOCALCOPY ="localcopy";
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3180010160728786880L;

	/**
	 * A native file reference
	 */
	private java.io.File _file = null;

	/**
	 * Backing source: _file wins when set, otherwise _documentFile, otherwise the values given to
	 * the value constructor. Each constructor sets only one of these.
	 */
	private DocumentFile _documentFile = null;
	
	/**
	 * Absolute path
	 */
	private String _absolutePath = null;

	/**
	 * Name
	 */
	private String _name = null;

	/**
	 * Last modified
	 */
	private long _lastModified = -1;

	/**
	 * Size
	 */
	private long _size = -1;
	
	/**
	 * AlternateName
	 */
	private String _alternateName = null;

	/**
	 * _alternateLastModified
	 */
	private long _alternateLastModified = -1;

	/**
	 * _alternateSize
	 */
	private long _alternateSize = -1;

	/**
	 * Type
	 */
	private int _type = -1;

	/**
	 * Sync type
	 */
	private int _syncType = -1;

	/**
	 * Status
	 */
	private int _unifiedStatus = -1;

	/**
	 * Icon
	 */
	private int _icon = -1;

	/**
	 * Icon as bitmap
	 */
	private Bitmap _iconBitmap = null;

	/**
	 * ExternalForm
	 */
	private boolean _externalForm = false;

	/**
	 * MIME type
	 */
	private String _mimeType = null;

	/**
	 * is selected file
	 */
	private boolean selected = false;

	/**
	 * extension
	 */
	private Object _ext = null;
	

	// Shared folders information
	
	/**
	 * Shared
	 */
	private String _shared = null;

	/**
	 * expiration
	 */
	private long _sharedExpiration = -1;

	/**
	 * Hits
	 */
	private long _hits = 0;


	/**
	 * LocalTFile with native file reference
	 * @param file Java file
	 */
	public LocalTFile(File file) {
		_file = file;
	}
	
	/**
	 * Constructor 
	 * @param absolutePath Path
	 * @param name Name
	 * @param lastModified Date
	 * @param size Size
	 * @param type File type
	 */
	public LocalTFile(String absolutePath, String name, long lastModified, long size, int type) {
		// Defaults: no icon (-1), not an external URL, no MIME type.
		this(absolutePath,name,lastModified,size,type,-1,false,null);
	}

	/**
	 * Constructor 
	 * @param absolutePath Path
	 * @param name Name
	 * @param lastModified Date
	 * @param size Size
	 * @param type File type
	 * @param icon File icon
	 * @param externalForm Is an external URL
	 * @param mimeType MIME type
	 */
	public LocalTFile(String absolutePath, String name, long lastModified, long size, int type, int icon, boolean externalForm, String mimeType) {
		_absolutePath = absolutePath;
		_name = name;
		_size = size;
		_type = type;
		_lastModified = lastModified;
		_icon = icon;
		_externalForm = externalForm;
		_mimeType = mimeType;
		_shared = null;
		_sharedExpiration = -1;
		_hits = 0;
		_syncType = -1;
		_unifiedStatus = -1;
	}


	/**
	 * LocalTFile with document file reference
	 * @param file Document file
	 */
	public LocalTFile(DocumentFile file) {
		_documentFile = file;
	}

	/**
	 * getDocumentFile
	 * @return the _documentFile
	 */
	public DocumentFile getDocumentFile() {
		return _documentFile;
	}

	/**
	 * clone
	 * @return a clone object
	 */
	public TFile asClone(){
		// The clone holds the same File or DocumentFile object as this one. The value constructor
		// is used only when neither is set.
		LocalTFile aClone = null;
		if(_file!=null){
			aClone = new LocalTFile(_file);
		}else if(_documentFile!=null){
			aClone = new LocalTFile(_documentFile);
		}else {
			aClone = new LocalTFile(getAbsolutePath(),getName(),getLastModified(), getSize(), getType(),getIcon(),isExternalForm(),getMimeType());
		}
		aClone.setExt(this.getExt());
		aClone.setAlternateLastModified(getAlternateLastModified());
		aClone.setAlternateName(getAlternateName());
		aClone.setAlternateSize(getAlternateSize());
		aClone.setHits(getHits());
		aClone.setSyncType(getSyncType());
		aClone.setUnifiedStatus(getUnifiedStatus());
		// Set after construction because setSelected is ignored unless the clone's type resolves
		// to 0 or 1.
		aClone.setSelected(isSelected());
		aClone.setShared(getShared());
		aClone.setSharedExpiration(getSharedExpiration());
		aClone.setIconBitmap(getIconBitmap());
		return aClone;
	}

	/**
	 * getExt
	 * @return the _ext
	 */
	public Object getExt() {
		return _ext;
	}

	/**
	 * setExt
	 * @param ext the _ext to set
	 */
	public void setExt(Object ext) {
		this._ext = ext;
	}

	/**
	 * @see TFile#getAbsolutePath()
	 */
	public String getAbsolutePath() {
		// For a document-backed file this is the URI string, not a file-system path. It is null
		// when the document has no URI.
		String path = null;
		if(_file!=null){
			path = _file.getAbsolutePath();
		}else if(_documentFile!=null){
			Uri uri = _documentFile.getUri();
			if(uri!=null) {
				path = uri.toString();
			}
		}else {
			path = _absolutePath;
		}
		return path;
	}


	/**
	 * @see TFile#getLastModified()
	 */
	public long getLastModified() {
		long epoch = 0L;
		if(_file!=null){
			epoch = _file.lastModified();
		}else if(_documentFile!=null){
			// 3 = filtered hierarchy
			if(_type==3){
				// A filtered hierarchy reports the stored alternate date instead of the document's
				// own. getSize does the same with the alternate size.
				epoch = _alternateLastModified;	
			}else{
				epoch = _documentFile.lastModified();
			}
		} else {
			epoch = _lastModified;
		}
		return epoch;
	}
	
	/**
	 * @see TFile#getName()
	 */
	public String getName() {
		String filename = null;
		if(_file!=null){
			filename = _file.getName();
		}else if(_documentFile!=null){
			filename = _documentFile.getName();
		}else{
			filename = _name;
		}
		return filename;
	}


	/**
	 * @see TFile#getSize()
	 */
	public long getSize() {
		long size = 0;
		if(_file!=null){
			size = _file.length();
		}else if(_documentFile!=null){
			if(_type==3){
				size = _alternateSize;	
			}else{
				size = _documentFile.length();
			}
		}else{
			size = _size;
		}
		return size;
	}


	/**
	 * getAlternateName
	 */
	public String getAlternateName() {
		return _alternateName;
	}
	
	/**
	 * setAlternateName
	 * @param alt Alternate name
	 */
	public void setAlternateName(String alt) {
		_alternateName = alt;
	}
	
	/**
	 * getAlternateLastModified
	 * @return the _alternateLastModified
	 */
	public long getAlternateLastModified() {
		return _alternateLastModified;
	}

	/**
	 * setAlternateLastModified
	 * @param lm the _alternateLastModified to set
	 */
	public void setAlternateLastModified(long lm) {
		this._alternateLastModified = lm;
	}

	/**
	 * getAlternateSize
	 * @return the _alternateSize
	 */
	public long getAlternateSize() {
		return _alternateSize;
	}

	/**
	 * setAlternateSize
	 * @param s the _alternateSize to set
	 */
	public void setAlternateSize(long s) {
		this._alternateSize = s;
	}
	

	/**
	 * Type: 0=file, 1=directory, 3=filtered hierarchy
	 * @see TFile#getType()
	 */
	public int getType() {
		// Returns -1 when a File is neither directory nor file, for example when it does not
		// exist. For a document, only an explicit type 3 overrides what the document reports.
		int ret = -1;
		if(_file!=null){
			if(_file.isDirectory()){
				ret = 1;
			}else if(_file.isFile()){
				ret = 0;
			}
		}else if(_documentFile!=null){
			if(_type==3){
				ret = _type;	
			}else if(_documentFile.isDirectory()){
				ret = 1;
			}else if(_documentFile.isFile()){
				ret = 0;
			}
		}else{
			ret = _type;
		}
		return ret;
	}
	
	/**
	 * setType
	 * @param t Type
	 */
	public void setType(int t) {
		this._type = t;
	}
	
	/**
	 * getSyncType 
	 * @return Type 
	 */
	public int getSyncType() {
		return _syncType;
	}
	
	/**
	 * setSyncType
	 * @param syncType Sync type
	 */
	public void setSyncType(int syncType) {
		this._syncType = syncType;
	}

	/**
	 * getStatus
	 * @return Status
	 */
	public int getUnifiedStatus() {
		return _unifiedStatus;
	}

	/**
	 * setUnifiedStatus
	 * @param uStatus Status
	 */
	public void setUnifiedStatus(int uStatus) {
		this._unifiedStatus = uStatus;
	}


	/**
	 * Check file rights 0=read, 1=write, 2=execute
	 * @see TFile#hasPermission(int, int)
	 */
	public boolean hasPermission(int access, int permission) {
		// Execute (2) is always false for backed files. An instance with neither backing source
		// gives false, and external form turns any result into true.
		boolean ret = false;
		if(_file!=null){
			if(permission == 0){
				ret = _file.canRead();
			}else if(permission == 1){
				ret = _file.canWrite();
			}else if(permission == 2){
				ret = false;
			}
		}else if(_documentFile!=null){
			if(permission == 0){
				ret = _documentFile.canRead();
			}else if(permission == 1){
				ret = _documentFile.canWrite();
			}else if(permission == 2){
				ret = false;
			}
		}
		if(isExternalForm()){
			ret = true;
		}
		return ret;
	}

	/**
	 * getMimeType
	 * @return the _mimeType
	 */
	public String getMimeType() {
		return _mimeType;
	}

	/**
	 * setMimeType
	 * @param type MIME type
	 */
	public void setMimeType(String type) {
		this._mimeType = type;
	}

	/**
	 * Shared mode
	 * @return the _shared
	 */
	public String getShared() {
		return _shared;
	}

	/**
	 * setShared
	 * @param b Shared mode
	 */
	public void setShared(String b) {
		this._shared = b;
	}
	

	/**
	 * getSharedExpiration
	 * @return the _sharedExpiration
	 */
	public long getSharedExpiration() {
		return _sharedExpiration;
	}

	/**
	 * setSharedExpiration
	 * @param expiration Expiration timestamp
	 */
	public void setSharedExpiration(long expiration) {
		this._sharedExpiration = expiration;
	}

	/**
	 * Hits
	 * @return the _hits
	 */
	public long getHits() {
		return _hits;
	}

	/**
	 * setHits
	 * @param h number of hits
	 */
	public void setHits(long h) {
		this._hits = h;
	}

	/**
	 * isHidden
	 * @return True if hidden
	 */
	public boolean isHidden() {
		boolean ret = false;
		if(_file!=null){
			ret = _file.isHidden();
		}
		return ret;
	}

	/**
	 * exists
	 * @return True if exists otherwise false
	 */
	public boolean exists() {
		// Instances built from plain values have nothing to check and always report true.
		boolean ret = true;
		if(_file!=null){
			ret = _file.exists();
		}else if(_documentFile!=null){
			ret = _documentFile.exists();
		}
		return ret;
	}

	/**
	 * canWrite
	 * @return True can write otherwise false
	 */
	public boolean canWrite() {
		boolean ret = false;
		if(_file!=null){
			ret = _file.canWrite();
		}else if(_documentFile!=null){
			ret = _documentFile.canWrite();	
		}
		return ret;
	}

	/**
	 * Icon
	 * @return The _icon
	 */
	public int getIcon() {
		return _icon;
	}

	/**
	 * setIcon
	 * @param icon Icon
	 */
	public void setIcon(int icon) {
		this._icon = icon;
	}

	/**
	 * IconBitmap
	 * @return The _iconBitmap
	 */
	public Bitmap getIconBitmap() {
		return _iconBitmap;
	}

	/**
	 * Set _iconBitmap
	 * @param icon Icon
	 */
	public void setIconBitmap(Bitmap icon) {
		this._iconBitmap = icon;
	}
	
	/**
	 * isExternalForm
	 * @return True if an external form URL otherwise false
	 */
	public boolean isExternalForm() {
		return _externalForm;
	}

	/**
	 * isLink
	 * @return True if a link otherwise false
	 */
	public boolean isLink() {
		// link not supported
		return false;
	}

	/**
	 * getOwner
	 * @return Owner
	 */
	public String getOwner() {
		// owner not supported
		return null;
	}

	/**
	 * getGroup
	 * @return Group
	 */
	public String getGroup() {
		// group not supported
		return null;
	}


	/**
	 * isSelected
	 * @return True if selected otherwise false
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * setSelected
	 * @param b Selected
	 */
	public void setSelected(boolean b) {
		// Only directories and files can be selected
		if(getType()==1 || getType()==0){
			// For type 3 or an unresolved type -1 the call is ignored, and the previous flag
			// stays.
			selected =  b;
		}
	}

	/**
	 * updateLastModified
	 * @see TFile#updateLastModified(long)
	 */
	public void updateLastModified(long timestamp) {
		// Only file-backed instances are touched, and only with a positive timestamp.
		// Document-backed and value instances ignore the call.
		if(_file!=null && timestamp>0){
			_file.setLastModified(timestamp);
		}
	}

	/**
	 * toURI
	 * @see TFile#toURI()
	 * @return URI
	 */
	public String toURI() {
		String uri = getAbsolutePath();
		if(!isExternalForm()){
			if(_file!=null){
				uri = Uri.fromFile(_file).toString();
			}else if(_documentFile!=null){
				Uri docUri = _documentFile.getUri();
				uri = docUri!=null ? docUri.toString() : null;
			}else{
				uri = Uri.fromFile(new File(uri)).toString();	
			}
		}
		return uri;
	}

	/**
	 * toPATH
	 * @see TFile#toPATH()
	 * @return PATH
	 */
	public String toPATH() {
		// For a document, the path is rebuilt from names while walking up the parents: a.txt under
		// docs under root gives root/docs/a.txt. The walk stops at the first parent with an empty
		// or null name, or after 17 parents have been added.
		String ret = getAbsolutePath();
		// Replace path by document hierarchy if exists
		if(_documentFile!=null){
			// Add name
			ret = _documentFile.getName();
			// Add hierarchy
			DocumentFile prt = ret!=null ? _documentFile : null;
			int depth = 0;
			while(prt!=null && (prt = prt.getParentFile())!=null){
				if(prt!=null && prt.getName()!=null && prt.getName().length()>0){
					ret = prt.getName() + "/" + ret;
				}else{
					break;
				}
				if(++depth>16){
					break;
				}
			}
		}
		// Add alternate name
		if(ret!=null && getAlternateName()!=null && getAlternateName().length()>0 && getType()!=3){
			// The alternate name is appended as a child segment, except for type 3.
			ret+="/" + getAlternateName();
		}
		// Be sure we have a value
		if(ret==null){
			ret = getAbsolutePath();
		}
		return ret;
	}


	/**
	 * Rehydrateable
	 * @param c Context
	 */
	public void rehydrate(Context c) {
		// Only document-backed files use the Context; others do nothing.
		if(_documentFile!=null){
			_documentFile.rehydrate(c);
		}
	}

	/**
	 * Comparable interface
	 * @return 0 if same reference otherwise -1
	 */
	public int compareTo(TFile file) {
		// This only signals equality. It returns 0 when both absolute paths are non-null and equal
		// and the types match, otherwise -1. It never returns a positive value, so it does not
		// define a sort order.
		int ret = -1;
		// Validate file reference
		if(file!=null && file instanceof TFile){
			TFile cFile = (TFile)file;
			String cPath = cFile.getAbsolutePath();
			String path = getAbsolutePath();
			if(cPath!=null && path!=null && cFile.getType()==getType() && cPath.equals(path)) {
				ret = 0;
			}
		}
		return ret;
	}

}
