package mime.field;

import java.util.Locale;

/**
 * The Content-Transfer-Encoding field, such as "base64".
 */
public class ContentTransferEncodingField extends Field {

	public ContentTransferEncodingField(String body) {
		super("Content-Transfer-Encoding", body);
	}

	public String getEncoding() {
		return this.getBody().trim().toLowerCase(Locale.US);
	}

	/**
	 * The field's encoding; "7bit" when there is no field or it is empty.
	 */
	public static String getEncoding(ContentTransferEncodingField field) {
		if (field != null && field.getEncoding().length() > 0) {
			return field.getEncoding();
		}
		return "7bit";
	}
}
