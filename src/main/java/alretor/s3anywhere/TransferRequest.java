/*
 * Carries one transfer event as an int type code plus whichever payload its constructor fills. A
 * constructor takes either a file system and a single plan (optionally with status, controller and
 * extras), a name and a count, or a list of plans with status and extras. There are no setters, so
 * fields a constructor leaves out keep their defaults (null, or 0 for count) for the life of the
 * object.
 */
package alretor.s3anywhere;

import app.transfer.TransferPlan;
import app.transfer.TransferTask;
import app.upload.TransferController;

import java.util.HashMap;
import java.util.List;

public class TransferRequest {

    /**
     * Base numeric codes; the event names below alias these values, so handlers must compare by
     * number, not by name.
     */
    public static int TYPE_NONE = -1;
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;
    public static int TYPE_THREE = 3;
    public static int TYPE_FOUR = 4;
    public static int TYPE_FIVE = 5;
    public static int TYPE_SIX = 6;
    public static int TYPE_SEVEN = 7;
    public static int TYPE_EIGHT = 8;
    public static int TYPE_NINE = 9;
    public static int TYPE_TEN = 10;
    public static int TYPE_ELEVEN = 11;

    // Events as SyncWakefulService sends them and SyncDialogPresenter handles them
    public static int TYPE_COMPLETED = TYPE_DEFAULT;
    public static int TYPE_DIFF_STARTED = TYPE_ONE;
    public static int TYPE_DOWNLOAD_PROGRESS = TYPE_TWO;
    public static int TYPE_SYNC_PROGRESS = TYPE_THREE;
    public static int TYPE_SYNC_REVIEW = TYPE_FOUR;
    public static int TYPE_DISMISS = TYPE_FIVE;
    public static int TYPE_UPLOAD_PROGRESS = TYPE_SIX;
    public static int TYPE_UPLOAD_ENDED = TYPE_SEVEN;
    public static int TYPE_DOWNLOAD_ENDED = TYPE_EIGHT;
    public static int TYPE_SYNC_REPORT = TYPE_NINE;
    /**
     * Shares value 9 with TYPE_SYNC_REPORT, so getType() alone cannot tell an upload report from a
     * sync report.
     */
    public static int TYPE_UPLOAD_REPORT = TYPE_NINE;
    public static int TYPE_DOWNLOAD_REPORT = TYPE_TEN;
    public static int TYPE_TOAST = TYPE_ELEVEN;

    /**
     * Every constructor assigns type, so TYPE_NONE is only the field initializer and never
     * survives construction.
     */
    private int type = TYPE_NONE;
    private String name = null;
    private int count = 0;
    private TransferTask fileSystem = null;
    private TransferPlan entry = null;
    private List<TransferPlan> entries = null;
    private HashMap<Object, Object> extras = null;
    private ActionStatus status = null;
    private TransferController session = null;

    /**
     * The shorter constructors chain down to the six-argument one, passing null for each trailing
     * argument they omit.
     */
    public TransferRequest(int type, TransferTask fileSystem, TransferPlan entry) {
        this(type, fileSystem, entry, null);
    }

    public TransferRequest(int type, TransferTask fileSystem, TransferPlan entry, ActionStatus status) {
        this(type, fileSystem, entry, status, null);
    }

    public TransferRequest(int type, TransferTask fileSystem, TransferPlan entry, ActionStatus status, TransferController session) {
        this(type, fileSystem, entry, status, session, null);
    }

    /**
     * Leaves entries null and count 0; a handler receiving this form should read getEntry(), not
     * getEntries().
     */
    public TransferRequest(int type, TransferTask fileSystem, TransferPlan entry, ActionStatus status, TransferController session, HashMap<Object, Object> extras) {
        this.type = type;
        this.fileSystem = fileSystem;
        this.entry = entry;
        this.status = status;
        this.session = session;
        this.extras = extras;
        this.name = null;
    }

    /**
     * Name-and-count form: file system, entry, entries, status, session and extras all stay null.
     */
    public TransferRequest(int type, String name, int count) {
        this.type = type;
        this.name = name;
        this.count = count;
    }

    /**
     * List form: entry, file system and session stay null, name is null and count is 0.
     */
    public TransferRequest(int type, List<TransferPlan> entries, ActionStatus status, HashMap<Object, Object> extras) {
        this.type = type;
        this.entries = entries;
        this.status = status;
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public HashMap<Object, Object> getExtras() {
        return extras;
    }

    public TransferPlan getEntry() {
        return entry;
    }

    public List<TransferPlan> getEntries() {
        return entries;
    }

    public ActionStatus getStatus() {
        return status;
    }

    public TransferTask getFileSystem() {
        return fileSystem;
    }

    public TransferController getSession() {
        return session;
    }

}
