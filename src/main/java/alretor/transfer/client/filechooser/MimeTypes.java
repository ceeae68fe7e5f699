/*
 * Maps file names to MIME types and MIME types to file-chooser icon resources, and implements
 * FileNameMap so it fits wherever that interface is expected. The extension table starts empty and
 * is filled only by loadExtensionMap, so getContentTypeFor and getExtensionFor return null until
 * that has been called. The icon table is fixed in the constructor. Lookups in both directions
 * ignore case.
 */
package alretor.transfer.client.filechooser;

import java.io.Serializable;
import java.net.FileNameMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import alretor.s3anywhere.R;

public class MimeTypes implements FileNameMap, Serializable {
	
	/**
	 * Keys are lower-cased extensions that include the leading dot, in the form lookupByExtension
	 * builds. Insertion order decides which extension getExtensionFor returns.
	 */
	private LinkedHashMap<String, String> extensionToType = null;
	
	/**
	 * Several types share one icon; for example, every listed image type maps to the same image
	 * icon.
	 */
	private LinkedHashMap<String, Integer> typeToIcon = null; 
	
	public MimeTypes() {
		this.extensionToType = new LinkedHashMap<String, String>();
		
		this.typeToIcon = new LinkedHashMap<String, Integer>();
		this.typeToIcon.put("image/jpeg", Integer.valueOf(R.drawable.fileimage32));
		this.typeToIcon.put("image/gif", Integer.valueOf(R.drawable.fileimage32));
		this.typeToIcon.put("image/png", Integer.valueOf(R.drawable.fileimage32));
		this.typeToIcon.put("image/bmp", Integer.valueOf(R.drawable.fileimage32));
		this.typeToIcon.put("image/tiff", Integer.valueOf(R.drawable.fileimage32));

		this.typeToIcon.put("audio/mpeg", Integer.valueOf(R.drawable.fileaudio32));
		this.typeToIcon.put("audio/x-wav", Integer.valueOf(R.drawable.fileaudio32));
		this.typeToIcon.put("audio/x-ms-wma", Integer.valueOf(R.drawable.fileaudio32));
		this.typeToIcon.put("application/ogg", Integer.valueOf(R.drawable.fileaudio32));
		this.typeToIcon.put("audio/midi", Integer.valueOf(R.drawable.fileaudio32));

		this.typeToIcon.put("video/quicktime", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/mpeg", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/3gpp", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/mp4", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/divx", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/x-ms-wmv", Integer.valueOf(R.drawable.filevideo32));
		this.typeToIcon.put("video/x-matroska", Integer.valueOf(R.drawable.filevideo32));

		this.typeToIcon.put("application/pdf", Integer.valueOf(R.drawable.filepdf32));

		this.typeToIcon.put("application/vnd.ms-powerpoint", Integer.valueOf(R.drawable.fileppt32));

		this.typeToIcon.put("application/vnd.ms-excel", Integer.valueOf(R.drawable.fileexcel32));
		this.typeToIcon.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Integer.valueOf(R.drawable.fileexcel32));

		this.typeToIcon.put("application/msword", Integer.valueOf(R.drawable.fileword32));

		this.typeToIcon.put("application/rtf", Integer.valueOf(R.drawable.filedoc32));
		this.typeToIcon.put("text/plain", Integer.valueOf(R.drawable.filedoc32));
		
		this.typeToIcon.put("text/html", Integer.valueOf(R.drawable.fileweb32));
		
		this.typeToIcon.put("text/xml", Integer.valueOf(R.drawable.filexml32));

		this.typeToIcon.put("application/zip", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/x-gzip", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/x-rar-compressed", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/java-archive", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/tar", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/x-unix-archive", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/x-cpio", Integer.valueOf(R.drawable.filearchive32));
		this.typeToIcon.put("application/bzip2", Integer.valueOf(R.drawable.filearchive32));
		
		this.typeToIcon.put("application/vnd.android.package-archive", Integer.valueOf(R.drawable.fileapk32));
	}
	
	/**
	 * Takes everything from the last dot to the end, so "Photo.JPG" looks up ".jpg" and
	 * "backup.tar.gz" looks up ".gz"; a name without a dot gives null.
	 */
	private String lookupByExtension(String name) {
		String ret = null;
		int idx = name.lastIndexOf(".");
		if (idx > -1) {
			String ext = name.substring(idx, name.length());
			ret = this.extensionToType.get(ext.toLowerCase());
		}
		return ret;
	}
	
	/**
	 * Expects "type:ext" pairs separated by semicolons, with each extension written with its dot,
	 * e.g. "image/jpeg:.jpg;image/png:.png". StringTokenizer skips empty segments between
	 * semicolons. A pair without a colon is dropped, and anything after a second colon is ignored.
	 * A repeated extension keeps its first position but takes the later type.
	 */
	public void loadExtensionMap(String content) {
		if (content != null) {
			StringTokenizer st = new StringTokenizer(content, ";");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(pair, ":");
				String type = st2.nextToken();
				String ext = null;
				if (st2.hasMoreTokens()) {
					ext = st2.nextToken();
				}
				if (ext != null && type != null) {
					this.extensionToType.put(ext.toLowerCase(), type);
				}
			}
		}
	}

	@Override
	public String getContentTypeFor(String filename) {
		if (filename != null) {
			return lookupByExtension(filename);
		}
		return null;
	}
	
	/**
	 * Scans in insertion order; with "image/jpeg:.jpeg;image/jpeg:.jpg" loaded, "IMAGE/JPEG"
	 * yields ".jpeg".
	 */
	public String getExtensionFor(String contentType) {
		if (contentType != null) {
			for (String key : this.extensionToType.keySet()) {
				if (contentType.equalsIgnoreCase(this.extensionToType.get(key))) {
					return key;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for null or unlisted types, so callers must check the result before using it as a
	 * resource ID.
	 */
	public int getIconResource(String contentType) {
		if (contentType != null && this.typeToIcon.containsKey(contentType.toLowerCase())) {
			return this.typeToIcon.get(contentType.toLowerCase()).intValue();
		}
		return -1;
	}
	
	/**
	 * Static and independent of both tables. It covers fewer types than the archive-icon group:
	 * "application/x-rar-compressed" and "application/bzip2" get the archive icon but return false
	 * here.
	 */
	public static boolean isArchiveMimeType(String contentType) {
		if (contentType != null && (
				contentType.equalsIgnoreCase("application/zip")
				|| contentType.equalsIgnoreCase("application/java-archive")
				|| contentType.equalsIgnoreCase("application/x-gzip")
				|| contentType.equalsIgnoreCase("application/tar")
				|| contentType.equalsIgnoreCase("application/x-cpio")
				|| contentType.equalsIgnoreCase("application/x-unix-archive")
				)) {
			return true;
		}
		return false;
	}

}
