package alretor.s3anywhere;

/**
 * Synchronizer Event listener interface.
 */
public interface SyncListener {
    /**
     * Implement this method to process synchronization events.
     *
     * @param event Sync Event object.
     */
    public void syncOperation(SyncEvent event);

}
