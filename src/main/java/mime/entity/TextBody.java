/*
 * Marks bodies that Entity encodes as text under quoted-printable.
 */
package mime.entity;

public interface TextBody extends Body {
	// Marker
}
