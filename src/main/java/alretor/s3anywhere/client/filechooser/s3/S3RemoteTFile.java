/*
 * Holds the metadata of one remote S3 entry behind the TFile interface: path, name, timestamps,
 * size and type, plus alternate values, selection, icon, sharing and hit state for the UI. Every
 * value comes from the constructor or a setter, and nothing here talks to the network. Several
 * TFile queries give fixed answers: exists, canWrite and hasPermission always return true,
 * isHidden and isLink return false, and owner and group are null. asClone copies each field into a
 * new instance, but the ext object and the icon bitmap are shared by reference. compareTo reports
 * only equality, as 0, and returns -1 in every other case.
 */
package alretor.s3anywhere.client.filechooser.s3;

import android.content.Context;
import android.graphics.Bitmap;

import alretor.transfer.client.filechooser.TFile;

public class S3RemoteTFile implements TFile{
	
	private static final long serialVersionUID = 6573050927537002327L;
	
	private String _absolutePath=null;
	private String _name=null;
	/**
	 * -1 is the default for numeric values that have not been set yet; the alternate values below
	 * start the same way.
	 */
	private long _lastModified=-1;
	private long _size=-1;
	private String _alternateName=null;
	private long _alternateLastModified=-1;
	private long _alternateSize=-1;
	private int _type=-1;
	private int _syncType=-1;
	private int _unifiedStatus=-1;
	private String _mimeType=null;
	private boolean selected=false;
	private int _icon=-1;
	private Bitmap _iconBitmap = null;
	private boolean _externalForm=false;
	private Object _ext=null;	
	private String _shared = null;
	private long _sharedExpiration=-1;
	private long _hits=0;
	
	public S3RemoteTFile(String absolutePath, String name, long lastModified, long size, int type){
		// The short form uses icon -1, no external form and a null MIME type.
		this(absolutePath, name, lastModified, size,type, -1, false, null);
	}
	
	public S3RemoteTFile(String absolutePath, String name, long lastModified, long size, int type, int icon, boolean externalForm, String mimeType ){
		this._absolutePath=absolutePath;
		this._name=name;
		this._size=size;
		this._type=type;
		this._lastModified=lastModified;
		this._icon=icon;
		this._externalForm=externalForm;
		this._mimeType=mimeType;
		// These resets repeat the field initialisers; the alternate values and selection keep
		// their field defaults.
		this._shared=null;
		this._sharedExpiration=-1;
		_hits=0;
		_syncType=-1;
		_unifiedStatus=-1;
	}
	
	public TFile asClone(){
		S3RemoteTFile aClone=new S3RemoteTFile(getAbsolutePath(),
				getName(),
				getLastModified(),
				getSize(),
				getType(),
				getIcon(),
				isExternalForm(),
				getMimeType());
		// The ext object and the bitmap are shared with the clone, not copied, so changes to them
		// are seen through both instances.
		aClone.setExt(getExt());
		aClone.setAlternateLastModified(getAlternateLastModified());
		aClone.setAlternateName(getAlternateName());
		aClone.setAlternateSize(getAlternateSize());
		aClone.setHits(getHits());
		aClone.setSyncType(getSyncType());
		aClone.setUnifiedStatus(getUnifiedStatus());
		// Selection passes through setSelected, which accepts it because the clone has the same
		// type as the source.
		aClone.setSelected(isSelected());
		aClone.setShared(getShared());
		aClone.setSharedExpiration(getSharedExpiration());
		aClone.setIconBitmap(getIconBitmap());
		return aClone;
	}
	
	/**
	 * Nothing needs restoring here, so this does nothing.
	 */
	public void rehydrate(Context c) {
	}
	
	public Object getExt() {
		return this._ext;
	}
	
	public void setExt(Object ext) {
		this._ext=ext;
	}

	public String getName() {
		return this._name;
	}

	public String getAbsolutePath() {
		return this._absolutePath;
	}

	public long getLastModified() {
		return this._lastModified;
	}
	
	public void setLastModified(long timestamp) {
		this._lastModified=timestamp;
	}
	
	/**
	 * Unlike setLastModified, this leaves the timestamp unchanged.
	 */
	public void updateLastModified(long timestamp) {
		
	}

	public long getSize() {
		return this._size;
	}
	
	public String getAlternateName() {
		return this._alternateName;
	}
	
	public void setAlternateName(String alt) {
		this._alternateName=alt;
	}
	
	public long getAlternateLastModified() {
		return this._alternateLastModified;
	}
	
	public void setAlternateLastModified(long lm) {
		this._alternateLastModified=lm;
	}
	
	public long getAlternateSize() {
		return this._alternateSize;
	}
	
	public void setAlternateSize(long s) {
		this._alternateSize=s;
	}

	public int getType() {
		return this._type;
	}
	
	public int getSyncType() {
		return this._syncType;
	}
	
	public void setSyncType(int syncType) {
		this._syncType=syncType;
	}
	
	public int getUnifiedStatus() {
		return this._unifiedStatus;
	}
	public void setUnifiedStatus(int uStatus) {
		this._unifiedStatus=uStatus;
	}
	
	public int getIcon() {
		return this._icon;
	}
	
	public void setIcon(int icon) {
		this._icon=icon;
	}
	
	public Bitmap getIconBitmap() {
		return this._iconBitmap;
	}
	
	public void setIconBitmap(Bitmap icon) {
		this._iconBitmap=icon;
	}
	

	public boolean isHidden() {
		return false;
	}

	public boolean canWrite() {
		return true;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public boolean isLink() {
		return false;
	}

	public String getOwner() {
		return null;
	}
	
	public String getGroup() {
		return null;
	}
	
	public boolean isExternalForm() {
		return this._externalForm;
	}
	
	public String getMimeType() {
		return this._mimeType;
	}
	
	public void setMimeType(String type) {
		this._mimeType=type;
	}

	public boolean exists() {
		return true;
	}
	
	public void setSelected(boolean b) {
		// Only types 1 and 0 can be selected
		if(this.getType()==1 || this.getType()==0) {
			// For every other type the call is ignored and selected stays false.
			this.selected=b;
		}
	}
	
	public String getShared() {
		return _shared;
	}
	
	public void setShared(String b) {
		this._shared=b;
	}
	
	public long getSharedExpiration() {
		return this._sharedExpiration;
	}
	
	public void setSharedExpiration(long expiration) {
		this._sharedExpiration=expiration;
	}
	
	public long getHits() {
		return this._hits;
	}
	
	public void setHits(long h) {
		this._hits=h;
	}
	
	public boolean hasPermission(int access, int permission) {
		return true;
	}
	
	/**
	 * toURI and toPATH both return the absolute path unchanged.
	 */
	public String toURI() {
		String uri=this.getAbsolutePath();
		return uri;
	}
	
	public String toPATH() {
		String ret = this.getAbsolutePath();
		return ret;
	}
	
	/**
	 * The result is not an ordering: two files that differ both compare as -1 in each direction.
	 */
	public int compareTo(TFile file) {
		int ret = -1;
		if(file!=null && file instanceof TFile){
			TFile cFile=file;
			String cPath=cFile.getAbsolutePath();
			String path=this.getAbsolutePath();
			// Equality needs non-null paths that are equal and the same type value; a null
			// argument also gives -1.
			if(cPath!=null && path!=null && cFile.getType()==this.getType() && cPath.equals(path)){
				ret = 0;
			}
		}
		return ret;
	}

}
