/*
 * Uploads local files and directories to an HTTP endpoint, either inline or on a worker thread
 * started by begin. init is expected to run first so that uploadurl holds the first target. run
 * converts the source list to TFile and notifies listeners of the allowed files. It then walks
 * each source, recursing into directories or zipping them, and hands every file to process.
 * process applies the filter, optional zip and optional splitting, and funnels each piece through
 * transferAndRetry into transfer, which probes for resume or overwrite, builds a POST multipart or
 * PUT request, sends it and notifies listeners. The fields httpmethod, pfin, fout, zip and
 * processed are shared with cancel, which aborts the request and closes the streams from another
 * thread.
 */
package alretor.transfer.client.http;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.SplitListener;
import alretor.transfer.client.core.TransferListener;
import alretor.transfer.client.core.TriggeredInputStream;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.LogHelper;
import app.http.InputStreamEntity2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Upload transfer
 *
 */
public class HTTPUploadTransfer extends HTTPTransfer implements Runnable
{	
	/**
	 * Debug tag
	 */
	private static final String TAG = HTTPUploadTransfer.class.getName();
	
	/**
	 * Parameter names
	 */
	public static String RELATIVEFILENAME = "relativefilename";
	/**
	 * When this custom parameter is true, transfer only logs rfilename and does not add the file
	 * to uploadedfiles.
	 */
	public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";
	/**
	 * With the value true, transfer sends the file's directory path joined with the final upload
	 * name instead of the literal value.
	 */
	public static String FULLFILENAME = "fullfilename";
	/**
	 * The values true and initial are never sent to the server; initial makes the completion
	 * notice report the file as selected, before any filtering or zipping.
	 */
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";
	/**
	 * When true, the file's last-modified time is sent both in the resume or overwrite probes and
	 * in the request itself.
	 */
	public static String FILETIMESTAMP = "filetimestamp";	
	/**
	 * When true, recurseProcess uploads an empty directory as an entry of its own, and its
	 * relative path is sent as this parameter's value.
	 */
	public static String EMPTYDIRECTORY = "emptydirectory";
	/**
	 * CHUNKID, CHUNKAMOUNT and CHUNKBASE are chunk metadata keys that splitAndTransfer puts in the
	 * meta map.
	 */
	public static String CHUNKID = "chunkid";	
	public static String CHUNKAMOUNT = "chunkamount";
	public static String CHUNKBASE = "chunkbase";
	/**
	 * Holds the configured chunkmode; its presence in meta tells transfer to send only a byte
	 * range of the original file.
	 */
	public static String CHUNKONFLY = "chunkonfly";
	public static String CHUNKONFLYOFFSET = "chunkonflyoffset";
	public static String CHUNKONFLYSIZE = "chunkonflysize";	
	/**
	 * A MessageFormat pattern whose {0} receives the chunk id; for example, "part{0}" turns chunk
	 * 3 of a.bin into a.bin.part3.
	 */
	public static String CHUNKEXTENSION = "chunkextension";	
	/**
	 * put selects HttpPut, none sends no request, and any other value or no value selects
	 * HttpPost.
	 */
	public static String HTTPMETHOD = "httpmethod";	
	public static String ACCOUNT = "account";	
	/**
	 * Read from the "dynamic" parameters; a path string or a TFile here overrides the root folder
	 * computed for each source.
	 */
	public static String ROOTDIR = "rootdir";
	public String CPEXTENSION = "cpextension";	
	
	/**
	 * Cancelled flag 
	 */
	protected boolean cancelled = false;
	/**
	 * Completed flag 
	 */
	protected boolean completed = false;
	
	/**
	 * Failed flag 
	 */
	protected boolean failed = false;	
	
	/**
	 * Output stream
	 */
	protected OutputStream fout = null;
	
	/**
	 * Input stream
	 */
	protected InputStream pfin = null;
	
	/**
	 * Transfer URL 
	 */
	protected String uploadurl = null;
	
	/**
	 * Transfer File name
	 */
	protected TFile sfullfilename = null;
	
	/**
	 * Transfer File name
	 */
	protected String rfilename = null;	
	
	/**
	 * List of uploaded file
	 */
	protected ArrayList uploadedfiles = null;	
	
	/**
	 * zip for upload
	 */
	protected TFile zip = null;
	
	/**
	 * filter for upload
	 */
	protected TFile processed = null;	
	
	/**
	 * Global method 
	 */
	protected HttpRequestBase httpmethod = null;
	
	/**
	 * Constructor
	 */
	public HTTPUploadTransfer()
	{
		super();
		// Clears the cancel flag and the URL so that nothing from an earlier use carries over
		// before init runs.
		cancelled = false;
		uploadurl = null;
	}
	
	/**
	 * Initialization
	 * @throws ClientException Client exception
	 */
	public void init() throws ClientException
	{
		// The superclass is initialised first, because getTarget depends on its setup.
		super.init();
		
		setStatus(0);
		
		// Only the first target entry is used as the upload URL; a null or empty target list
		// aborts initialisation with a ClientException.
		List target = getTarget();
		if (target!=null && target.size()>0)
		{			
			uploadurl = (String) target.get(0);		
		}		
		else
		{
			throw new ClientException("HTTP upload url is missing");
		}
		
	}
	
	/**
	 * Begin 
	 */
	public void begin()
	{
		// Status 0 means not started; run moves it to 1 while working and to 2 when finished.
		setStatus(0);
		
		// Set proxy authenticator  
		setProxyAuthentication();
		
		// Set WWW authenticator  
		setWWWAuthentication();
		
		// When threaded, begin returns at once and the outcome reaches callers only through
		// listeners; otherwise run blocks the caller until every upload ends.
		if (isThreaded())
		{
			Thread t = new Thread(this);
			t.start();
		}
		else
		{	
			LogHelper.i(TAG, "Not threaded");
			run();
		}
				
	}

