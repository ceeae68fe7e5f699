/*
 * Presents one entry behind the FileEntry interface, backed by either a java.io.File, a
 * DocumentFile, or plain values passed to the constructor. Each of name, path, size, modified
 * time, type and existence checks the File first, then the document, then the stored fields, so
 * the constructor used decides where every answer comes from. For a document entry, setType(3)
 * makes size and modified time come from sizeHint and modifiedTime instead of the document.
 * Display state such as tag, label, icon, offset, rank and selection lives only in fields, and
 * asClone copies it onto a new entry.
 */
package alretor.transfer.client.filechooser.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;

public class LocalFileEntry implements FileEntry, Serializable {

    /**
     * The constructors set at most one of these two; when both were non-null the File would win in
     * every getter.
     */
    private File file = null;
    private DocumentFile document = null;

    /**
     * This field and name, lastModified and size are read only when neither file nor document is
     * set, as with the field-based constructors.
     */
    private String absolutePath = null; // raw path
    private String name = null;
    private long lastModified = -1;
    private long size = -1;
    private String subPath = null;
    /**
     * getModified returns this for document entries of type 3, and getAlternateLastModified
     * returns it for every entry.
     */
    private long modifiedTime = -1;
    /**
     * getSize returns this instead of document.length() for document entries of type 3.
     */
    private long sizeHint = -1;
    private int type = -1;
    /**
     * Holds the value of setSyncType; hasPermission never reads it, since it uses its own flags
     * argument.
     */
    private int flags = -1;
    private int rank = -1;
    private int icon = -1;
    private Bitmap thumbnail = null;
    private boolean remote = false;
    private String description = null;
    private boolean selected = false;
    private Object tag = null;
    private String label = null;
    private long duration = -1;
    private long offset = 0;

    public LocalFileEntry(String absolutePath, String name, long lastModified, long size, int type) {
        this(absolutePath, name, lastModified, size, type, -1, false, null);
    }

    /**
     * file and document stay null here, so the getters always answer from these fields.
     */
    public LocalFileEntry(String absolutePath, String name, long lastModified, long size, int type, int icon, boolean remote, String description) {
        this.absolutePath = absolutePath;
        this.name = name;
        this.size = size;
        this.type = type;
        this.lastModified = lastModified;
        this.icon = icon;
        this.remote = remote;
        this.description = description;
        this.label = null;
        this.duration = -1;
        this.offset = 0;
        this.flags = -1;
        this.rank = -1;
    }

    /**
     * type keeps -1; getType works out the kind from the file on disk each time it is called.
     */
    public LocalFileEntry(File file) {
        this.file = file;
    }

    /**
     * type keeps -1 until setType is called; only the value 3 changes how this entry answers.
     */
    public LocalFileEntry(DocumentFile document) {
        this.document = document;
    }

    /**
     * The thumbnail is cleared so defaultWriteObject does not write the Bitmap, and the finally
     * block puts it back even if writing throws; a deserialized entry has a null thumbnail.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Bitmap kept = thumbnail;
        thumbnail = null;
        try {
            out.defaultWriteObject();
        } finally {
            thumbnail = kept;
        }
    }

    @Override
    public String getName() {
        String value = null;
        if (file != null) {
            value = file.getName();
        } else if (document != null) {
            value = document.getName();
        } else {
            value = name;
        }
        return value;
    }

    @Override
    public boolean exists() {
        // A field-based entry always counts as existing.
        boolean value = true;
        if (file != null) {
            value = file.exists();
        } else if (document != null) {
            value = document.exists();
        }
        return value;
    }

    /**
     * Returns the description given to the constructor or to setMimeType.
     */
    @Override
    public String getMimeType() {
        return description;
    }

    @Override
    public long getModified() {
        long value = -1;
        if (file != null) {
            value = file.lastModified();
        } else if (document != null) {
            // type 3 keeps its own timestamp
            if (type == 3) {
                value = modifiedTime;
            } else {
                value = document.lastModified();
            }
        } else {
            value = lastModified;
        }
        return value;
    }

    /**
     * Returns the rank stored by setUnifiedStatus().
     */
    @Override
    public int getUnifiedStatus() {
        return rank;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }


    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getSizeHint() {
        return sizeHint;
    }

