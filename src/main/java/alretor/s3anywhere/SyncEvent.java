/*
 * Carries one synchronization notification to UI listeners. It holds an integer event code plus
 * whichever payload the chosen constructor fills: a message and flag, a list of diff reports, or a
 * single synchronizer with its report, status object, transfer controller and options. The shorter
 * Sync-based constructors chain into the six-argument one, passing null for each argument they
 * lack. Listeners dispatch on getEventID and read only the getters that constructor filled; every
 * other field keeps its null or 0 default.
 */
package alretor.s3anywhere;

import java.util.HashMap;
import java.util.List;

import alretor.transfer.client.core.TransferController;
import alretor.transfer.client.sync.DiffReport;
import alretor.transfer.client.sync.Sync;

/**
 * Sync event triggered for UI processing.
 *
 */public class SyncEvent {

    /***************************************************************************
     * CONSTANTS
     **************************************************************************/
    public static int SYNC_UNKNOWN = -1;
    /**
     * Event codes run from -1 through 11 with no gaps; listeners compare getEventID against them.
     */
    public static int SYNC_DESTROY = 0;
    public static int SYNC_STARTED = 1;
    public static int SYNC_REPORT = 2;
    public static int SYNC_MIRROR_STARTED = 3;
    public static int SYNC_MIRROR_COMPLETED = 4;
    public static int SYNC_UPLOAD_STARTED = 5;
    public static int SYNC_UPLOAD_COMPLETED = 6;
    public static int SYNC_DOWNLOAD_STARTED = 7;
    public static int SYNC_DOWNLOAD_COMPLETED = 8;
    public static int SYNC_SINGLE_COMPLETED = 9;
    public static int SYNC_ALL_COMPLETED = 10;
    public static int SYNC_TOAST = 11;
    /***************************************************************************
     * ATTRIBUTES
     **************************************************************************/
    private int eventID = SYNC_UNKNOWN;
    private String msg = null;
    private int flag = 0;
    /**
     * synchronizer, report, transferController and options are filled only through the chained
     * constructors, and reports only by the list constructor.
     */
    private Sync synchronizer = null;
    private DiffReport report = null;
    private List<DiffReport> reports = null;
    private HashMap<Object, Object> options = null;
    /**
     * The status object is set by both the list constructor and the chained constructors, so it
     * can be present with either reports or report.
     */
    private ActionStatus syncServiceController = null;
    private TransferController transferController = null;


    /***************************************************************************
     * CONSTRUCTOR
     **************************************************************************/

    public SyncEvent(int id, String message, int flag) {
        this.eventID = id;
        this.msg = message;
        this.flag = flag;
    }

    /**
     * Used when an event covers several diff reports at once; synchronizer, report,
     * transferController and msg stay null and flag stays 0.
     */
    public SyncEvent(int id, List<DiffReport> reports, ActionStatus syncServiceController, HashMap<Object, Object> options) {
        this.eventID = id;
        this.reports = reports;
        this.syncServiceController = syncServiceController;
        this.options = options;
    }

    /**
     * Every shorter Sync-based constructor ends here; flag is never set on this path and stays 0.
     */
    public SyncEvent(int id, Sync synchronizer, DiffReport report, ActionStatus syncServiceController, TransferController transferController, HashMap<Object, Object> options) {
        this.eventID = id;
        this.synchronizer = synchronizer;
        this.report = report;
        this.syncServiceController = syncServiceController;
        this.transferController = transferController;
        this.options = options;
        this.msg = null;
    }


    public SyncEvent(int id, Sync synchronizer, DiffReport report, ActionStatus syncServiceController, TransferController transferController) {
        // Each shorter constructor drops its last argument to null and calls the next longer one.
        // For example, SyncEvent(SYNC_STARTED, s) passes through three calls and arrives with
        // report, status object, controller and options all null.
        this(id, synchronizer, report, syncServiceController, transferController, null);
    }

    public SyncEvent(int id, Sync synchronizer, DiffReport report, ActionStatus syncServiceController) {
        this(id, synchronizer, report, syncServiceController, null);
    }

    public SyncEvent(int id, Sync synchronizer, DiffReport report) {
        this(id, synchronizer, report, null);
    }

    public SyncEvent(int id, Sync synchronizer) {
        this(id, synchronizer, null);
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

    /**
     * Returns the stored map itself, possibly null, so callers share the same instance as the
     * event.
     */
    public HashMap<Object, Object> getOptions() {
        return options;
    }

    public Sync getSynchronizer() {
        return synchronizer;
    }

    public DiffReport getReport() {
        return report;
    }

    public List<DiffReport> getReports() {
        return reports;
    }

    public ActionStatus getSyncServiceController() {
        return syncServiceController;
    }

    public TransferController getTransferController() {
        return transferController;
    }
}