	/**
	 * Check source 
	 */	
	protected void checkSource()
	{
          // Path strings at the head of the source list are converted to TFile, and the loop stops
          // at the first TFile it meets. When any strings were converted, the source becomes just
          // those converted entries.
          List convertedSource = null;
		Iterator it =  getSource().iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if(!(obj instanceof TFile)){
				if (convertedSource == null)
					convertedSource = new ArrayList();
				convertedSource.add(sourceFS.convertAbsolutePathToTFile((String)obj));
			}
			else break;	
		}	
		if (convertedSource != null)
			setSource(convertedSource);		
	}	
	
	/**
	 * Run
	 */
	public void run()
	{
		// The flags and the uploaded list are reset on every run, so one instance can be started
		// again after it finishes.
		setStatus(1);
		cancelled = false;
		completed = false;
		failed = false;
		uploadedfiles = new ArrayList();
		
		ArrayList allowedfiles = null;
		Iterator it = null;
		
		// Check source 
		checkSource();
		
		try
		{
			// Get compressed files filtered
			allowedfiles = getAllowedSourceFiles();
			
			it = getTransferListeners().iterator();
			
			while (it.hasNext())
			{
				TransferListener lst = (TransferListener) it.next();
				lst.transferTriggered(allowedfiles, 1, -1);
			}				
		}
		catch (ClientException ce)
		{
			LogHelper.d(TAG, ce.getMessage(), ce);
			
			it = getTransferListeners().iterator();
			
			while (it.hasNext())
			{
				TransferListener lst = (TransferListener) it.next();
				lst.transferFailed(ce);
			}	
			
			String msg = "Upload failed - Files requirements";
			LogHelper.i(TAG, msg);
		}
		
		
		// cancelled may already be true if a listener called cancel during transferTriggered.
		if (!cancelled)
		{
		
		// An empty allowed list uploads nothing and sends no transferDone, but the status still
		// ends at 2.
		if (allowedfiles!=null && allowedfiles.size()>0)
		{
			zip = null;
			processed = null;
			pfin = null;
			
			try
			{
				TFile forcerootdir = null;				
			
				it = getSource().iterator();
				// Iterate on file
				
				Object rootparam = getParameters("dynamic").get(ROOTDIR);
				// A null ROOTDIR passes through the cast as null, so no override applies.
				if (rootparam instanceof String)
				{
					forcerootdir = sourceFS.convertAbsolutePathToTFile((String) rootparam);
				}
				else
				{
					forcerootdir = (TFile) rootparam;
				}
				
				while(it.hasNext() && !cancelled)
				{
					TFile current = (TFile) it.next();
					
					// inda and indb are equal unless the file is in external form, in which case
					// indb becomes the position of the last "/". Either way indb never exceeds
					// inda, so the parent becomes rootdir unless ROOTDIR overrides it.
					int inda = current.toPATH().length();
					int indb = current.toPATH().length();
					if (current.isExternalForm()){
						indb = current.toPATH().lastIndexOf("/");
					}
					
					TFile rootdir = current;
					if (indb <= inda){
						rootdir = sourceFS.getParent(current);
					}
					if (forcerootdir!=null){
			                  rootdir = forcerootdir;
		                   }
					
					// The root folder set here is the prefix that getRelativeFilename strips when
					// it builds relative names.
					setRootFolder(rootdir);
					
					if (current.getType() == 1)
					{
						// IS_DIRECTORY
						if (getZipFolder()!=null && getZipFolder().equalsIgnoreCase("true"))
						{
							// Process as ZIP 
							process(current);
						}
						else
						{
							// Process as files
							long level = 0;
							// Walking starts at level 0; a negative maximum depth means no limit,
							// as recurseProcess applies it.
							recurseProcess(current, level, getMaxDepth());											
						}
					}
					else
					{					
						process(current);
					}
				}
				
				// This is also reached when the loop stopped because cancelled became true between
				// files, so transferDone can follow a cancellation.
				completed = true;
				
				it = getTransferListeners().iterator();
				
				while (it.hasNext())
				{
					TransferListener lst = (TransferListener) it.next();
					lst.transferDone(uploadedfiles);
				}
			}
			catch (ClientException ce)
			{
				// Failures after a cancellation are swallowed, since _cancel has already sent
				// transferCancelled.
				if (!cancelled)
				{
				failed = true;
				
				it = getTransferListeners().iterator();
				
				while (it.hasNext())
				{
					TransferListener lst = (TransferListener) it.next();
					
					if (ce instanceof ClientException)
					{
						lst.transferFailed((ClientException) ce);
					}
					else
					{
					lst.transferFailed(new ClientException(ce));
					}
				}
				
				String msg = "Upload failed";				
				LogHelper.i(TAG, msg);
				
				}
				
			}
			finally
			{
				// Removes a temporary zip or filtered copy left behind when an exception skipped
				// the cleanup in process.
				deleteTmpZip();
				if (processed != null){
				cleanFilter();
				}	
			}
		}
		
		}
		
		// Status 2 is set on success, failure and cancellation alike.
		setStatus(2);
	}	
	
	// Process 
	protected void process(TFile file) throws ClientException
	{
		// Files rejected by isAllowed are skipped without any notification.
		if (isAllowed(file))
		{
			// Remembers the selected file before it is filtered or zipped, so that
			// SELECTEDFULLFILENAME=initial can report it afterwards.
			sfullfilename = file;
			
			// Execute Filter file
			processed = (TFile)executeFilter(file);
			// executeFilter returns a replacement file or null; the replacement is kept in
			// processed so it can be cleaned up later.
			if (processed!=null)
			{
				file = processed;
			}
			
			// Zip on fly
			if (getZipOnFly()!=null && !getZipOnFly().equalsIgnoreCase("false"))
			{
				zip = compress(file, getZipOnFly());
				if (zip!=null)
				{		
					// An archive over the size limit is dropped without an error; its temporary
					// files are removed and nothing is uploaded.
					if (!checkZipMaxSize(zip))
					{
						deleteTmpZip();
						if (processed != null) {
							cleanFilter();
							processed = null;
						}
						return;
					}
					
					file = zip;
				}
			}
		
			// Files that need more than one chunk go through splitAndTransfer, which repeats the
			// size checks itself.
			if (getChunks(file)>1)
			{
				// Split and transfer
				splitAndTransfer(file);				
			}
			else
			{
				// Direct transfer
				transferAndRetry(file, null);				
			}
			
			// Per-file cleanup on success, so the finally in run only has leftovers from failures
			// to handle.
			deleteTmpZip();			
						
			if (processed != null) {
				cleanFilter();
				processed = null;
			}
			// Cleared so that no later file inherits this file's selected or relative name.
			sfullfilename = null;
			rfilename = null;
		}		
	}
	
	// Delete Tmp Zip 
	private void deleteTmpZip()
	{	
		// zip is nulled after deletion, so a second call does nothing.
		if (zip!=null)
		{
			LogHelper.d(TAG, "Deleting : " + zip.getAbsolutePath());
			sourceFS.delete(zip,false,0);
			zip = null;
		}
	}
	
	/**
	 * Recurse process directory
	 * @param dir Directory to recurse
	 * @param level Current level
	 * @param max Maximum depth
	 * @throws ClientException Client exception
	 */
	protected void recurseProcess(TFile dir, final long level, final long max) throws ClientException
	{
		// Worked example: with max 1 the walk starts at level 0 and enters a subdirectory at level
		// 1, since 1 <= 1, but skips a directory at level 2. Files are processed at every level it
		// reaches. Any negative max removes the limit.
		TFile cfile = null;		
		
		List<TFile> flist = sourceFS.listFiles(dir);		
		
		// A null listing is treated the same as an empty directory.
		if (flist!=null && flist.size()>0)
		{
		for (int l=0; l<flist.size();l++)
		{
			cfile = flist.get(l);	
			
			if (cfile.getType() == 1)
			// ITERATE_DIRECTORY
			{
				if (max>-1)
				{
					if ((level+1) <= max)
					{
						recurseProcess(cfile, (level+1), max);
					}
				}
				else
				{
					recurseProcess(cfile, (level+1), max);
				}
			}
			else
			{
				process(cfile);
			}
		}
		}
		else
		{
			// Empty directory
			String emptydir = (String)getCustomParameters().get(EMPTYDIRECTORY);
			// Only when EMPTYDIRECTORY is true does the empty directory itself go through process;
			// transfer then marks it with the "directory" probe header.
			if (emptydir!=null && emptydir.equalsIgnoreCase("true"))
			{
				process(dir);
			}
		}
	}
	
	/**
	 * Split and transfer
	 * @param currentfile Current file
	 * @throws ClientException Client exception
	 */
	protected void splitAndTransfer(TFile currentfile) throws ClientException
	{
		long chunks = 0;
		long lastchunksize = 0;
		long length = currentfile.getSize();
		String filename = null;
		
		// Open the input stream
		InputStream fin = null;		
		TFile tmpFile = null;
		
		long chunksize = getChunkSize();
		boolean chunkonfly = false;
		long onflyoffset = 0;
		// Any non-null chunkmode enables on-fly splitting: no chunk files are written, and each
		// chunk is sent as a range of the original file.
		String chunkmode = getRawConf().getProperty("chunkmode");

		try
		{				
			if (chunkmode!=null)
			{				
				chunkonfly = true;
			}			
			
			// Check maximum size
			if (getMaxSize()>0)
			{
				// A maximum size of zero or less disables the size check.
				if (length > getMaxSize())
				{					
					throw new ClientException("max size exceeded", currentfile.getAbsolutePath());
				}
			}				

			// Apply splitting only if required			
			if (chunksize>0 && length>chunksize)
			{
				// The chunk count and the size of the final chunk are computed by the superclass
				// from the file size.
				chunks = getChunks(currentfile);	
				lastchunksize = this.getLastChunkSize(currentfile);				
				int chunkid = 0;		
				filename = currentfile.getName();		
		
				Iterator it = getSplitListeners().iterator();
				
				while (it.hasNext())
				{
					SplitListener lst = (SplitListener) it.next();
					lst.splitTriggered(currentfile, length, chunksize, chunks, filename);
				}		
				
				LogHelper.i(TAG, "Split triggered");
				
				byte[] buffer = new byte[BUFFERSIZE];
				
				// Skip split if on-fly split
				if (!chunkonfly)
				{					

					// Open the input stream
					fin = sourceFS.getInputStream(currentfile);
				}
		
				while (chunkid<chunks)
				{		
					++chunkid;	
					
					it = getSplitListeners().iterator();
					
					while (it.hasNext())
					{
						SplitListener lst = (SplitListener) it.next();
						// Every chunk announces chunksize except the last, which announces
						// lastchunksize.
						if (chunkid<chunks)
						{
							lst.splitStarted(chunkid,chunksize);
						}
						else
						{
							lst.splitStarted(chunkid,lastchunksize);
						}
					}
					
					LogHelper.i(TAG,"Split started "+chunkid+"/"+chunks);					
									
					// Skip split if on-fly split
					if (!chunkonfly)
					{
						// Create chunk file
						String fchunkid = (String)getCustomParameters().get(CHUNKEXTENSION);
						if(fchunkid!=null)
						{
							// For example, the pattern "c{0}" with chunk id 2 yields "c2", so the
							// chunk file becomes name.c2.
							fchunkid = MessageFormat.format(fchunkid, String.valueOf(chunkid));
						}
						else
						{
							fchunkid = String.valueOf(chunkid);
						}						
						
						// Chunk files go to the temporary folder when one is set; otherwise they
						// are written next to the source with the chunk suffix, as in a.bin.3.
						String tmpfolder = getTmpFolder();
	
						// Temporary folder
	            		if (tmpfolder!=null)
	                	{
	            			tmpFile = new LocalTFile(new java.io.File(tmpfolder+"/"+ currentfile.getName() + "." + fchunkid));
						}
						// Default temporary folder
						else
						{
							tmpFile = new LocalTFile(new java.io.File(currentfile.getAbsolutePath() + "." + fchunkid));
						}
	
						// Open the output stream
	                	fout = sourceFS.getOutputStream(tmpFile, "w");
	    						
						// Transfer chunksize (offset is updated with the previous read before the next one)
						int count = 0;
						// Worked example with chunksize 10 and an 8-byte buffer: the first pass
						// reads 8 bytes. The second pass adds 8 to offset, and since 8+8 > 10 it
						// reads 2. The third pass adds 2, making offset 10, and a zero-length read
						// breaks the loop. A short read at end of file also breaks it.
						long offset = 0;
						while (offset<chunksize)
						{		
							offset += count;	
		
							if (offset+buffer.length > chunksize)
							{
								count = fin.read(buffer, 0, (int)(chunksize - offset));
							}
							else
							{
								count = fin.read(buffer);
							}
							
							if (count<=0)
							{
								break;
							}
		
							fout.write(buffer,0,count);
		
							it = getSplitListeners().iterator();
							
							while (it.hasNext())
							{
								SplitListener lst = (SplitListener) it.next();
								lst.dataSplit(count);
							}				
						}	
		   				
						// Close the output stream
		   				fout.close();	
		   				// Nulled so that neither the finally block nor _cancel closes this stream
		   				// a second time.
		   				fout = null;
					}
					else
					{
						// Check last chunk size
   						if ((onflyoffset+chunksize)>length)
   						{
   							// Only the last on-fly chunk shrinks. With length 25 and chunksize 10
   							// the offsets are 0, 10 and 20, and the third chunk becomes 25-20=5
   							// bytes.
   							chunksize = length - onflyoffset;	   							
   						}	   					
			
						it = getSplitListeners().iterator();
						
						while (it.hasNext())
						{
							SplitListener lst = (SplitListener) it.next();
							lst.dataSplit(chunksize);
						
						}
					}
					
					it = getSplitListeners().iterator();
					
					while (it.hasNext())
					{
						SplitListener lst = (SplitListener) it.next();
						lst.splitCompleted(chunkid);
					}

					LogHelper.i(TAG,"Split completed "+chunkid+"/"+chunks);						
					
					// These values travel as POST parts or PUT headers, and the server uses them
					// to reassemble the chunks.
					HashMap meta = new HashMap();
					meta.put(CHUNKID, String.valueOf(chunkid));
					meta.put(CHUNKAMOUNT, String.valueOf(chunks));
					meta.put(CHUNKBASE, filename);
					
					// Transfer and retry if required	
					if (chunkonfly)
					{
						// In onflyrange mode the id, count and base name are removed, leaving only
						// the mode, offset and size, which transfer turns into a Content-Range
						// header.
						if (chunkmode.equalsIgnoreCase("onflyrange"))
						{
							meta.remove(CHUNKID);
							meta.remove(CHUNKAMOUNT);
							meta.remove(CHUNKBASE);
						}
						
						meta.put(CHUNKONFLY, chunkmode);
						meta.put(CHUNKONFLYOFFSET, String.valueOf(onflyoffset));						
						meta.put(CHUNKONFLYSIZE, String.valueOf(chunksize));						
						
						// Transfer file with on-fly split
						transferAndRetry(currentfile, meta);
						
						// shift offset for next 
	   					onflyoffset += chunksize;
						
					}					
					else
					{
						// Transfer file with folder split
						transferAndRetry(tmpFile, meta);
						// Each chunk file is deleted right after its upload; nulling it keeps the
						// finally block from deleting it again.
						sourceFS.delete(tmpFile,false,0);
						tmpFile = null;
					}
					
				}				
				
				// Close the input stream
				if (!chunkonfly)
				{	
				fin.close();		
				fin = null;
				}
			}
			else
			{
				// Transfer  without splitting
				transferAndRetry(currentfile, null);				
			}
		}
		catch (Exception e)
		{
			// Any other exception is wrapped, so callers only ever see a ClientException.
			LogHelper.e(TAG, e.getMessage(), e);
			
			if (e instanceof ClientException)
			{				
				throw (ClientException) e;
			}
			else
			{				
				throw new ClientException(e);
			}
		}
		finally
		{		
			// Closes the streams and deletes a chunk file left behind when an error interrupted
			// the loop.
			if (fin!=null)
			{
				try
				{
				fin.close();
			}
			catch (IOException e)
			{
					LogHelper.e(TAG, e.getMessage(), e);
			}
			}
			
			try
			{
			if (fout!=null)
			{	
				fout.close();
			}	
			}
			catch (IOException e)
			{
				LogHelper.e(TAG, e.getMessage(), e);
			}	
			
			if (tmpFile != null)
			{
				sourceFS.delete(tmpFile,false,0);
			}
			
		}			
	}

	
	/**
	 * Transfer and retry
	 * @param currentfile Current file
	 * @throws ClientException Client exception
	 */
	protected void transferAndRetry(TFile currentfile, HashMap meta) throws ClientException
	{		
		// A retry count of n allows up to n+1 attempts. With 2, attempts 1 and 2 fail and wait;
		// the third failure brings attempt to 3, which exceeds 2, so it is rethrown.
		if (getRetry()>0)
		{
			boolean transferred = false;
			int attempt = 0;
			
			while (!transferred && attempt<=getRetry())
			{
				try
				{
					transfer(currentfile, meta);	
					transferred = true;
				}
				catch (ClientException ce)
				{					
					++attempt;
					
					// Cancellation and a 404 code are rethrown at once without another attempt.
					if (cancelled || attempt>getRetry() || ce.getCode()==404)
					{
						throw ce;
					}
					else
					{
						LogHelper.i(TAG, "Attempt " + attempt + "/" + getRetry());
						
						try
						{
						   if (getRetryDelay()>0)
						    {
						    // The retry delay is given in seconds.
						    Thread.sleep(getRetryDelay()*1000);
						    }
						}
						catch (InterruptedException ie)
						{
							// An interrupted wait is only logged, and the next attempt goes ahead.
							LogHelper.e(TAG, ie.getMessage(), ie);			
						}
					}
				}
			}
		}
		else
		{
			transfer(currentfile, meta);	
		}	
	}
	
	/**
	 * Transfer  
	 * @param currentfile Current file
	 * @throws ClientException Client exception
	 */
	protected void transfer(TFile currentfile, HashMap meta) throws ClientException
	{	
		// check upload url
		try
		{			
			// A DEPRECATEDURL parameter starting with "http" replaces uploadurl, and the new URL
			// also applies to every later transfer.
			String url = (String) getCustomParameters().get(DEPRECATEDURL);
					
			if (url!=null && url.startsWith("http"))
			{
				uploadurl = url;									  	
			}
			
			// The URL object is created only to validate the address; a malformed URL becomes a
			// ClientException before any listener is told.
			new URL(uploadurl);
		}
		catch (MalformedURLException e)
		{			
			LogHelper.e(TAG, e.getMessage());
			
			throw new ClientException(e);
		}	
		
		Iterator it = getTransferListeners().iterator();
		
		while (it.hasNext())
		{
			TransferListener lst = (TransferListener) it.next();
			
			// Only plain files (type 0) announce transferStarted; an on-fly chunk reports its
			// chunk size instead of the whole file size.
			if (currentfile.getType() == 0)
			{	
			long s = currentfile.getSize();
			
			if (meta!=null && meta.get(CHUNKONFLY)!=null)
			{
			s = getLong((String)meta.get(CHUNKONFLYSIZE));
			}
			
			lst.transferStarted(currentfile, s);		
			}		
		}	

		super.authenticate();
		
		int statusCode = -1;
		byte[] responseBody = null; 
		
		String originalfilename = currentfile.getName();
		
		// Apply file name template if required
		if (getTemplate()!=null)
		{			
			// Attempt 0 applies the name template without any renaming suffix.
			originalfilename = rename(originalfilename, getTemplate(), 0);
		}		
		
		String chunkonyfly = null;
		String chunkext = null;
		
		String uploadname = originalfilename;
		
		if (meta!=null)
		{
     		chunkonyfly = (String) meta.get(CHUNKONFLY);	
     		
     		// On-fly chunks, except in onflyrange mode, get a chunk suffix, so data.bin chunk 3 is
     		// sent as data.bin.3. Chunks split into files need no suffix, because the chunk file
     		// name already carries one.
     		if (chunkonyfly!=null && !chunkonyfly.equalsIgnoreCase("onflyrange"))
     		{
			chunkext = (String)getCustomParameters().get(CHUNKEXTENSION);
			if(chunkext!=null)
			{	
				chunkext = MessageFormat.format(chunkext, (String)meta.get(CHUNKID));	
			}
			else
			{
				chunkext = (String)meta.get(CHUNKID);
			}						
		
			uploadname = uploadname + "." + chunkext;
     		}
		}
		
		// resume checks
		long resumeoffset = -1;
		long rsize = -1;
		
		// The resume probe asks the server, through headInfo, for the size of the file it already
		// holds and, optionally, a checksum of it.
		if (getResume()!=null && !getResume().equalsIgnoreCase("false"))
		{	
			String checksum = null;		
			String rf = null;
			String fdate = null;
			String acc = null;
			
			HashMap headers = new HashMap();
			headers.put("filename", uploadname);			
			
			if (getResume().equalsIgnoreCase("md5") )
			{
				checksum = "md5";
			}
			else if (getResume().equalsIgnoreCase("crc") )
			{
				checksum = "crc";
			}				
			else if (getResume().equalsIgnoreCase("true"))
			{
				checksum = null;
			}	
			
			if (checksum!=null)
			{	
				headers.put("checksum", checksum);			
			}

			rf = (String)getCustomParameters().get(RELATIVEFILENAME);			
			if (rf!=null && rf.equalsIgnoreCase("true"))
			{
				headers.put(RELATIVEFILENAME, getRelativeFilename(currentfile, uploadname));		
			}
			
			fdate = (String)getCustomParameters().get(FILETIMESTAMP);			
			if (fdate!=null && fdate.equalsIgnoreCase("true"))
			{
				headers.put(FILETIMESTAMP, String.valueOf(currentfile.getLastModified()));		
			}	
			
			acc = (String)getCustomParameters().get(ACCOUNT);			
			if (acc!=null)
			{
				headers.put(ACCOUNT, acc);		
			}
			
			// directory signal
			if (currentfile.getType() == 1)
			{							
				headers.put("directory", "true");				
			}
			
			Map info = headInfo(uploadurl, headers);
			 
			String size = (String)info.get("size");			
			
			if (size!=null)
			{
				rsize = getLong(size);
				if (rsize>=0)
				{	
					// Only a remote copy smaller than the local file becomes a resume offset; an
					// equal or larger one leaves resumeoffset at -1.
					if (rsize<currentfile.getSize())
					{
						resumeoffset = rsize;
						
						if (checksum!=null)
						{
							String rchecksum = (String)info.get("checksum");		
							
							if (rchecksum!=null && !rchecksum.equals(""))
							{
								if (checksum.equalsIgnoreCase("crc"))
								{
									long rcrc = getLong(rchecksum);
									// The local checksum is computed over the resume offset; if it
									// differs from the remote value, the resume is dropped and the
									// whole file is sent.
									long lcrc = getCRC32(currentfile, resumeoffset);
									
									LogHelper.d(TAG, "CRC32 : Remote=" + rcrc + " Local=" + lcrc + " ResumeOffset=" + resumeoffset);
									
									if (rcrc!=lcrc)
									{
										resumeoffset = -1;		
									}	
								}
								else if (checksum.equalsIgnoreCase("md5"))
								{	
									String rmd5 = rchecksum;
									String lmd5 = hexDump(getMD5(currentfile, resumeoffset)).toLowerCase();
									
									LogHelper.d(TAG, "MD5 : Remote=" + rmd5 + " Local=" + lmd5 + " ResumeOffset=" + resumeoffset);
									
									if (!rmd5.equals(lmd5))
									{
										resumeoffset = -1;		
									}							
								}			
							}
						}
							
					}			
				}
				else
				{
					// -404 marks the remote file as absent, which also skips the overwrite probe
					// below.
					rsize = -404;
				}
			}
			else
			{				
				rsize = -404;				
			}	
		}
		
		// check overwrite
		if (getOverwrite()!=null && !getOverwrite().equalsIgnoreCase("true") && resumeoffset==-1 && rsize!=-404)
		{									
			// The overwrite check runs only when overwrite is set to something other than true, no
			// resume offset was accepted, and the remote file was not reported absent.
			String size = null;	
			int attempt = 1;			
			String rf = null;
			String fdate = null;
			String acc = null;
					
			HashMap headers = new HashMap();
						
			// Rename until no remote file is found
			while (true)
			{
				size = null;
				
				// A non-negative rsize from the resume probe already shows the name exists, so the
				// first pass goes straight to renaming without probing again.
				if (rsize<0)
				{
					headers.put("filename", uploadname);				
					
					rf = (String)getCustomParameters().get(RELATIVEFILENAME);		
					
					if (rf!=null && rf.equalsIgnoreCase("true"))
					{
						headers.put(RELATIVEFILENAME, getRelativeFilename(currentfile, uploadname));							
					}
					
					fdate = (String)getCustomParameters().get(FILETIMESTAMP);			
					
					if (fdate!=null && fdate.equalsIgnoreCase("true"))
					{
						headers.put(FILETIMESTAMP, String.valueOf(currentfile.getLastModified()));							
					}	
					
					acc = (String)getCustomParameters().get(ACCOUNT);			
					if (acc!=null)
					{
						headers.put(ACCOUNT, acc);		
					}
					// directory signal
					if (currentfile.getType() == 1)
					{							
						headers.put("directory", "true");				
					}
				
					Map info = headInfo(uploadurl, headers);
						 
					size = (String)info.get("size");
				}
			
				// The loop ends at the first name for which the server reports no size or a
				// negative one.
				if ((size==null || getLong(size)<0) && rsize<0)
				{
					break;
				}
				
				// A null from rename abandons this file: no request is sent and no completion is
				// reported.
				uploadname = rename(originalfilename, getTemplate(), attempt);						
				if(uploadname==null)
				{
					return;
				}
				
				attempt = attempt + 1;
				// Resetting rsize makes every later pass probe the new name.
				rsize = -1;
			}
		}
		
		httpmethod = null;
		MultipartEntity parts = new MultipartEntity();
		HttpResponse httpresp = null;
		HttpEntity httpentity = null;
		
		String method = null; 
		
		if (getCustomParameters()!=null)
		{
			method=(String)getCustomParameters().get(HTTPMETHOD);
		}
				
		// Use put instead of post
		if (method!=null && method.equalsIgnoreCase("put"))
		{
			
			// A URL ending in "/" gets the upload name appended for PUT; any other URL is used as
			// it stands.
			String puturi = uploadurl;
			if (puturi.endsWith("/"))
			{
				puturi = puturi + uploadname;
			}
	
			try {
				// An invalid URI raises IllegalArgumentException, which is wrapped as a
				// ClientException.
				httpmethod = new HttpPut(puturi);
			} catch (IllegalArgumentException e) {
				throw new ClientException(e);
			}
	
			LogHelper.i(TAG, "Upload (PUT) started : " + currentfile.getAbsolutePath()+ " (" + puturi + ")");
		}
		// No http 
		else if (method!=null && method.equalsIgnoreCase("none"))
		{
			// With no request, the rest of this method still runs and reports the file as
			// completed.
			httpmethod = null;	

			LogHelper.i(TAG, "Upload (NONE) started : " + currentfile.getAbsolutePath());
		}
		else
		{
			httpmethod = new HttpPost(uploadurl);		
	
			LogHelper.i(TAG, "Upload (POST) started : " + currentfile.getAbsolutePath());			
		}		
		
		// Set headers
		String errheader = null;
		String p = null;
		String v = null;
		
		StringBody str = null;
		
		if (getCustomParameters()!=null)
		{	
			Iterator it0 = getCustomParameters().keySet().iterator();
		
			while (it0.hasNext())
			{
				p = (String)it0.next();	
			
				v = (String)getCustomParameters().get(p);		
						
				LogHelper.d(TAG,p+":"+v);	
				
				// The error-header parameter is not sent; it names the response header whose value
				// becomes the failure message.
				if (p.equalsIgnoreCase(ERRORHEADER))
				{
					errheader = v;					
				}
				else
				{								
					
					if (p.equalsIgnoreCase(RELATIVEFILENAME) && v.equalsIgnoreCase("true"))
					{
						v = getRelativeFilename(currentfile, uploadname);
						// Stored so that the notify-relative-filename mode can log it after the
						// upload.
						rfilename = v;
					}
					
					if (p.equalsIgnoreCase(FULLFILENAME))	
					{
	
							if (v.equalsIgnoreCase("true"))
							{
								v = currentfile.getAbsolutePath();
								int indv = v.lastIndexOf(java.io.File.separator);
								if (indv>-1)
								{
									// For example, /data/x/a.txt with upload name b.txt yields
									// /data/x/b.txt.
									v = v.substring(0,indv+1) + uploadname;
								}
								else
								{
									v = uploadname;
								}
							}						
						
					}
					
					if (p.equalsIgnoreCase(SELECTEDFULLFILENAME))	
					{
					
						if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("initial"))
						{
							v = null;
						}					
					
					}							
					
					if (p.equalsIgnoreCase(EMPTYDIRECTORY) && v.equalsIgnoreCase("true") && currentfile.getType() == 1)
					{
						v = getRelativeFilename(currentfile, uploadname);		
					}
					
					if (p.equalsIgnoreCase(FILETIMESTAMP) && v.equalsIgnoreCase("true"))
					{
						v = String.valueOf(currentfile.getLastModified());
					}					
					
					// For POST each parameter becomes a multipart text part, for PUT a request
					// header, and for none it is dropped.
					if (httpmethod!=null && httpmethod instanceof HttpPost)
					{				
						// Set POST parameter
						try
						{
						if (v!=null)
						{
							 str = new StringBody(v);
							 parts.addPart(p, str);
						}
						}
						catch (UnsupportedEncodingException uee)
						{
							LogHelper.e(TAG, uee.getMessage(), uee);
						}
					}
					else if (httpmethod!=null && httpmethod instanceof HttpPut)
					{
						// Set PUT header
						if (v!=null)
						{
						((HttpPut)httpmethod).setHeader(p, v);
					}
					}			
				}
			}	
		}
			
		// Chunk metadata is sent the same way as the custom parameters.
		if (meta!=null)
		{
			Iterator it1 = meta.keySet().iterator();
			
			while (it1.hasNext())
			{
				p = (String)it1.next();	
			
				v = (String) meta.get(p);		
						
				if (httpmethod!=null && httpmethod instanceof HttpPost)
				{			
					// Set POST parameter
					try
					{
						str = new StringBody(v);	
						parts.addPart(p, str);
					}		     	                   				              
					catch (UnsupportedEncodingException uee)
					{
						LogHelper.e(TAG, uee.getMessage(), uee);
					}
				}
				else if (httpmethod!=null && httpmethod instanceof HttpPut)
				{
					// Set PUT header
					((HttpPut)httpmethod).setHeader(p, v);
				}			
			}
		}		
			
		// Checksum
		String cs = getRawConf().getProperty("checksum");			
		// The checksum is computed with resumeoffset, which is -1 when no resume applies.
		if (cs!=null)
		{
			v = null;
			
			if (cs.equalsIgnoreCase("crc") )
			{
					v = String.valueOf(getCRC32(currentfile, resumeoffset));
			}
			else if (cs.equalsIgnoreCase("md5") )
			{
					v = hexDump(getMD5(currentfile, resumeoffset)).toLowerCase();		
			}		
						
			if (v!=null && v.length()>0 && httpmethod!=null)
			{
				httpmethod.setHeader("checksum", v);
			}
		}
			
		try
		{
			InputStreamEntity2 filePart = null;
	
			TriggeredInputStream tinput = null;			
			
			// MIMETYPE
			String mimetype = getCustomFilenameMap().getContentTypeFor(currentfile.getName());	
			
			if (method!=null && method.equalsIgnoreCase("put"))
			{
				// Set initial parameters
				if(mimetype!=null)
				{
					((HttpPut)httpmethod).setHeader("Content-Type",mimetype);
				}
				
				((HttpPut)httpmethod).setHeader("filename", uploadname);
				
				// Set content			
				long putsize = currentfile.getSize();
				
				// Directories are sent by PUT with no body.
				if (currentfile.getType() == 0)
				{				
				pfin = sourceFS.getInputStream(currentfile);
				
				tinput = getRawConf().getTriggeredInputStream(pfin,getTransferListeners());
											
				// Worked example: with size 1000 and resume offset 400 the header is "bytes
				// 400-999/1000", 400 bytes are skipped and the entity length is 600.
				if (resumeoffset>0 && resumeoffset<currentfile.getSize())
				{
					((HttpPut)httpmethod).setHeader("Content-Range", "bytes "+resumeoffset + "-" +(currentfile.getSize()-1) + "/"+ currentfile.getSize());
					
					tinput.skip(resumeoffset);
					putsize = putsize - resumeoffset;	
				}	
					
				((HttpPut)httpmethod).setEntity(new InputStreamEntity(tinput, putsize));				
				}				
			}
			else
			{	
				if (method!=null && method.equalsIgnoreCase("none"))
				{
					// no file as part
				}
				else
				{
					if (currentfile.getType() == 0)
					{			
					pfin = sourceFS.getInputStream(currentfile);
												
					tinput = getRawConf().getTriggeredInputStream(pfin,getTransferListeners());
					
					if (resumeoffset>0 && resumeoffset<currentfile.getSize())
					{
						tinput.skip(resumeoffset);					
											
						((HttpPost)httpmethod).setHeader(
					      		"Content-Range",
					      		"bytes " + resumeoffset + "-" + (currentfile.getSize()-1) + "/"+ currentfile.getSize());
						
					}	
					
					// For on-fly chunks the chunk offset replaces any resume offset.
					if (meta!=null)
					{
			     		chunkonyfly = (String) meta.get(CHUNKONFLY);	
			     		
			     		if (chunkonyfly!=null)
					     {		
					        resumeoffset = getLong((String)meta.get(CHUNKONFLYOFFSET));
					        long chunksize = getLong((String)meta.get(CHUNKONFLYSIZE));			        
					        // The body is this chunk alone. The cap is set before the skip, so the
					        // skipped bytes are not reported as progress.
					        tinput.setMaxlength(chunksize);
					        tinput.skip(resumeoffset);
					        
			                        // For example, offset 20, size 5 and total 25 give "bytes
			                        // 20-24/25".
			                        if (chunkonyfly.equalsIgnoreCase("onflyrange"))
						 {
			                                ((HttpPost)httpmethod).setHeader(
			                                                "Content-Range",
			                                                "bytes " + resumeoffset + "-" + (resumeoffset+chunksize-1) + "/"+ currentfile.getSize());
						 }
					     }	
					}		
					
					// The file part carries the upload name, the configured charset and the MIME
					// type looked up from the file name.
					filePart = new InputStreamEntity2(tinput, uploadname);				
					filePart.setCharset(getEncoding());
					filePart.setMimeType(mimetype);					
					
					parts.addPart(getParamFile(), filePart);	
					}	
				}
			}			
			
			if(httpmethod!=null)
			{
			
			if (parts!=null && httpmethod instanceof HttpPost )
			{				
				((HttpPost)httpmethod).setEntity(parts);				
			}
			
			// The request blocks here; abort, called from _cancel, ends it early, which usually
			// surfaces as the IOException handled below.
			httpresp = getClient().execute(httpmethod);	
			
			// Get status code
			statusCode = httpresp.getStatusLine().getStatusCode();				
			
			httpentity = httpresp.getEntity();
			}
			
			// Close stream
			if (pfin!=null)
			{
				pfin.close();
				pfin=null;				
			}
		}	
		catch (IOException ioe)
		{
			LogHelper.e(TAG, ioe.getMessage(), ioe);
			
			if (pfin!=null)
			{
				try
				{
					pfin.close();
				}
				catch (IOException e)
				{
					LogHelper.e(TAG, e.getMessage(), e);
				}
				pfin = null;
			}
			
			throw new ClientException(ioe);			
		}	
		
		
		String msg = "Upload Status code = " + statusCode;
		LogHelper.i(TAG, msg);	
		
		// Only 200, 201 and 204 count as success; with method none no status is checked.
		if (httpmethod!=null && (statusCode != 200) && (statusCode != 201) && (statusCode != 204))
		{	
			if (errheader == null)
			{
				msg = httpresp.getStatusLine().toString();
				dropContent(httpentity);
				throw new ClientException("server error",msg);
			}				
			
			// Set specific message from header			
			Header h = httpresp.getFirstHeader(errheader);
			
			if (h!=null)
			{
				msg = h.getValue();
				dropContent(httpentity);
				throw new ClientException("server error",msg);				
			}
			
			msg = httpresp.getStatusLine().toString();
			dropContent(httpentity);
			throw new ClientException("server error",msg);
		}

		if (httpmethod!=null)
		{
		if (statusCode!=204)
		{
			// Any body except on a 204 is read and handed to transferCompleted.
			String sbody = getResponseBodyAsString(httpentity,null);
			
			if (sbody!=null){			
			responseBody = sbody.getBytes();
		}	
		}
		else
		{			
			dropContent(httpentity);
		}
		}	
		
		// Close connection
		httpmethod = null;
		
		// Decides which file is reported as completed: the uploaded piece, the originally selected
		// file, or, for directories, nothing.
		String selectedfullfilename = (String)getCustomParameters().get(SELECTEDFULLFILENAME);			
					
		if (selectedfullfilename!=null && (selectedfullfilename.equalsIgnoreCase("true") || selectedfullfilename.equalsIgnoreCase("initial")) )
		{								
			LogHelper.d(TAG, "selectedfullfilename : " + selectedfullfilename);
						
			if (selectedfullfilename.equalsIgnoreCase("initial") && sfullfilename!=null)
			{
				currentfile = sfullfilename;
			}
		}
		else
		{
			// Without SELECTEDFULLFILENAME, directories and other non-file entries are neither
			// added to uploadedfiles nor reported.
			if (currentfile.getType() != 0){
				currentfile = null;
			}	
		}				
		
		String notifyrelativefilename = (String)getCustomParameters().get(NOTIFYRELATIVEFILENAME);		
		if (notifyrelativefilename!=null && notifyrelativefilename.equalsIgnoreCase("true"))
		{
			LogHelper.d(TAG, "notifyrelativefilename : " + rfilename);			
		}
		else
		{
			if (currentfile != null)
			{
				uploadedfiles.add(currentfile);							
			}
		}	
		
		it = getTransferListeners().iterator();
		
		while (it.hasNext())
		{
			TransferListener lst = (TransferListener) it.next();
			
			// Listeners are told of completion only when a file remains to report.
			if (currentfile !=null)
			{
			lst.transferCompleted(currentfile, responseBody);
			}
		}
		
		LogHelper.i(TAG, "Upload completed");
	}
	
	/** 
	 * Cancel 
	 */
	public void cancel()
	{
		
		// On the main looper thread the work moves to a new thread, so the 500 ms sleep and the
		// stream closing in _cancel do not run there.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			(new Thread()
			{
				public void run()
				{
					_cancel();
				}
			}
			).start();
			
		}
		else
		{
			_cancel();
		}	
		
	}
	
	private void _cancel()
	{
		// Process only if nor completed nor already cancelled
		if (!cancelled && !completed && !failed)
		{
		try
		{
			// The flag is set before aborting, so the failure this causes in run and
			// transferAndRetry is recognised as a cancellation and is neither retried nor reported
			// as a failure.
			cancelled = true;
			
			// Stop thread
			if (httpmethod!=null)
			{
				// Aborting the shared request interrupts a blocking execute call in transfer.
				httpmethod.abort();								
			}
			
			if (pfin!=null)
			{
				pfin.close();
			}

			if (fout!=null)
			{
				fout.close();
			}				
		}
		catch (IOException e)
		{
			LogHelper.d(TAG, e.getMessage(), e);
		}	
		
		try
		{
			// A pause before listeners are told of the cancellation.
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			LogHelper.d(TAG, e.getMessage());
		}
		
		Iterator it = getTransferListeners().iterator();
		
		while (it.hasNext())
		{
			TransferListener lst = (TransferListener) it.next();
			lst.transferCancelled();
		}
		
		String msg = "Upload Cancelled";
		LogHelper.i(TAG, msg);			
		}
	}
	
	/**
	 * @return Cancelled flag
	 */
	public boolean isCancelled()
	{
		return this.cancelled;
	}
	
	protected String getRelativeFilename(TFile cfile, String cname)
	{	
		// Worked example: with root /a, file /a/b/c.txt and name d.txt, the root prefix is
		// stripped to give /b/c.txt, and the part after the last separator is replaced to give
		// /b/d.txt. A path with no separator becomes just the name.
		String v = cfile.toPATH();
				
		String rootFolderPath = getRootFolder().toPATH();				
		
		if (rootFolderPath!=null)
		{
			v = v.substring(rootFolderPath.length(),v.length());		
		}							
					
		int indv = v.lastIndexOf(java.io.File.separator);
		if (indv>-1)
		{
			v = v.substring(0,indv+1) + cname;
		}
		else
		{
			v = cname;
		}
		
		LogHelper.d(TAG,"Relative: "+v);	
		
		return v;		
	}
	
	/**
	 * Not implemented for upload
	 */
	public Object execute() throws alretor.transfer.client.core.ClientException
	{
		// Uploads are started through begin or run; this entry point always throws.
		throw new ClientException("Not implemented");
	}
	
	//===============================
	// Properties
	//===============================
	
	/**
	 * @return the url
	 */
	public String getUploadurl()
	{
		return uploadurl;
	}

	/**
	 * @param url the Url to set
	 */
	public void setUploadurl(String url)
	{
		this.uploadurl = url;
	}	
        
        /**
         * @param sectionName 
         * @return the key value parameters
         */
        @Override
        public HashMap getParameters(String sectionName)
        {       
            // The "dynamic" section maps to the custom parameters, which is where run reads
            // ROOTDIR; any other name falls back to the superclass with a null section.
            if (sectionName != null && sectionName.equalsIgnoreCase("dynamic"))
            {
                return getCustomParameters();
            }
            else
            {
                return super.getParameters(null);
            }    
        }
	
}
