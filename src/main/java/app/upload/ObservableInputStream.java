package app.upload;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * An observer input stream class to be used with a binary stream.
 * 
 *
 */
public class ObservableInputStream extends BufferedInputStream {

    /**
     * An optional list of observers to be notified.
     */
    protected List observers = null;

    /**
     * The notification flag.
     */
    protected boolean notifyEnabled = true;
    
    /**
     * The maximim number of bytes to read.
     */
    private long limit = -1;

    /**
     * The total number of bytes read so far.
     */
    private long bytesRead = 0;

    /**
     * Constructor for the ObservableInputStream object
     * 
     * @param in
     *            Input stream for this observable stream wrapper. Required parameter.
     * @param obs
     *            List of observers. Optional parameter
     */
    public ObservableInputStream(final InputStream in, final List obs) {
        super(in);
        // The observer list may be null, and then notifications do nothing.
        observers = obs;
    }

    /**
     * Observer notification methods.
     * 
     * @param status
     *            the value to notify.
     */
    protected void notifyObservers(long status) {
        if (observers != null) {
            Iterator iter = observers.iterator();
            while (iter.hasNext()) {
                TransferObserver tob = (TransferObserver) iter.next();
                tob.onBytes(status);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.FilterInputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Observers receive a count of one byte, or -1 at end of stream.
        int status = super.read();
        if (notifyEnabled) {
            notifyObservers(status != -1 ? 1 : status);
        }
        return status;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // Nothing more is read once the limit is reached
        if (limit > 0 && bytesRead >= limit) {
            // While a positive limit is set, reads past it report end of stream.
            return -1;
        }
        int status = super.read(b, off, len);
        bytesRead += status;
        // Limit the count read to the limit
        if (limit > 0 && bytesRead >= limit) {
            // Trims the reported count to the bytes left under the limit. With limit 100, 90 read
            // before and 20 read now, 10 is returned.
            status = (int) (limit - (bytesRead - status));
        }
        if (notifyEnabled) {
            notifyObservers(status);
        }
        return status;
    }

    /**
     * Sets the maximum number of bytes to read.
     * 
     * @param limit
     *            the limit, -1 for none.
     */
    public void setLimit(final long limit) {
        this.limit = limit;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.FilterInputStream#available()
     */
    @Override
    public int available() throws IOException {
        // Under a limit, only the bytes left under it are available, so a body sized from this
        // matches what the array read returns.
        if (limit > 0) {
            return (int) Math.min(super.available(), Math.max(0, limit - bytesRead));
        }
        return super.available();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.io.FilterInputStream#skip(long)
     */
    @Override
    public long skip(final long amount) throws IOException {
        long status = super.skip(amount);
        // Skips are reported only while the limit keeps its value of -1, and they never add to the
        // read total.
        if (notifyEnabled && limit == -1) {
            notifyObservers(status);
        }
        return status;
    }

}
