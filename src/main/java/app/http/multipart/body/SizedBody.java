package app.http.multipart.body;

/**
 * A part body that knows its length in bytes, or -1 when it does not.
 */
public interface SizedBody {

	long getContentLength();
}
