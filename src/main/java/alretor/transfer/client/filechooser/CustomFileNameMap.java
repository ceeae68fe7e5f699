/*
 * Maps file names to MIME types through an extension table and MIME types to drawable icon IDs
 * through a fixed table. The extension table starts empty and is filled only by updateMap, so
 * getContentTypeFor and getExtensionFor return null for every input until it runs. Extension keys
 * are stored lowercased with their leading dot, which is why getCustomContentTypeFor keeps the dot
 * and lowercases before the lookup. getIconFor and isSupportedArchive work on MIME type strings
 * alone and never touch the extension table.
 */
package alretor.transfer.client.filechooser;

import java.net.FileNameMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import alretor.s3anywhere.R;

/**
 * Filename extension mapping proxy
 */
public class CustomFileNameMap implements FileNameMap {

	// custom filename map (extension based)
	private LinkedHashMap<String, String> custommap = null;
	// custom icon map (mime type based)
	private LinkedHashMap<String, Integer> iconmap = null;

	/**
	 * Every icon key is lowercase, which getIconFor relies on because it lowercases its input
	 * before the lookup; many types share one drawable.
	 */
	public CustomFileNameMap() {
		// Create mappings
		custommap = new LinkedHashMap<String, String>();

		// Create icon mappings
		iconmap = new LinkedHashMap<String, Integer>();
		// images
		iconmap.put("image/jpeg",R.drawable.fileimage32);
		iconmap.put("image/gif",R.drawable.fileimage32);
		iconmap.put("image/png",R.drawable.fileimage32);
		iconmap.put("image/bmp",R.drawable.fileimage32);
		iconmap.put("image/tiff",R.drawable.fileimage32);

		// Audio
		iconmap.put("audio/mpeg",R.drawable.fileaudio32);
		iconmap.put("audio/x-wav",R.drawable.fileaudio32);
		iconmap.put("audio/x-ms-wma",R.drawable.fileaudio32);
		iconmap.put("application/ogg",R.drawable.fileaudio32);
		iconmap.put("audio/midi",R.drawable.fileaudio32);

		// Video
		iconmap.put("video/quicktime",R.drawable.filevideo32);
		iconmap.put("video/mpeg",R.drawable.filevideo32);
		iconmap.put("video/3gpp",R.drawable.filevideo32);
		iconmap.put("video/mp4",R.drawable.filevideo32);
		iconmap.put("video/divx",R.drawable.filevideo32);
		iconmap.put("video/x-ms-wmv",R.drawable.filevideo32);
		iconmap.put("video/x-matroska",R.drawable.filevideo32);

		// doc
		iconmap.put("application/pdf",R.drawable.filepdf32);
		iconmap.put("application/vnd.ms-powerpoint",R.drawable.fileppt32);
		iconmap.put("application/vnd.ms-excel",R.drawable.fileexcel32);
		iconmap.put("application/msword",R.drawable.fileword32);
		iconmap.put("application/rtf",R.drawable.filedoc32);
		iconmap.put("text/plain",R.drawable.filedoc32);
		// web
		iconmap.put("text/html",R.drawable.fileweb32);
		// xml
		iconmap.put("text/xml",R.drawable.filexml32);
		// archive
		iconmap.put("application/zip",R.drawable.filearchive32);
		iconmap.put("application/x-gzip",R.drawable.filearchive32);
		iconmap.put("application/x-rar-compressed",R.drawable.filearchive32);
		iconmap.put("application/java-archive",R.drawable.filearchive32);
		iconmap.put("application/tar",R.drawable.filearchive32);
		iconmap.put("application/x-unix-archive",R.drawable.filearchive32);
		iconmap.put("application/x-cpio",R.drawable.filearchive32);
		iconmap.put("application/bzip2",R.drawable.filearchive32);

		// apk
		iconmap.put("application/vnd.android.package-archive",R.drawable.fileapk32);
	}

	/**
	 * Check if mimetype is a supported archive format
	 *
	 * @param mimetype
	 * @return True / false if archive is supported
	 */
	public static boolean isSupportedArchive(String mimetype) {
		boolean ret = false;

		// Case-insensitive match against six archive types, with null giving false;
		// application/bzip2 and application/x-rar-compressed have an archive icon but are not in
		// this list.
		if (mimetype != null &&
				(mimetype.equalsIgnoreCase("application/zip") ||
						mimetype.equalsIgnoreCase("application/java-archive") ||
						mimetype.equalsIgnoreCase("application/x-gzip") ||
						mimetype.equalsIgnoreCase("application/tar") ||
						mimetype.equalsIgnoreCase("application/x-cpio") ||
						mimetype.equalsIgnoreCase("application/x-unix-archive"))) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Update override map with flat string [type:.ext;type:.ext;]
	 *
	 * @param flat
	 */
	public void updateMap(String flat) {
		// Update map from settings
		if (flat != null) {
			// Each ';'-separated token is one entry; StringTokenizer skips empty tokens, so ";;"
			// or a trailing ';' adds nothing.
			StringTokenizer stm = new StringTokenizer(flat, ";");
			while (stm.hasMoreTokens()) {
				String tokenm = stm.nextToken();
				// Example: "image/png:.PNG" gives type "image/png" and ext ".PNG"; any text after
				// a second ':' is ignored.
				StringTokenizer stc = new StringTokenizer(tokenm, ":");
				String type = stc.nextToken();
				String ext = null;
				// A token with no ':' part, such as "image/png", leaves ext null and is skipped.
				if (stc.hasMoreTokens()) {
					ext = stc.nextToken();
				}
				// The extension is lowercased, so ".PNG" becomes ".png"; a repeated extension
				// replaces its type but keeps its first position in the LinkedHashMap's iteration
				// order.
				if (ext != null && type != null) {
					// Add configured settings
					custommap.put(ext.toLowerCase(), type);
				}
			}
		}
	}

	/**
	 * Get extension for mime type
	 *
	 * @param contentType
	 * @return Extension
	 */
	public String getExtensionFor(String contentType) {
		String ext = null;

		if (contentType != null) {
			// Iteration follows insertion order, so when ".jpg" and then ".jpeg" both map to
			// "image/jpeg", ".jpg" is returned, dot included.
			Iterator<String> it = custommap.keySet().iterator();
			while (it.hasNext()) {
				String str = it.next();
				String type = custommap.get(str);
				if (contentType.equalsIgnoreCase(type)) {
					ext = str;
					break;
				}
			}
		}
		return ext;
	}

	/**
	 * Get mime type
	 *
	 * @param filename
	 */
	@Override
	public String getContentTypeFor(String filename) {
		String type = null;

		if (filename != null) {
			type = getCustomContentTypeFor(filename);
		}

		return type;
	}

	/**
	 * Assumes a non-null filename, which getContentTypeFor checks before calling.
	 */
	private String getCustomContentTypeFor(String filename) {
		String type = null;
		// compute extension
		int ind = filename.lastIndexOf(".");
		if (ind > -1) {
			// Example: "Report.Final.PDF" takes the text from the last dot, ".PDF", and looks up
			// ".pdf"; a name with no dot returns null.
			String ext = filename.substring(ind, filename.length());
			type = custommap.get(ext.toLowerCase());
		}
		return type;
	}

	public int getIconFor(String contentType) {
		int id = -1;

		// Returns -1 for null or an unlisted type, so callers must test for -1 before using the
		// value as a resource ID.
		if (contentType != null && iconmap.containsKey(contentType.toLowerCase())) {
			id = iconmap.get(contentType.toLowerCase());
		}

		return id;
	}

}
