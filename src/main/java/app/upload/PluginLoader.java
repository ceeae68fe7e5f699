package app.upload;

import app.crypto.Logger;

/**
 * Creates transfer controllers by class name through reflection and is shared as a single
 * instance.
 */
public class PluginLoader {

    /**
     * The log tag.
     */
    private static final String TAG = PluginLoader.class.getName();

    private static PluginLoader instance = null;

    /**
     * Gets the existing or creates and stores the singleton instance.
     * 
     * @return the singleton instance.
     */
    public static synchronized PluginLoader getInstance() {
        // The method lock stops concurrent first calls from creating two instances.
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Create and returns a new instance.
     * 
     */
    private PluginLoader() {
        super();
    }

    /**
     * Loads a transfer controller implementation.
     * 
     * @param protocol The class name of the implementation.
     * @return the transfer implementation, or null if it cannot be loaded.
     */
    public TransferController loadImplementation(final String protocol) {
        TransferController impl = null;

            // A null name returns null without logging anything.
            if (protocol != null) {
                try {
                    // The class must implement TransferController and have a public no-argument
                    // constructor. Any failure, including a failed cast, is logged and yields
                    // null.
                    impl = (TransferController) Class.forName(protocol).getConstructor().newInstance(null);
                } catch (Exception t) {
                    Logger.error(TAG, t.getMessage());
                }
            }

        return impl;
    }

}
