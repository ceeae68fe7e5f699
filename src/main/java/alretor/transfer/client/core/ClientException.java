package alretor.transfer.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Simple exception class used for displaying errors in the client
 *
 */
public class ClientException extends Exception {

	/**
	 * The cause is kept in this field rather than passed to Exception, so getCause, getMessage and
	 * printStackTrace all read it from here.
	 */
	private Throwable cause = null;
	private String ext = null;
	/**
	 * -1 means no status code was given; only the three-argument constructor and setCode change
	 * it.
	 */
	private int code = -1;
	
	/** Connection denied */
	public final static String CONNECTIONDENIED = "Connection denied"; 	

	/** Connection failed - hard timeout */
	public final static String CONNECTIONHARDTIMEOUT = "Hard timeout"; 	

	/** Transfer failed */
	public final static String TRANSFERFAILED = "Transfer failed"; 	
	
	/** Not implemented */
	public final static String NOTIMPLEMENTED = "Not implemented"; 	
	
	/** Cannot access local folder */
	public final static String CANNOTACCESSLOCALFOLDER = "Cannot access local folder"; 	
	
	/** Cannot change directory */
	public final static String CANNOTCHANGEDIR = "Cannot change directory"; 	
	
	/** Cannot make directory */
	public final static String CANNOTMAKEDIR = "Cannot make directory"; 	
	
	/** Invalid credentials */
	public final static String INVALIDCREDENTIALS = "Invalid credentials"; 	
	
	/** Cannot create archive */
	public final static String CANNOTCREATEARCHIVE = "Cannot create archive"; 	

	/** Transform exception */
	public final static String EXTNOTALLOWED = "extension not allowed"; 	
	
	/** Transform exception */
	public final static String DIRNOTALLOWED = "directories not allowed"; 	
	
	/** Transform exception */
	public final static String HIDDENNOTALLOWED = "hidden file not allowed"; 	
	
	/** Transform exception */
	public final static String OVERWRITENOTALLOWED = "overwrite not allowed"; 	
	
	/** Transform exception */
	public final static String TOOMANYFILES = "max files exceeded"; 	

	/** Transform exception */
	public final static String SIZENOTALLOWED = "max size exceeded"; 	
	
	/** Transform exception */
	public final static String ZIPSIZENOTALLOWED = "compressed max size exceeded"; 	
	
	/** Transform exception */
	public final static String MINSIZENOTALLOWED = "min size no reached"; 	

	/** Transform exception */
	public final static String SERVERERROR = "server error"; 	
	
	/** 
	* Constructs a {@code ClientException} with {@code null}
	* as its error detail message.
	*/
	public ClientException() {
		super();
	}

	/**
	 * Constructs a {@code ClientException} with the specified detail
	 * message.
	 *
	 * @param msg
	 *        Exception detail message
	 */
	public ClientException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a {@code ClientException} with the specified detail
	 * message and extension message.
	 *
	 * @param msg
	 *        Exception detail message
	 */
	public ClientException(String msg, String ext) {
		super(msg);
		this.ext = ext;
	}

	/**
	 * Constructs a {@code ClientException} with the specified detail
	 * message and cause.
	 *
	 * @param msg
	 *        Exception detail message
	 *
	 * @param cause
	 *        Exception cause
	 */
	public ClientException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
	}

	/**
	 * Constructs a {@code ClientException} with the cause.
	 *
	 *
	 * @param cause
	 *        Exception cause
	 */
	public ClientException(Throwable cause) {
		super();
		this.cause = cause;
	}


	/**
	 * Chains to the two-argument constructor so message and extension message are set before the
	 * code.
	 */
	public ClientException(String msg, String ext, int code) {
		this(msg, ext);
		this.code = code;
	}
	/** @return the cause of the exception */
	public Throwable getCause(){
		return this.cause;
	}
	
	/** @return the extension message of the exception */
	public String getExtMessage(){
		return this.ext;
	}
	
	/** @return the status code of the exception */
	public int getCode() {
		return code;
	}

	/** Sets the status code of the exception */
	public void setCode(int code) {
		this.code = code;
	}
	
	/** 
	 * @return the exception message if not {@code null}.
	 * Or returns the cause readable message if available.
	 */
	public String getMessage(){
		// With no message, the cause's toString is used, e.g. new ClientException(new
		// IOException("x")) reports "java.io.IOException: x"; null when there is neither message
		// nor cause.
		return (super.getMessage() != null ? super.getMessage() : (cause != null ? cause.toString() : null));
	}

	/** 
	 * Prints the stack trace to standard error stream.
	 */
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	/** 
	 * Prints the stack trace to the specified stream.
	 *
	 * @param s
	 *        Output stream to which the stack trace is to be written.
	 */
	public void printStackTrace(PrintStream s) {
		// Holds the stream's lock so the trace lines are not interleaved with other writers
		// locking it, and flushes before releasing it because the writer does not auto-flush.
		synchronized(s) {
			PrintWriter pw = new PrintWriter(s, false);
			printStackTrace(pw);
			pw.flush();
		}
	}

	/** 
	 * Prints the stack trace to the specified writer.
	 *
	 * @param pw
	 *        Output Writer to which the stack trace is to be written.
	 */
	public void printStackTrace(PrintWriter pw) {
		// Only the cause's trace is written; with no cause this exception's own message and trace
		// are printed.
		if (cause != null) {
			cause.printStackTrace(pw);
		} else {
			super.printStackTrace(pw);
		}
	}
}
