/*
 * Holds the outcome of an operation: the source object, an integer status code, a success flag, a
 * message and an optional payload. All of these are set once by the constructor, and only status,
 * payload, message and success can be read back.
 */
package alretor.transfer.client.filechooser;

/**
 * Action result class.
 */
public class ActionResult 
{
	/**
	 * These codes are meant for the status argument. The values jump from 5 to 11, so code that
	 * checks ranges must not assume they run in sequence.
	 */
	public static int STATUS_UNKNOWN=-1;
	public static int STATUS_SUCCESS=1;
	public static int STATUS_FAILED=2;
	public static int STATUS_RUNNING=3;
	public static int STATUS_LOG=4;
	public static int STATUS_PAUSED=5;	
	public static int STATUS_ABORTED=11;
	public static int STATUS_WAITING=12;
	public static int STATUS_QUEUED=13;
	public static int STATUS_RETRY=14;	
	public static int STATUS_TIMEOUT=15;
	
	
	 private Object source;
	 private Object payload=null;
	 /**
	  * STATUS_UNKNOWN is only the field default, because the constructor always overwrites it with
	  * its status argument.
	  */
	 private int status=ActionResult.STATUS_UNKNOWN;
	 /**
	  * The constructor sets succeeded separately from status, and nothing keeps the two
	  * consistent. A caller could pass STATUS_FAILED with true.
	  */
	 private boolean succeeded=false;
	 private String message=null;
	
	 /**
	  * Constructor.
	  * 
	  * @param source
	  * @param status
	  * @param succeeded
	  * @param message
	  * @param payload
	  */
    public ActionResult(Object source,int status, boolean succeeded,  String message,Object payload) 
    {
       this.source = source;
       this.status=status;
       this.succeeded=succeeded;
       this.message=message;
       this.payload=payload;
    }
    
    public int getStatus()
    {    	
    	return status;
    }
    
    public Object getPayload()
    {    	
    	return payload;
    }    
    
    
    public String getMessage()
    {
    	return message;
    }
    
    public boolean isSuccess()
    {
         return succeeded;
    }   
	
	
}
