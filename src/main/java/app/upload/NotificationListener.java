/*
 * Receives a message when something becomes ready or when it has failed.
 */
package app.upload;

public interface NotificationListener {

    void notifyReady(String message);
    void notifyFailed(String message);

}
