/*
 * Carries one transfer notification to UI listeners: an integer event code plus either a message
 * with a flag, or the status object and transfer controller involved. The sender picks the
 * constructor that matches what it has. A listener reads the code with getEventID and then the
 * fields that constructor filled. Fields no constructor touched keep their defaults: null, or 0
 * for flag.
 */
package alretor.s3anywhere;

import alretor.transfer.client.core.TransferController;

/**
 * Transfer Event triggered for UI notifications (start, end).
 *
 */
public class S3TransferEvent {


    /***************************************************************************
     * CONSTANTS
     **************************************************************************/

    public static int TRANSFER_UNKNOWN = -1;
    /**
     * Event codes that listeners compare against getEventID; each constant has a distinct value in
     * this class.
     */
    public static int TRANSFER_DESTROY = 0;
    public static int TRANSFER_UPLOAD_STARTED = 1;
    public static int TRANSFER_UPLOAD_COMPLETED = 2;
    public static int TRANSFER_DOWNLOAD_STARTED = 3;
    public static int TRANSFER_DOWNLOAD_COMPLETED = 4;
    public static int TRANSFER_TOAST = 9;

    /***************************************************************************
     * ATTRIBUTES
     **************************************************************************/
    private int eventID = TRANSFER_UNKNOWN;
    /**
     * msg and flag are set only by the message constructor; the other constructors leave them null
     * and 0.
     */
    private String msg=null;
    private int flag=0;
    private TransferController transferController = null;
    private ActionStatus transferServiceController = null;

    /***************************************************************************
     * CONSTRUCTOR
     **************************************************************************/
    public S3TransferEvent(int id, String message, int flag) {
        this.eventID = id;
        this.msg=message;
        this.flag=flag;
    }

    public S3TransferEvent(int id, ActionStatus sc, TransferController tc){
        this.eventID = id;
        this.transferServiceController = sc;
        this.transferController = tc;
    }

    public S3TransferEvent(int id){
        // Because null cannot be an int, this call resolves to the (int, ActionStatus,
        // TransferController) constructor, so msg stays null, flag stays 0 and both objects are
        // null.
        this(id, null,null);
    }

    /***************************************************************************
     * PUBLIC METHODS
     **************************************************************************/

    public int getEventID() {
        return eventID;
    }

    public String getMsg() {
        return msg;
    }

    public int getFlag() {
        return flag;
    }

    public TransferController getTransferController() {
        return transferController;
    }

    public ActionStatus getTransferServiceController() {
        return transferServiceController;
    }
}
