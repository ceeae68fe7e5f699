/*
 * Mutable token record filled in by the caller; newToken ignores its argument, so kind starts at
 * 0.
 */
package text.stream;

public class Token {
	public int kind;
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	public String image;
	public Token next;
	public Token specialToken;

	public final static Token newToken(int ofKind) {
		return new Token();
	}

	@Override
	public String toString() {
		return image;
	}
}
