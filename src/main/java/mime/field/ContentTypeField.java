package mime.field;

/**
 * The Content-Type field, such as "multipart/form-data; boundary=xyz; charset=UTF-8".
 */
public class ContentTypeField extends Field {

	public ContentTypeField(String body) {
		super("Content-Type", body);
	}

	public String getCharset() {
		return this.getParameter("charset");
	}

	public String getBoundary() {
		return this.getParameter("boundary");
	}
}
