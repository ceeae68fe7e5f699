/*
 * Holds the metadata of one entry in a transfer list behind the FileEntry interface, as plain
 * fields filled by the constructors and setters. Several interface checks give fixed answers:
 * every item exists, is neither a link nor hidden, passes hasPermission, and has no owner or
 * group. asClone builds a new item through the full constructor and copies the remaining fields
 * through setters. writeObject leaves the thumbnail out of the serialized form. Numeric fields
 * start at -1, except resumeOffset, which starts at 0.
 */
package alretor.s3anywhere.s3api;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.IOException;
import java.io.ObjectOutputStream;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * A FileEntry for transfer lists. Several interface getters return a field with another name:
 * isExternalForm gives encrypted, isSelected gives selected, getAlternateName gives title,
 * getAlternateLastModified gives offset, getSyncType gives state, getUnifiedStatus gives sortOrder
 * and getMimeType gives extension. asClone copies through these same pairs, so change both sides
 * together.
 */
public class TransferFileItem implements FileEntry {

    private String absolutePath=null;
    private String name=null;
    private long lastModified=-1;
    private long size=-1;
    private String title=null;
    private long offset=-1;
    private long tag=-1;
    private int type=-1;
    private int state=-1;
    private int sortOrder=-1;
    private String extension=null;
    private boolean selected=false;
    private int iconResId=-1;
    private Bitmap thumbnail=null;

    private boolean encrypted=false;

    private Object userData=null;

    private String versionId=null;
    private long revision=-1;

    private long resumeOffset=0;

    /**
     * Clears thumbnail only while defaultWriteObject runs, so the Bitmap is not written with the
     * other fields. The finally block restores it even when writing throws, leaving the live
     * object unchanged. A copy read back from this stream therefore has a null thumbnail.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Bitmap kept=thumbnail;
        thumbnail=null;
        try {
            out.defaultWriteObject();
        } finally {
            thumbnail=kept;
        }
    }

    /**
     * Delegates to the full constructor with iconResId -1, encrypted false and a null extension.
     */
    public TransferFileItem(String filePath, String fileName, long modified, long len, int type) {
        this(filePath, fileName, modified, len, type, -1, false, null);
    }


    /**
     * Sets only the path, name, modified time, size, type, icon, encryption flag and extension.
     * title, offset, tag, userData and selected keep their field defaults until set through
     * setters, as asClone does.
     */
    public TransferFileItem(String filePath, String fileName, long modified, long len, int type, int iconResId, boolean encrypted, String extension) {
        super();

        this.absolutePath=filePath;
        this.name=fileName;
        this.size=len;
        this.type=type;
        this.lastModified=modified;

        this.iconResId=iconResId;
        this.encrypted=encrypted;

        this.extension=extension;

        this.versionId=null;
        this.revision=-1;   
        this.resumeOffset=0;

        state=-1;
        sortOrder=-1;
    }

    @Override
    public void rehydrate(Context context) {
    }

    @Override
    public String getAlternateName() {
        return title;
    }

    @Override
    public boolean isExternalForm() {
        return encrypted;
    }

    @Override
    public boolean hasPermission(int access, int flags) {
        return true;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * The instanceof test fails only for null, because the parameter is already typed as
     * FileEntry. Returns 0 only when both paths are non-null, the types match and the paths are
     * equal; every other case gives -1, never a positive value. For example, the same path with
     * type 0 against type 1 gives -1.
     */
    @Override
    public int compareTo(FileEntry another) {
        if(another==null || !(another instanceof FileEntry)){
            return -1;
        }
        String uriPath=another.getAbsolutePath();
        String filePath=getAbsolutePath();
        if(uriPath==null || filePath==null) {
            return -1;
        }
        if(another.getType()!=this.getType()) {
            return -1;
        }
        if(uriPath.equals(filePath)){
            return 0;
        }
        return -1;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public long getAlternateLastModified() {
        return offset;
    }

    @Override
    public int getUnifiedStatus() {
        return sortOrder;
    }

    @Override
    public int getSyncType() {
        return state;
    }

    @Override
    public String toPATH() {
        return this.getAbsolutePath();
    }

    @Override
    public int getIcon() {
        return iconResId;
    }

    @Override
    public String getName() {
        return name;
    }

    // Returns a copy of this item
    @Override
    public FileEntry asClone() {
        // The constructor carries over path, name, modified time, size, type, icon, encryption
        // flag and extension; the setters below copy the rest. userData and thumbnail are shared
        // by reference with the new item, not duplicated.
        TransferFileItem parent=new TransferFileItem(this.getAbsolutePath(), this.getName(), this.getModified(), this.getSize(), this.getType(), this.getIcon(), this.isExternalForm(), this.getMimeType());
        // getTag returns userData and getTag2 returns the long tag field, so each value goes back
        // into its own field here.
        parent.setUserData(this.getTag());
        parent.setOffset(this.getAlternateLastModified());
        // setAlternateName fills title, which getAlternateName reads, not name.
        parent.setAlternateName(this.getAlternateName());
        parent.setTag(this.getTag2());
        parent.setResumeOffset(this.getResumeOffset());
        parent.setSyncType(this.getSyncType());
        parent.setUnifiedStatus(this.getUnifiedStatus());
        // The type is already set by the constructor at this point, so the copied selection is
        // kept only when the type is 0 or 1; otherwise the new item stays unselected.
        parent.setSelected(this.isSelected());
        parent.setVersionId(this.getVersionId());
        parent.setRevision(this.getRevision());
        parent.setThumbnail(this.getThumbnail());
        return parent;
    }

    @Override
    public String getOwner() {
        return null;
    }



    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getMimeType() {
        return extension;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getModified() {
        return lastModified;
    }

    @Override
    public String toURI() {
        return this.getAbsolutePath();
    }

    public void setOffset(long len) {
        this.offset=len;
    }

    public void setTag(long tag) {
        this.tag=tag;
    }

    @Override
    public void setSyncType(int flags) {
        this.state=flags;
    }

    @Override
    public void setAlternateName(String name) {
        this.title=name;
    }

    @Override
    public void setUnifiedStatus(int sizeIndex) {
        this.sortOrder=sizeIndex;
    }

    // Selection only applies to items of type 1 or 0
    @Override
    public void setSelected(boolean selected) {
        if(this.getType() == 1 || this.getType() == 0) {
            this.selected=selected;
        }
    }

    @Override
    public void setSize(long size) {
        this.size=size;
    }

    public void setMimeType(String extension) {
        this.extension=extension;
    }

    public void setIconResId(int resId) {
        this.iconResId=resId;
    }

    @Override
    public Object getTag() {
        return userData;
    }

    /**
     * Returns the long tag field; getTag returns userData instead.
     */
    public long getTag2() {
        return tag;
    }

    public void setUserData(Object data) {
        this.userData=data;
    }

    public void setLastModified(long fileTime) {
        this.lastModified=fileTime;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail=thumbnail;
    }

    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public long getResumeOffset() {
        return resumeOffset;
    }

    public void setResumeOffset(long offset) {
        this.resumeOffset = offset;
    }

}
