package mime.util;

/**
 * A resizable buffer of <code>char</code>s, analogous to
 * {@link StringBuffer}.
 */
public final class CharArrayBuffer {

	/** The buffer.  Never <code>null</code>. */
    private char[] buffer;

    /** The amount of chars actually in the buffer. */
    private int    length;

    /**
     * Creates a new instance with the specified initial capacity.
     * @param pCapacity The initial capacity.
     */
    public CharArrayBuffer(int pCapacity) {
    	// Zero is allowed; the first append then grows the array.
    	if (pCapacity < 0) {
    		throw new IllegalArgumentException("Buffer capacity may not be negative");
    	}
    	this.buffer  = new char[pCapacity];
    }

    /**
     * Creates a new buffer with the right length and increases the capacity as
     * needed.
     * @param pNewSize The minimum required capacity.
     */
    private void ensureCapacity(int pNewSize) {
		// Doubles the capacity or jumps straight to the needed size, whichever is larger. From 0,
		// appending 5 chars gives 5. From 128, needing 200 gives 256.
		char newBuff[] = new char[Math.max(this.buffer.length << 1, pNewSize)];
		System.arraycopy(this.buffer, 0, newBuff, 0, this.length);
		this.buffer = newBuff;
    }

	/**
	 * Appends the specified char to this buffer.
	 * @param pCh The char to append.
	 */
    public void append(char pCh) {
    	int newlen = this.length + 1;
    	if (newlen > this.buffer.length) {
    		ensureCapacity(newlen);
    	}
    	this.buffer[this.length]   = (char) pCh;
    	this.length               += 1;
    }

	/**
	 * Appends the specified string to this buffer.
	 * @param pS The string to append.
	 */
    public void append(String pS) {

        if (pS == null) {
            // A null is stored as the four chars "null", as StringBuffer does.
            pS = "null";
        }
        final int len = pS.length();
        final int newlen = this.length + len;
        if (newlen > this.buffer.length) {
            ensureCapacity(newlen);
        }
        final char[] tmp = this.buffer;
        // Writes directly after the current content; capacity was ensured above.
        pS.getChars(0, len, tmp, this.length);
        this.length = newlen;
    }

	/**
	 * Returns a new {@link String} containing this Buffer.
	 * @return a new {@link String} containing this Buffer.
	 */
    @Override
    public String toString() {
        return new String(this.buffer, 0, this.length);
    }
}