    @Override
    public void rehydrate(Context context) {
        if (document != null) {
            document.rehydrate(context);
        }
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setMimeType(String description) {
        this.description = description;
    }

    /**
     * Goes through getType, so a File entry that is neither a directory nor a file, or a document
     * of type 3, ignores the call.
     */
    @Override
    public void setSelected(boolean sel) {
        // only directories (1) and files (0) can be selected
        if (getType() == 1 || getType() == 0) this.selected = sel;
    }

    @Override
    public boolean hasPermission(int type, int flags) {
        boolean value = false;
        // flags 0: read, 1: write
        if (file != null) {
            if (flags == 0) value = file.canRead();
            else if (flags == 1) value = file.canWrite();
        } else if (document != null) {
            if (flags == 0) value = document.canRead();
            else if (flags == 1) value = document.canWrite();
        }
        // A remote entry reports true for any flags, even when there is no file or document; a
        // non-remote field entry always reports false.
        if (isExternalForm()) value = true;
        return value;
    }

    @Override
    public void setAlternateName(String s) {
        this.subPath = s;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    public void setSizeHint(long sizeHint) {
        this.sizeHint = sizeHint;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    @Override
    public void setSyncType(int flags) {
        this.flags = flags;
    }

    @Override
    public int getType() {
        int value = -1;
        // 1: directory, 0: file, 3: kept as set, -1: unknown
        if (file != null) {
            // A missing file is neither, so it yields -1.
            if (file.isDirectory()) value = 1;
            else if (file.isFile()) value = 0;
        } else if (document != null) {
            // Type 3 is checked before the document is asked, so a directory document set to 3
            // still reports 3.
            if (type == 3) value = 3;
            else if (document.isDirectory()) value = 1;
            else if (document.isFile()) value = 0;
        } else {
            value = type;
        }
        return value;
    }

    @Override
    public String getOwner() {
        return null;
    }


    @Override
    public long getAlternateLastModified() {
        return modifiedTime;
    }

    public long getOffset() {
        return offset;
    }

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public long getSize() {
        long value = -1;
        if (file != null) {
            value = file.length();
        } else if (document != null) {
            if (type == 3) {
                value = sizeHint;
            } else {
                value = document.length();
            }
        } else {
            value = size;
        }
        return value;
    }

    @Override
    public boolean isLink() {
        return false;
    }


    @Override
    public String getAlternateName() {
        return subPath;
    }


    @Override
    public String toPATH() {
        // For File and field entries the path starts as the absolute path; a document entry
        // rebuilds it from display names.
        String value = getAbsolutePath();
        if (document != null) {
            value = document.getName();
            // A document with no name gets no parent walk, and the null value falls back to the
            // URI string below.
            DocumentFile parent = value != null ? this.document : null;
            int maxlevel = 16;
            int level = 0;
            // prepend parent names until an unnamed parent or the depth limit is reached
            while (parent != null && (parent = parent.getParentFile()) != null) {
                if (parent.getName() == null || parent.getName().length() <= 0) {
                    break;
                }
                value = parent.getName() + "/" + value;
                level++;
                if (level > maxlevel) {
                    break;
                }
            }
        }
        // Example: "a/b.txt" with alternate name "x" becomes "a/b.txt/x"; type 3 entries never get
        // the suffix.
        if (value != null && getAlternateName() != null && getAlternateName().length() > 0 && getType() != 3) {
            value = value + "/" + getAlternateName();
        }
        if (value == null) value = getAbsolutePath();
        return value;
    }

    /**
     * Builds a new entry over the same file, document or fields as this one and copies its extra
     * state; the remote flag is passed through isExternalForm().
     */
    @Override
    public FileEntry asClone() {
        // File and document clones derive path, name, size and type from the same source, so only
        // the field-based clone passes those values in.
        LocalFileEntry parent = null;
        if (file != null) {
            parent = new LocalFileEntry(file);
        } else if (document != null) {
            parent = new LocalFileEntry(document);
        } else {
            parent = new LocalFileEntry(getAbsolutePath(), getName(), getModified(), getSize(), getType(), getIcon(), isExternalForm(), getMimeType());
        }
        parent.setTag(getTag());
        parent.setIcon(getIcon());
        parent.setMimeType(getMimeType());
        parent.setModifiedTime(getAlternateLastModified());
        parent.setAlternateName(getAlternateName());
        parent.setSizeHint(getSizeHint());
        parent.setOffset(getOffset());
        parent.setSyncType(getSyncType());
        parent.setUnifiedStatus(getUnifiedStatus());
        // Takes effect only when the clone's getType is 0 or 1 at this point.
        parent.setSelected(isSelected());
        parent.setLabel(getLabel());
        parent.setDuration(getDuration());
        parent.setThumbnail(getThumbnail());
        return parent;
    }


    @Override
    public int compareTo(FileEntry f) {
        // Returns 0 only when both absolute paths are non-null and equal and getType matches;
        // every other case, null included, gives -1 and never a positive value.
        int result = -1;
        if (f != null && f instanceof FileEntry) {
            FileEntry d = f;
            String from = d.getAbsolutePath();
            String to = getAbsolutePath();
            if (from != null && to != null && d.getType() == getType() && from.equals(to)) {
                result = 0;
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }


    @Override
    public int getSyncType() {
        return flags;
    }

    @Override
    public void setUnifiedStatus(int index) {
        this.rank = index;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public String getAbsolutePath() {
        String value = null;
        if (file != null) {
            value = file.getAbsolutePath();
        } else if (document != null) {
            // A document entry's path is its URI string, or null when the document has no URI.
            Uri uri = document.getUri();
            if (uri != null) {
                value = uri.toString();
            }
        } else {
            value = absolutePath;
        }
        return value;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isExternalForm() {
        boolean result = false;
        result = remote;
        return result;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public int getIcon() {
        return icon;
    }


    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Changes only the file on disk, and only for File entries and positive times; the
     * lastModified field is left as it is.
     */
    public void setLastModified(long time) {
        if (file != null && time > 0) {
            file.setLastModified(time);
        }
    }


    @Override
    public boolean isHidden() {
        // Document and field entries are never hidden.
        boolean val = false;
        if (file != null) val = file.isHidden();
        return val;
    }

    public DocumentFile getDocument() {
        return document;
    }

    @Override
    public String toURI() {
        String value = getAbsolutePath();
        if (!isExternalForm()) {
            if (file != null) {
                value = Uri.fromFile(file).toString();
            } else if (document != null) {
                Uri uri = document.getUri();
                value = uri != null ? uri.toString() : null;
            } else {
                // A field entry needs a non-null absolutePath here, since the File constructor
                // throws NullPointerException on null.
                File f = new File(value);
                value = Uri.fromFile(f).toString();
            }
        }
        return value;
    }


}
