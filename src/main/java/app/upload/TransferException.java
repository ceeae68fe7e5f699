package app.upload;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Carries an optional detail string and a numeric code. The code stays -1 unless a constructor or
 * setCode sets it.
 */
@SuppressWarnings("serial")
public class TransferException extends Exception {

    private Throwable cause = null;
    private String detail = null;
    private int code = -1;
    /**
     * Constructor for the Exception object.
     */
    public TransferException() {
    }

    /**
     * Constructor for the Exception object
     * 
     * @param message
     *            the exception message
     */
    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public TransferException(String message, String detail, int code) {
        this(message, detail);
        this.code = code;
    }

    /**
     * Constructor for the Exception object
     * 
     * @param cause
     *            the cause of the exception
     */
    public TransferException(Throwable cause) {
        super();
        // The cause is kept in its own field, and getCause returns this field rather than the base
        // class cause.
        this.cause = cause;
    }

    public void setCode(int val) {
        code = val;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Gets the cause attribute of the Exception object
     * 
     * @return The cause.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // An explicit message wins. Without one the cause's toString is used, and null is returned
        // when neither exists.
        if (super.getMessage() != null) {
            return super.getMessage();
        }
        if (cause != null) {
            return cause.toString();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    @Override
    public void printStackTrace(PrintStream s) {
        // Locking the stream stops this trace interleaving with other writers that also lock it.
        synchronized (s) {
            PrintWriter writer = new PrintWriter(s, false);
            printStackTrace(writer);
            writer.flush();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(PrintWriter s) {
        // Only the cause's trace is printed, so an exception without a cause writes nothing.
        if (cause != null) {
            cause.printStackTrace(s);
        }
    }
}
