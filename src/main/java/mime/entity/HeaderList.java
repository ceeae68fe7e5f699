package mime.entity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mime.MimeException;
import mime.field.ContentTypeField;
import mime.field.Field;
import mime.util.CharArrayBuffer;
import mime.util.CharsetUtil;
import mime.util.MimeCharsets;

/**
 * Class representing and containing all header fields of an {@link Entity}.
 */
public class HeaderList {

	/**
	 * fields keeps insertion order for output, and fieldsByName groups the same fields by
	 * lowercase name for lookup.
	 */
	private List    fields        = new LinkedList();

	private HashMap fieldsByName = new HashMap();

	/**
	 * Returns the first field with the specified name, or <code>null</code>.
	 */
	public Field getField(String pNames) {
		// Lookup ignores case. pNames must not be null.
		List fields = (List) this.fieldsByName.get(pNames.toLowerCase());

		if (fields == null || fields.isEmpty()) {
			return null;
		}
		return (Field) fields.get(0);
	}

	/**
	 * Adds the specified <code>field</code> to the list of fields.
	 */
	public void addField(Field field) {
		// Duplicate names are kept. getField returns the first added, and writeTo emits all of
		// them in order.
		List fields = (List) this.fieldsByName.get(field.getName().toLowerCase());

		if (fields == null) {
			fields = new LinkedList();
			this.fieldsByName.put(field.getName().toLowerCase(), fields);
		}
		fields.add(field);
		this.fields.add(field);
	}


	public void writeTo(OutputStream pOut, int mode) throws IOException {

		// Mode 3 with a Content-Type lacking a charset writes ISO-8859-1. With no Content-Type at
		// all the ASCII default stays.
		Charset cs = MimeCharsets.DEFAULT;
		// Mode 3 takes the charset from the Content-Type field
		if (mode == 3) {
			ContentTypeField fld = (ContentTypeField) this.getField("Content-Type");
			if (fld != null) {
				String charset = fld != null ? fld.getCharset() : null;
				if (charset != null) {
					cs = CharsetUtil.forName(charset);
				} else {
					cs = MimeCharsets.ISO_8859_1;
				}
			}
		}

		// Only flushed, never closed, so pOut remains usable for the body.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(pOut, cs), 8192);
		for (Iterator it = this.fields.iterator() ; it.hasNext(); ) {
			String header = ((Field) it.next()).toString();
			// Mode 2 only allows ASCII headers
			if (mode == 2 && !MimeCharsets.isAsciiString(header)) {
				// A non-ASCII header stops output at this field. Earlier fields may still sit
				// unflushed in the writer.
				throw new MimeException("Header '" + header + "' violates RFC 822");
			}
			out.write(header);
			out.write("\r\n");
		}
		// End of headers
		out.write("\r\n");
		out.flush();
	}

	@Override
	public String toString() {
		// Unlike writeTo, no blank line is added after the last field.
		CharArrayBuffer out = new CharArrayBuffer(128);
		for (Iterator it = this.fields.iterator(); it.hasNext(); ) {
			out.append(it.next().toString());
			out.append("\r\n");
		}
		return out.toString();
	}
}
