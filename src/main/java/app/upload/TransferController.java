package app.upload;

import app.crypto.AppUtils;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Common contract for transfer implementations. PluginLoader creates them by class name, so each
 * implementation needs a public no-argument constructor. The setters configure the connection,
 * credentials, file selection, size limits, pacing and request headers. Observers added here
 * receive start, error, data, list and byte events. Buffer, chunk, minimum and maximum sizes are
 * in bytes, and the timeout is in milliseconds. getState returns an integer state. RestartMonitor
 * treats 2 as the state in which a failed transfer may be restarted, and it calls restart only
 * then.
 */
public interface TransferController {

    /**
     * Sets the logger for info and error events during the transfer.
     * 
     * @param logger the new logger object.
     */
    void setLogger(AppUtils logger);


    /**
     * Sets the maximum number of retries for each file transfer.
     * @param maxRetriesSpec the maximum number of retries.
     */
    void setMaxRetries(int maxRetriesSpec);

    /**
     * Sets the logging level, verbose if true.
     * 
     * @param verbose enables logger debugging messages if true.
     */
    void setVerbose(boolean verbose);

    /**
     * Sets the target of the transfer.
     * 
     * @param target the transfer target.
     */
    void setTarget(Object target);

    /**
     * If true, the target connection is ready for data transfer.
     * @return is ready true of false
     */
    boolean isReady();

    /**
     * Sets the list of files to transfer.
     * 
     * @param files the files to transfer.
     */
    void setFileList(List files);
    
    /**
     * Sets the list of files to ignore.
     * @param val the files to ignore.
     */
    void setIgnoreList(List val);

    /**
     * Adds an observer.
     * 
     * @param observer is added as observer for events.
     */
    void addObserver(TransferObserver observer);

    /**
     * Removes an observer.
     * 
     * @param observer is removed as observer for events.
     */
    void removeObserver(TransferObserver observer);

    /**
     * Sets the buffer size to be read from the connection.
     * 
     * @param size the size of the transfer buffer in number of bytes.
     */
    void setBufferSize(long size);

    /**
     * Sets the chunk size, in number of bytes.
     * 
     * @param chunkSize the chunk size in number of bytes.
     */
    void setChunkSize(long chunkSize);

    /**
     * Gets the attributes for the given name as a map.
     * 
     * @param response The name of the attributes to return.
     * @return A map with the attributes.
     */
    HashMap getAttributes(String response);

    /**
     * Sets the transfer timeout.
     *
     * @param milliseconds the time out in number of milli seconds.
     */
    void setTimeout(long milliseconds);

    /**
     * Sets an explicit URL for this transfer.
     * 
     * @param spec an URL specifying the target directory
     */
    void setUrl(URL spec);

    /**
     * Sets the options for this transfer.
     * 
     * @param options an option list as a name-value mapping.
     */
    void setOptions(HashMap options);

    /**
     * Sets the host for this transfer.
     * 
     * @param val the host name.
     */
    void setHost(String val);

    /**
     * Sets the port for this transfer.
     * 
     * @param val the port number.
     */
    void setPort(int val);

    /**
     * Sets the directory for this transfer.
     * 
     * @param val the directory.
     */
    void setDirectory(String val);

    /**
     * Sets the local directory for this transfer.
     * 
     * @param val the local directory.
     */
    void setLocalDirectory(String val);

    /**
     * Sets the charset.
     * @param val the charset name.
     */
    void setCharset(String val);
    
    /**
     * The username for authentication.
     * @param val the user name for the transfer protocol connection.
     */
    void setUsername(String val);

    /**
     * The password for authentication.
     * @param val the password for the transfer protocol connection.
     */
    void setPassword(String val);

    /**
     * The SSL key file.
     * @param val the file path for the SSL key file.
     */
    void setKeyFile(String val);

    /**
     * The proxy for the transfer.
     *
     * @param val the proxy.
     */
    void setProxy(String val);

    /**
     * Sets the file filter for this transfer. 
     * 
     * @param filter a string for selecting files to transfer.
     */
    void setFilter(String filter);

    /**
     * Sets the minimum file size.
     * 
     * @param date the minimum size. 
     */
    void setMinSize(long date);

    /**
     * Sets the maximum file size.
     * 
     * @param date the maximum size. 
     */
    void setMaxSize(long date);

    /**
     * Gets the elapsed time in milli-seconds.
     * 
     * @return  the elapsed time in milli seconds.
     */
    long getElapsedTime();

    /**
     * Restarts this transfer.
     */
    void restart();

    /**
     * Initializes this transfer from its settings.
     */
    void initialize() throws TransferException;

    /**
     * Starts this transfer.
     */
    void startTransfer();

    /**
     * Cancels this transfer.
     */
    void reset();

    /**
     * Sets the authentication mode.
     * @param newVal the mode.
     */
    void setMode(String newVal);

    /**
     * Sets the delay between each file transfer.
     *
     * @param newDelay the time between file transfers.
     */
    void setDelay(long newDelay);

    /**
     * Sets the speed limit.
     *
     * @param newLimit the speed limit for the data connection.
     */
    void setSpeedLimit(long newLimit);

    /**
     * Sets the prefix.
     * @param newPrefix the prefix
     */
    void setPrefix(String newPrefix);

    /**
     * Sets the suffix.
     * @param newSuffix the suffix.
     */
    void setSuffix(String newSuffix);

    /**
     * Sets the encoding.
     * @param newVal the file encoding to use.
     */
    void setEncoding(String newVal);

    /**
     * Sets the header.
     * @param newVal the header value.
     */
    void setHeader2(String newVal);

    /**
     * Sets the cookie.
     * @param newVal the cookie value.
     */
    void setCookie(String newVal);

    /**
     * Sets the certificate.
     * @param newVal the certificate value.
     */
    void setCertificate(String newVal);

    /**
     * Sets the comment.
     * @param newVal the comment.
     */
    void setComment(String newVal);

    /**
     * Sets the agent.
     * @param newVal the agent value.
     */
    void setAgent(String newVal);

    /**
     * Gets the state of this controller.
     * @return an integer representing the state of this controller.
     */
    int getState();

}
