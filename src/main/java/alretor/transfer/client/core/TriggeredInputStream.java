package alretor.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * TriggeredInputStream  
 * Overrides the standard BufferedInputStream to user listeners. 
 * Supported listeners must implement the TransferListener interface.
 */
public class TriggeredInputStream extends BufferedInputStream {

	protected List listeners = null;
	protected boolean notification = true;
	/**
	 * -1 means no cap; a positive value limits the bytes returned by the array read.
	 */
	private long maxlength = -1;
	private long bytesread = 0;

	public TriggeredInputStream(InputStream in, int size, List inputListeners) {
		super(in, size);
		this.listeners = inputListeners;
	}

	public TriggeredInputStream(InputStream in, List inputListeners) {
		super(in);
		this.listeners = inputListeners;
	}

	/** {@inheritDoc} */
	public int read(byte b[], int off, int len) throws IOException {
		int read = 0;
		// Once the cap is reached, -1 is returned without reading from the underlying stream.
		if(maxlength > 0 && bytesread >= maxlength) {
			read = -1;
		} else {
			read = super.read(b, off, len);
			if (read == -1) return read;
			bytesread += read;
			if(maxlength > 0 && bytesread >= maxlength) {
				// Trims the count to what remains under the cap: maxlength 100, 90 already read
				// and a read of 32 returns 10. The buffer still holds all 32 bytes, so callers
				// must use only the returned count.
				read = (int) (maxlength - (bytesread-read));
			}
			if (this.notification) {
				notifyListeners(read);
			}
		}
		return read;
	}

	/** {@inheritDoc} */
	public int read() throws IOException {
		// Single-byte reads neither count toward maxlength nor respect it.
		int read = super.read();
		if (this.notification && read != -1) {
			notifyListeners(1);
		}
		return read;
	}

	/** {@inheritDoc} */
	public long skip(long n) throws IOException {
		long skiped = super.skip(n);
		// Skipped bytes are reported only when no cap has been set.
		if (this.notification && maxlength == -1) {
			notifyListeners(skiped);
		}
		return skiped;
	}

	/** {@inheritDoc} */
	public int available() throws IOException {
		// Under a cap, only the bytes left under it are available, so a body sized from this
		// matches what the array read returns.
		if (maxlength > 0) return (int) Math.min(super.available(), Math.max(0, maxlength - bytesread));
		return super.available();
	}

	/** Notifies registered listeners */
	protected void notifyListeners(long read) {
		if (this.listeners != null) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				// Every listener must be a TransferListener or a ClassCastException is thrown
				// here.
				TransferListener lst = (TransferListener) it.next();
				lst.dataRead(read);
			}
		}
	}

	/** Sets the max length to read in the input stream */
	public void setMaxlength(long maxlength) {
		this.maxlength = maxlength;
	}

}
