/*
 * Marker for bodies that hold a message.
 */
package mime.entity;

public interface MessageBody extends Body {

	// Marker
}
