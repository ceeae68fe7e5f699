package app.upload;

/**
 * Receives status events for a listing and a session. These are per-item records with counts,
 * status codes with optional data, and changes in the item count.
 */
public interface StatusListener {

    /**
     * Notifies about a status event on directory listing.
     * 
     * @param data The object for the item in the lisiting or null.
     * @param total The total number of items in the listing.
     * @param completed The number of completed values so far.
     * @param result The result value at this time.
     * @param message The status message at this time.
     */
    void onStatusRecord(Object data, long total, long completed, long result, String message);

    /**
     * Notifies about a status event for session.
     * 
     * @param status An integer for the status of the event.
     */
    void onStatusChanged(int status);

    /**
     * Notifies about a status event for session.
     * 
     * @param status An integer for the status of the event.
     * @param data An optional data item, such as a count.
     */
    void onStatusDetail(int status, long data);

    /**
     * Notifies about the number of items in the current listing.
     * 
     * @param length the number of items.
     */
    void onCountChanged(long length);

}
