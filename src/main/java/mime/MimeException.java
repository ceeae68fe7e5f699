package mime;

import java.io.IOException;

/**
 * Raised when MIME output would break the rules of its mode, such as a non-ASCII header in
 * mode 2.
 */
public class MimeException extends IOException {

	public MimeException(String message) {
		super(message);
	}
}
