package alretor.transfer.client.core;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import alretor.transfer.client.util.Conf;

/** 
 * Interface to be implemented to initialize each transport implementation 
 */
public interface TransferController {

	/**
	 * Monitor compares getStatus() with COMPLETED_STATUS to decide on a restart, so an
	 * implementation must set that status once a run ends for restarts to happen.
	 */
	public static final int WAITING_STATUS = 0;
	public static final int RUNNING_STATUS = 1;
	public static final int COMPLETED_STATUS = 2;
	/**
	 * This is a count, not a status value, though it sits among the status constants.
	 */
	public static final int MAX_AUTH_ATTEMPTS = 3;

	/** Returns the file/folder used for zip on fly */
	public String getZipOnFly();
	public void setZipOnFly(String zipOnFly);

	/** Returns the compressed file/folder target */
	public String getZipFolder();
	public void setZipFolder(String zipFolder);

	public String getTemplate() ;
	public void setTemplate(String template);

	/** Returns the user's authentication */
	public String getAuthentication();
	public void setAuthentication(String authentication);

	/** Returns the user's password */
	public String getPassword();
	public void setPassword(String password);
	
	/** Returns the user's username */
	public String getUsername();
	public void setUsername(String username);

	/** Returns the allowed file extensions or the compress extension */
	public Object getExt();
	public void setExt(Object ext);

	/** Return the file filter */
	public TransferFilter getFilter();
	public void setFilter(TransferFilter filter);

	/** Return the parameters used by the file filter */
	public HashMap getParameters(String filterName);
	/**
	 * Stores one map, while getParameters selects by filter name.
	 */
	public void setParameters(HashMap parameters);

	/** Returns the local file list or folder */
	public List getSource();
	public void setSource(List source);

	/** Returns the remote file list or folder */
	public List getTarget();
	public void setTarget(List target);

	/** Returns the authorized file extension for transfer */
	public String getWhiteList();
	public void setWhiteList(String whiteList);

	/** Returns the excluded file extension for transfer */
	public String getBlackList();
	public void setBlackList(String blackList);

	/** Returns the authorized file extension for ZIP */
	public String getZipIgnoreList();
	public void setZipIgnoreList(String zipIgnoreList);

	/** Returns the max files allowed for the transfer */
	public long getMaxFiles();
	public void setMaxFiles(long maxFiles);

	/** Returns the max size allowed for the transfer */
	public long getMaxSize();
	public void setMaxSize(long maxSize);

	/** Returns the min size allowed for the transfer */
	public long getMinSize();
	public void setMinSize(long minSize);

	/** Returns the max size allowed for the transfer of zip files */
	public long getZipMaxSize();
	public void setZipMaxSize(long zipMaxSize);

	/** Returns the chunk size allowed for the transfer */
	public long getChunkSize();
	public void setChunkSize(long chunkSize);

	/** Return the max recursive depth during processing */
	public long getMaxDepth();
	public void setMaxDepth(long maxDepth);

	/** Returns the hidden file flag */
	public String getHidden();
	public void setHidden(String hidden);

	/** Returns the overwrite file flag */
	public String getOverwrite();
	public void setOverwrite(String overwrite);

	/** Returns if the transfer may run in a dedicated thread */
	public boolean isThreaded();
	public void setThreaded(boolean threaded);

	/** Returns the Timeout */
	public long getTimeOut();
	public void setTimeOut(long timeOut);
	
	/** Returns the the encoding */
	public String getEncoding();
	public void setEncoding(String encoding);

	/** Returns the resume flag */
	public String getResume();
	public void setResume(String resume);

	/** Returns the resume offset */
	public long getResumeOffset();
	
	/** Returns the directory containing temporary files */
	public String getTmpDir();
	public void setTmpDir(String tmpDir);

	/** Returns the policy */
	public String getPolicy();
	public void setPolicy(String policy);

	/** Returns the transfer protocol status */
	public int getStatus();
	/**
	 * Setting COMPLETED_STATUS while a Monitor has recorded a failure and no cancel makes it call
	 * begin() on its next check.
	 */
	public void setStatus(int status) ;

	/** Returns the number of retry in case of connection failure */
	public int getRetry();
	public void setRetry(int retry);

	/** Returns the delay in seconds between each retry */
	public int getRetryDelay();
	public void setRetryDelay(int retryDelay);
	
	/** Sets the transfer listeners */
	public void addTransferListener(TransferListener transferListener);
	/** Returns the transfer listeners */
	public List getTransferListeners();
	/** Removes the transfer listener */
	public void removeTransferListener(TransferListener transferListener);

	/** Sets the protocol listeners */
	public void addProtocolListener(ProtocolListener protocolListener);
	/** Returns the protocol listeners */
	public List getProtocolListeners();
	/** Removes the protocol listener */
	public void removeProtocolListener(ProtocolListener protocolListener);

	/** Sets the compress listeners */
	public void addCompressListener(CompressListener compressListener);
	/** Returns the compress listeners */
	public List getCompressListeners();
	/** Removes the compress listener */
	public void removeCompressListener(CompressListener compressListener);

	/** Sets the checksum listeners */
	public void addChecksumListener(ChecksumListener checksumListener);
	/** Returns the checksum listeners */
	public List getChecksumListeners();
	/** Removes the checksum listener */
	public void removeChecksumListener(ChecksumListener checksumListener);

	/** Sets the filter listeners */
	public void addFilterListener(FilterListener filterListener);
	/** Returns the filter listeners */
	public List getFilterListeners();
	/** Removes the filter listener */
	public void removeFilterListener(FilterListener filterListener);

	/** Sets the split listeners */
	public void addSplitListener(SplitListener splitListener);
	/** Returns the split listeners */
	public List getSplitListeners();
	/** Removes the split listener */
	public void removeSplitListener(SplitListener splitListener);

	public void setParamFile(String paramFile);
	public String getParamFile();

	public String getFilterImpl();
	public void setFilterImpl(String filterImpl);

	/** Returns the URL of the server */
	public URL getServerUrl();
	public void setServerUrl(URL url);
	
	/** Returns the raw parameters */
	public Conf getRawConf();
	public void setRawConf(Conf parameters);

	/** Initializes the transfer task */
	public void init() throws ClientException ;

	/** Returns true if the transfer is cancelled */
	public boolean isTransferCancelled();

	/** Cancels the transfer */
	public void cancel();

	/**
	 * Monitor calls this from its own thread to restart after a failure, so it may run on a thread
	 * other than the one that started the first run.
	 */
	public void begin();

	/**
	 * Unlike begin, this returns a result and reports failure through ClientException.
	 */
	public Object execute() throws ClientException;

}
