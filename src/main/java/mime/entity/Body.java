/*
 * Contract for content that an Entity can write after its headers.
 */
package mime.entity;

import java.io.IOException;
import java.io.OutputStream;

public interface Body {

	void setParent(Entity parent);

	void writeTo(OutputStream pOut, int mode) throws IOException;

}
