package alretor.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import app.upload.ClientSettings;

/**
 * Base class for transfer controllers : 
 *  - Handles Transfer, Split, Compress, Filter, Protocol, Checksum Listeners
 *  - Provides helper methods for controllers
 */

public abstract class AbstractTransferController implements TransferController
{
	// Constants
	private static final String TAG = AbstractTransferController.class.getName();
	// Buffer size for IO operations
	public static int BUFFERSIZE = 4096;
	// Zip extension
	public static String ZIPEXTENSION = "zip";
	// GZip extension
	public static String GZIPEXTENSION = "gz";

	// Listeners lists
	private ArrayList slisteners = null;
	private ArrayList tlisteners = null;
	private ArrayList clisteners = null;
	private ArrayList flisteners = null;
	private ArrayList plisteners = null;
	private ArrayList cslisteners = null;

	// Reference
	private List<TFile> source = null;
	private List target = null;
	// Generic Parameters
	// Works as an extension point for transfer controllers
	private Object ext = null;
	// Temporary folder
	private String tmpDir = null;
	// Constraints
	private long maxsize = -1;
	private long minsize = -1;
	private long maxfiles = -1;
	private long maxdepth = -1;
	private long chunksize = -1;
	private long timeout = -1;
	private int retrycount = 0;
	private int retrydelay = 2;
	private String whitelist = null;
	private String blacklist = null;
	private String zipignorelist = null;
	private String zipfolder = null;
	private long zipmaxsize = -1;
	private String template = null;
	private String overwrite = null;
	private String resume = null;
	private String authentication = null;
	// Policy
	private String policy = null;
	// Parameters
	private HashMap parameters = null;
	private String encoding = null;
	private String paramFile = null;
	// Root Dir
	private String rootdir = null;
	private TFile rootFolder = null;
	// Hidden Files 
	private String hidden = null;
	// Zip on fly
	private String ziponfly = null;
	// Credentials (for authentication)
	private String username = null;
	private String password = null;
	private URL serverurl = null;
	// Implementation
	private String filterimpl = null;
	private TransferFilter filter = null;
	// Configuration
	private Conf rawconf = null;
	// Trasnfer file filter
	private TransferFileFilter tff = null;
	private TransferFileFilter zipff = null;

	// Optional : File system 
	protected TFileSystem sourceFS = null;
	protected TFileSystem targetFS = null;
	// Threaded
	private boolean threaded = true;
	// Resume offset
	private long resumeOffset = -1;
	// Status code
	private int status = 0;

	// Cancelled when value is true
	protected boolean transferCancelled = false;

	/**
	 * Constructor
	 */
	public AbstractTransferController()
	{
		// Base initializations
		source = null;
		target = null;
		serverurl = null;
		tmpDir = null;
		policy = null;
		template = null;
		overwrite = null;
		resume = null;
		authentication = null;
		hidden = null;
		ziponfly = null;
		username = null;
		password = null;
		filterimpl = null;
		filter = null;
		// Listener lists
		tlisteners = new ArrayList();
		slisteners = new ArrayList();
		clisteners = new ArrayList();
		flisteners = new ArrayList();
		plisteners = new ArrayList();
		cslisteners = new ArrayList();

		encoding = "ISO-8859-1";
		paramFile = "uploadfile";
		tff = null;
		zipff = null;
		// File Systems
		sourceFS = null;
		targetFS = null;
		rootFolder = null;

		transferCancelled = false;
	}

	/**
	 * Initializes the controller (file filters, buffer size and optional filter)
	 * @exception ClientException
	 */
	public void init() throws ClientException
	{
		// Transfer File Filter
		tff = new TransferFileFilter(this.blacklist,this.whitelist,this.maxsize,this.minsize,this.hidden);

		if (this.zipignorelist!=null && this.zipignorelist.length()>0)
		{
			// Names listed in zipignorelist are checked as a blacklist with the same size and
			// hidden limits. Without the list, zipff stays null and every file is compressed.
			this.zipff = new TransferFileFilter(this.zipignorelist,null,this.maxsize,this.minsize,this.hidden);
		}

		// Buffersize
		Conf conf = rawconf; 
		// rawconf must be set before init.
		int buffersize = (int)Conf.getLong(rawconf.getProperty("buffersize"));
		if (buffersize>0)
		{
			// BUFFERSIZE is static, so this value applies to every controller. A non-positive
			// setting keeps the current value.
			BUFFERSIZE = buffersize;
			LogHelper.d(TAG,"buffersize="+BUFFERSIZE);
		}

		// Filter
		if (this.filter==null && filterimpl!=null)
		{
			try
			{
				// The class needs a public constructor taking Conf. Any failure is only logged and
				// leaves filter null. A filter given through setFilter takes precedence and is not
				// initialized here.
				Class clazz = Class.forName(filterimpl);
				// Constructor with parameter
				Constructor c = clazz.getConstructor(new Class[]{Conf.class});
				this.filter = (TransferFilter)c.newInstance(new Object[]{rawconf});
			}
			catch (Exception ex)
			{
				LogHelper.e(TAG,ex.getMessage());
			}
			if (this.filter!=null)
			{
				LogHelper.i(TAG,"Filter instantiated : "+filterimpl);
				this.filter.init(this);
			}
		}
	}


	/**
	 * Sets the file system corresponding to the source
	 */
	public void setFileSystemSource(TFileSystem fs)
	{
		sourceFS = fs;
	}

	/**
	 * Sets the file system corresponding to the target
	 */
	public void setFileSystemTarget(TFileSystem fs)
	{
		targetFS = fs;
	}

	/**
	 * Indicates if transfer has been cancelled
	 */
	public boolean isTransferCancelled()
	{
		return this.transferCancelled;
	}
	

	/**
	 * Prepares files and folders for transfer : 
	 *  - Flatten input (folders are recursed up to max depth)
	 *  - Check max number of files
	 *  - Filter content according to the transfer file filter
	 *  
	 *@exception ClientException 
	 */
	protected ArrayList<TFile> getAllowedSourceFiles() throws ClientException
	{
		ArrayList<TFile> flatlst = new ArrayList<TFile>();
		if (source!=null)
		{
			if (source.size()>0)
			{
				// Get options from style
				String filesonly = this.rawconf.getResource("filechooser.dialog.selectionmode");

				Iterator files = source.iterator();
				TFile current = null;
				boolean allowed = false;
				while (files.hasNext())
				{
					current = (TFile)files.next();
					// Current is a directory
					if (current.getType()==1)
					{
						// Directories not allowed : Error
						if (filesonly!=null && filesonly.equalsIgnoreCase("filesonly"))
						{
							// With selection mode "filesonly", any directory in the source aborts
							// the whole call.
							throw new ClientException("directories not allowed",current.getAbsolutePath());
						}
						recurse(current,flatlst,0,maxdepth);
					}
					else
					{
						flatlst.add(current);
					}
				}
				
				// Validate number of files
				if (maxfiles>=0 && flatlst.size()>maxfiles)
				{
					// The count is checked before name filtering, so files filtered out still
					// count toward maxfiles. A negative maxfiles disables the check.
					throw new ClientException("max files exceeded",String.valueOf(this.maxfiles));
				}

				// Filter file names (still flat!)
				ArrayList<TFile> filteredflatlst = new ArrayList<TFile>();
				TFile f = null;
				Iterator it = flatlst.iterator();
				while (it.hasNext())
				{
					f = (TFile)it.next();
					allowed = isAllowed(f);
					if (allowed)
					{
						filteredflatlst.add(f);
					}
				}
				flatlst = filteredflatlst;
			}
		}
		return flatlst;
	}
	
	public boolean isAllowed(TFile f) throws ClientException
	{
		boolean allowed = true;
		// A null or "abort" policy throws on the first failing check. Any other policy drops the
		// file quietly.
		if (getPolicy()!=null && !getPolicy().equalsIgnoreCase("abort"))
		{
			if (this.tff.checkSize(f) && this.tff.checkMinSize(f) && this.tff.checkWhitelist(f) && !this.tff.checkBlacklist(f) && this.tff.checkHidden(f))
			{
				allowed = true;
			}
			else
			{
				allowed = false;
			}
		}
		else
		{
			if (!tff.checkSize(f))
			{
				 throw new ClientException("max size exceeded",f.getAbsolutePath());
			}
			else if (!tff.checkMinSize(f))
			{
				 throw new ClientException("min size no reached",f.getAbsolutePath());
			}
			else if (!tff.checkWhitelist(f))
			{
				throw new ClientException("extension not allowed",f.getAbsolutePath());
			}
			else if (tff.checkBlacklist(f))
			{
				throw new ClientException("extension not allowed",f.getAbsolutePath());
			}
			else if (!tff.checkHidden(f))
			{
				throw new ClientException("hidden file not allowed",f.getAbsolutePath());
			}			
		}
		return allowed;
	}
	
	/**
	 * Check if zip does not exceed the max size allowed
	 * @param zipfile Zip File to check
	 * @return returns true if max allowed is not exceeded
	 * @exception ClientException
	 */
	public boolean checkZipMaxSize(TFile zipfile) throws ClientException
	{
		boolean allowed = true;
		// A zipmaxsize of 0 or less disables the check. Otherwise it follows the same policy rule
		// as isAllowed.
		if (zipmaxsize>0)
		{
			if (zipfile.getSize()>zipmaxsize)
			{
				if (getPolicy()==null || getPolicy().equalsIgnoreCase("abort"))
				{
					throw new ClientException("compressed max size exceeded",zipfile.getAbsolutePath());
				}
				else
				{
					allowed = false;		
				}
			}
		}
		return allowed;
	}

	/**
	 * Recurse into the file hierarchy to add all allowed files without processing folders
	 * @param dir Directory to process
	 * @param target Accumulates allowed files
	 * @param level of hierarchy
	 * @param depth Max depth to recurse into
	 */
	protected void recurse(TFile dir,ArrayList target,long level,long depth)
	{
		// sourceFS must be set. Directories are walked but never added, and depth -1 means
		// unlimited. Depth 0 keeps only the files directly inside dir.
		List flist = sourceFS.listFiles(dir);
		if (flist!=null && flist.size()>0)
		{
			TFile cfile = null;
			for (int l=0; l< flist.size(); l++)
			{
				cfile = (TFile)flist.get(l);
				if (cfile.getType()==1)
				{
					if (depth>-1)
					{
						if (level+1<=depth)
						{
							recurse(cfile,target,level+1,depth);
						}
					}
					else
					{
						recurse(cfile,target,level+1,depth);
					}
				}
				else
				{
					target.add(cfile);		
				}
			}
		}
	}

	/**
	 * Returns the number of chunks for given file 
	 * @param file
	 * @return long
	 */
	protected long getChunks(TFile file)
	{
		long chunks = 1;

		if (chunksize>0 && file.getType()==0)
		{
			long fl = file.getSize();
			// Whole chunks plus one for any remainder. A size of 10 with chunksize 4 gives 2+1=3,
			// a size of 8 gives 2, and an empty file gives 0. Without a positive chunksize, or for
			// a non-file type, the result is 1.
			chunks = (fl-fl%chunksize)/chunksize;

			if (fl-chunksize*chunks>0)
			{
				chunks++;
			}
		}
		return chunks;
	}

	/**
	 * Returns the last chunk size from a file
	 * @param file
	 * @return long
	 */
	protected long getLastChunkSize(TFile file)
	{
		// Set last chunk to 0 (initialization)
		long lastSize = 0;
		// This is the remainder only. A size of 10 with chunksize 4 gives 2, and an exact multiple
		// gives 0, meaning the last chunk is full.
		if (chunksize>0 && file.getType()==0)
		{
			long fl = file.getSize();
			// (fl - sum(chunks[i]))
			lastSize = fl%chunksize;
		}
		return lastSize;
	}


	/**
	 * Execute filter, if any
	 * @param input
	 * @exception ClientException
	 * @return result
	 */
	protected Object executeFilter(Object input) throws ClientException
	{
		Object result = null;
		if (this.filter!=null)
		{
			result = this.filter.execute(input);
		}
		return result;
	}

	/**
	 * Clean filter, if any
	 */
	protected void cleanFilter()
	{
		if (this.filter!=null)
		{
			this.filter.clean();
		}
	}


	/**
	 * Compress file or folder
	 * @param file
	 * @return compressed file
	 */
	protected TFile compress(TFile file)
	{
		return compress(file,"zip");
	}

	/**
	 * Compress file, using algorithm zip or gzip, in tmp folder
	 * @param file
	 * @param alg Supported values : gzip and zip (default)
	 * @return compressed file
	 */
	protected TFile compress(TFile file, String alg)
	{
		// Resulting zipfile
		TFile result = null;

		// Compute zip extension according to algorithm
		String zext = ZIPEXTENSION;
		// Folders ignore alg and are always zipped beside the folder as "<folder>.zip", never in
		// the tmp folder.
		if (alg!=null && alg.equalsIgnoreCase("gzip"))
		{
			zext = GZIPEXTENSION;
		}

		// Folder : 
		if (file.getType()==1)
		{
			//File to compress to 
			TFile archivefile = new LocalTFile(new File(file.getAbsolutePath()+"."+ZIPEXTENSION));
			// Compress folder to archive file (same name in same location)
			result = compressFolder(file,archivefile); 
		}
		else 
		{
			// Filter according to zipignorelist
			if (zipff == null || !zipff.checkBlacklist(file.getName())) 
			{
				// Compress (algorithm zip or gzip)
				Iterator it = null;
				// Files whose name the zipignorelist filter blacklists skip this block. They
				// return null with no listener called.
				it = getCompressListeners().iterator();
				CompressListener lst = null;
				while (it.hasNext())
				{
					lst = (CompressListener)it.next();
					lst.compressStarted(file,file.getSize());
				}

				// Compute zip path (filename)
				String tmpfolder = getTmpFolder();
				TFile zipfile = null;
				if (tmpfolder!=null)
				{
					// When no tmp folder is usable, the archive goes next to the source file.
					zipfile  = new LocalTFile(new File(tmpfolder+"/"+file.getName()+"."+zext));
				}
				else
				{
					zipfile  = new LocalTFile(new File(file.getAbsolutePath()+"."+zext));
				}
	
				// A stale archive is deleted first. If it still exists afterwards, the failure
				// branch below reports it.
				if (zipfile.exists())
				{
					LogHelper.d(TAG,"Deleting: "+zipfile.getAbsolutePath());
					sourceFS.delete(zipfile,false,0);
				}
	
				if (!zipfile.exists())
				{
					LogHelper.d(TAG,"Compressing : "+file.getAbsolutePath()+" ("+zext+")");
					DeflaterOutputStream zos = null;
					InputStream fin = null;
					byte[] buffer = new byte[BUFFERSIZE];
					try
					{
						fin = sourceFS.getInputStream(file);
						if (zext.equalsIgnoreCase(GZIPEXTENSION))
						{
							zos = new GZIPOutputStream(sourceFS.getOutputStream(zipfile,"w"));
						}
						else 
						{
							// The zip holds a single entry named after the file, and gzip has no
							// entry name.
							zos = new ZipOutputStream(sourceFS.getOutputStream(zipfile,"w"));
							((ZipOutputStream)zos).putNextEntry(new ZipEntry(file.getName()));
						}
						int read = -1;
						while ((read = fin.read(buffer)) != -1) 
						{
							zos.write(buffer,0,read);
							// Listeners receive the uncompressed byte count of each read.
							this.compressingNotification(read);
						}
						zos.flush();
						if (zext.equalsIgnoreCase(ZIPEXTENSION))
						{
							((ZipOutputStream)zos).closeEntry();
						}
						zos.close();
						// Nulling after close keeps the finally block from closing the streams a
						// second time. On an exception the result stays null.
						zos = null;
						fin.close();
						fin = null;
		
						result = zipfile;
			
						it = getCompressListeners().iterator();
						lst = null;
						while (it.hasNext())
						{
							lst = (CompressListener)it.next();
							lst.compressCompleted(result,result.getSize());
						}
					} 
					catch (Exception ex)
					{
						LogHelper.i(TAG,"Cannot create archive : "+ex.getMessage());
						this.compressionFailedNotification(new ClientException(ex));
					}
					finally 
					{
						// Cleanup zos and fin
						if (zos != null) 
						{
							try
							{
								zos.close();
							}
							catch (IOException iox)
							{
								// Ignore : Best Effort cleanup
							} 
						}
						if (fin != null) 
						{
							try
							{
								fin.close();
							}
							catch (IOException iox)
							{
								// Ignore : Best Effort cleanup
							}
						}
					}
					LogHelper.d(TAG,"Compression completed");
				}
				else
				{
					LogHelper.i(TAG,"Cannot compress : "+file.getAbsolutePath());
					this.compressionFailedNotification(new ClientException("Cannot create archive"));
				}
			}
		}
		return result;
	}

	/**
	 * Compress folder to archive file 
	 * @param folder
	 * @param zipfile
	 * @return zipfile
	 */
	protected TFile compressFolder(TFile folder,TFile zipfile)
	{
		// Resulting zipfile
		TFile result = null;
		// A plain file, type 0, is not handled here and yields null.
		if (folder.getType()!=0)
		{
			// Notify listeners : compression started
			Iterator it = null;
			it = getCompressListeners().iterator();
			CompressListener lst = null;
			while (it.hasNext())
			{
				lst = (CompressListener)it.next();
				// Folder sizes are not computed, so listeners get -1 on start and completion.
				lst.compressStarted(folder,-1);
			}
			if (zipfile.exists())
			{
				LogHelper.d(TAG,"Deleting: "+zipfile.getAbsolutePath());
				sourceFS.delete(zipfile,false,0);
			}
			if (!zipfile.exists())
			{
				LogHelper.d(TAG,"Compressing folder : "+folder.getAbsolutePath());
				// The archive's parent is created if missing, before the output stream is opened.
				if (!sourceFS.getParent(zipfile).exists())
				{
					sourceFS.mkDir(sourceFS.getParent(zipfile));
				}
				byte[] buffer = null;
				ZipOutputStream zos = null;
				try
				{
					buffer = new byte[BUFFERSIZE];
					zos = new ZipOutputStream(new BufferedOutputStream(sourceFS.getOutputStream(zipfile,"w")));
					// Compress the whole folder structure
					recursiveCompress(zos,folder,folder,buffer,0,getMaxDepth());
					result = zipfile;
	
					it = getCompressListeners().iterator();
					lst = null;
					while (it.hasNext())
					{
						lst = (CompressListener)it.next();
						lst.compressCompleted(result,-1);
					}
				} 
				catch (Exception ex)
				{
					LogHelper.i(TAG,"Cannot create folder archive : "+ex.getMessage());
					this.compressionFailedNotification(new ClientException(ex));
				}
				finally 
				{
					// Cleanup zos
					if (zos != null) 
					{
						try
						{
							zos.close();
						}
						catch (IOException iox)
						{
							// Ignore
						}
					}
				}
				LogHelper.d(TAG,"Folder compression completed");
			}
			else
			{
				LogHelper.i(TAG,"Cannot compress folder : "+folder.getAbsolutePath()+ "to : "+zipfile.getAbsolutePath());
				this.compressionFailedNotification(new ClientException("Cannot create archive"));
			}
		}
		return result; 
	}

	/**
	 * Recursively compress files in archive
	 * @param zos  Zip stream
	 * @param folder Folder to compress
	 * @param rootFolder : Root folder, used to compute relative names 
	 * @param buffer
	 * @param level Current level of folder recursion
	 * @param depth Depth limit to reach
	 * @exception IOException
	 */
	protected void recursiveCompress(ZipOutputStream zos,TFile folder,TFile rootFolder,byte[] buffer,long level,long depth) throws IOException
	{
		List files = sourceFS.listFiles(folder);
		if (files!=null)
		{
			if (files.size()>0)
			{
				// Files...
				TFile file = null;
				for (int i=0; i< files.size(); i++)
				{
					file = (TFile)files.get(i);
					if (file.getType()==0)
					{
						// Add files
						BufferedInputStream bin = new BufferedInputStream(sourceFS.getInputStream(file));
						try
						{
						// Compute name in Zip 
						String entryName = file.getAbsolutePath();
						String folderName = rootFolder.getAbsolutePath();
						// Entry names are the root folder's name plus the path relative to it,
						// with forward slashes. Root /data/docs and file /data/docs/a/b.txt give
						// "docs/a/b.txt". This requires every listed path to start with the root
						// path and one separator.
						entryName = entryName.substring(folderName.length()+1);
						entryName = (rootFolder.getName()+"/"+entryName).replace('\\','/');
						// Create new entry
						ZipEntry entry = new ZipEntry(entryName);
						zos.putNextEntry(entry);
						int read = -1;
						while ((read = bin.read(buffer)) != -1)
						{
							zos.write(buffer,0,read);
						}
						zos.flush();
						zos.closeEntry();
						}
						finally
						{
							bin.close();
						}
					}
					else
					{
						// Depth specified : Compare with current level
						if (depth>-1)
						{
							// Depth -1 means unlimited. Folders beyond the depth are skipped
							// entirely, and no empty entry is written for them.
							if (level+1<=depth)
							{
								this.recursiveCompress(zos,file,rootFolder,buffer,level+1,depth);
							}
						}
						else 
						{
							this.recursiveCompress(zos,file,rootFolder,buffer,level+1,depth);
						}
					}
				}
			}
			else
			{
				// Empty folder : add a folder entry
				String entryName = folder.getAbsolutePath();
				String folderName = rootFolder.getAbsolutePath();
				// The trailing slash marks a directory entry in the zip. An empty root gives
				// "docs/".
				if (entryName.length()>folderName.length())
				{
					entryName = entryName.substring(folderName.length()+1)+"/";
					entryName = rootFolder.getName()+"/"+entryName;
				}
				else
				{
					entryName = rootFolder.getName()+"/";				
				}
				entryName = entryName.replace('\\','/'); 
				// Create new entry
				ZipEntry entry = new ZipEntry(entryName);
				zos.putNextEntry(entry);
				zos.closeEntry();
			}
		}
	}

	protected void compressingNotification(int size)
	{
		Iterator it = getCompressListeners().iterator();
		CompressListener lst = null;
		while (it.hasNext())
		{
			lst = (CompressListener)it.next();
			lst.dataCompressed(size);
		} 
	}

	protected void compressionFailedNotification(ClientException ex)
	{
		Iterator it = getCompressListeners().iterator();
		CompressListener lst = null;
		while (it.hasNext())
		{
			lst = (CompressListener)it.next();
			lst.compressFailed(ex);
		}
	}

	protected void checksumStartedNotification(String type)
	{
		Iterator it = getChecksumListeners().iterator();
		ChecksumListener lst = null;
		while (it.hasNext())
		{
			lst = (ChecksumListener)it.next();
			lst.checksumStarted(type);
		}
	}

	protected void checksumCompletedNotification(String checksum)
	{
		Iterator it = getChecksumListeners().iterator();
		ChecksumListener lst = null;
		while (it.hasNext())
		{
			lst = (ChecksumListener)it.next();
			lst.checksumCompleted(checksum);
		}
	}
	
	/**
	 * Rename file according to template
	 * @param the filename
	 * @param the template
	 * @param attempt (first position is 0)
	 * @return the new filename, returns null if overwrite is not allowed
	 */
	public String rename(String filename,String tmpl,int attempt)
	{
		// Returned value
		String newfilename = null;
		// File name for indexrename 
		String fext = "";
		int inde = filename.lastIndexOf(".");
		String fname = null;
		// The extension is split at the last dot only when that dot is not the first character.
		// "a.tar.gz" gives name "a.tar" and extension ".gz", while ".profile" has no extension.
		if (inde>0)
		{
			// File name for templates
			fname = filename.substring(0,inde);
			// Extension information for templates
			fext = filename.substring(inde,filename.length());
		}
		else
		{
			fname = filename;
		}

		// Short names for templates
		// Initializing short name
		String sfname = null;
		// Looking for first .
		int inds = filename.indexOf(".");
		// Short name runs up to the first dot, so "a.tar.gz" gives "a".
		if (inds>0)
		{
			// File name for templates
			sfname = filename.substring(0,inds);
		}
		else
		{
			sfname = filename;
		}
		
		// Deal with overwrite option, attempt > 0 : file exists
		// Note : rename can return the same name
		if (attempt>0)
		{
			// Overwrite not allowed
			if (this.getOverwrite().equalsIgnoreCase("false"))
			{
				// Any attempt above 0 reads getOverwrite(), so overwrite must be set. "false"
				// notifies every transfer listener of the failure and returns null, and so does
				// any value other than indexrename or timerename.
				Iterator oit = getTransferListeners().iterator();
				TransferListener lst = null;
				while (oit.hasNext())
				{
					lst = (TransferListener)oit.next();
					lst.transferFailed(new ClientException("overwrite not allowed"));
				}
				LogHelper.i(TAG,"Upload failed : Overwrite not allowed");
				newfilename = null; 
			}
			// Field indicating to rename with index (increment) - cf. "filename_x.ext"
			else if (this.getOverwrite().equalsIgnoreCase("indexrename"))
			{
				// Attempt 2 turns "a.tar.gz" into "a.tar_2.gz". The caller raises attempt until
				// the name is free.
				newfilename = fname+"_"+attempt+fext;
			}
			// Field indicating to rename with time extension (long) - cf. "filename_longdate.ext"
			else if (this.getOverwrite().equalsIgnoreCase("timerename"))
			{
				// The name differs on each call, since it uses the current time.
				newfilename = fname+"_"+System.currentTimeMillis()+fext;
			}
		}
		// First attempt : Rename according to template
		else
		{
			// Last : Default value
			newfilename = filename;
			/*
				Template tokens replaced by specific values :
				- ":timestamp:" : current time in milliseconds
				- ":filename:" : whole file name
				- ":extension:" : extension (with leading dot)
				- ":name:" : file name without last extension
				- ":shortname:" : file name up to the first dot
				An optional ":regex=<expression>:<replacement>:" part (alone or
				after a "|") replaces matching characters in the result.
			 */
			if (tmpl!=null && tmpl.length()>0)
			{
				// :regex=<expression>:<replacement>:
				String prefix = ":regex=";
				String suffix = ":";
				// Separator between template and regex part
				String pipe = "|";
				String regtmpl = null;
				// pind must be above 0, so a template that begins with "|:regex=" is not split
				// here. ":name:_x|:regex=[ ]:_:" splits into ":name:_x" and ":regex=[ ]:_:".
				int pind = tmpl.indexOf(pipe+prefix);
				if (pind>0)
				{
					regtmpl = tmpl.substring(pind+1,tmpl.length());
					tmpl = tmpl.substring(0,pind);
				}
				else if (tmpl.startsWith(prefix) && tmpl.endsWith(suffix))
				{
					// A template made only of the regex part keeps the original file name as the
					// base.
					regtmpl = tmpl;
					tmpl = null;
				}
				// Normal tokens (or names)
				if (tmpl!=null)
				{
					// Set newfilename
					newfilename = tmpl;
					// Replace $ in fields before using value for substitution
					// $ is dealt with as a group var
					if (filename.indexOf("$")>-1)
					{
						// Replacement strings treat $ as a group reference, so each $ becomes \$
						// to be inserted literally. These escaped copies are used only for
						// substitution.
						filename = filename.replaceAll("\\$","\\\\\\$");
					}
					if (fext.indexOf("$")>-1)
					{
						fext = fext.replaceAll("\\$","\\\\\\$");
					}
					if (fname.indexOf("$")>-1)
					{
						fname = fname.replaceAll("\\$","\\\\\\$");
					}
					if (sfname.indexOf("$")>-1)
					{
						sfname = sfname.replaceAll("\\$","\\\\\\$");
					}
					// Values to be replaced
					String _t = ":timestamp:";
					if (newfilename.indexOf(_t)>-1) 
					{
						newfilename = newfilename.replaceAll(_t,String.valueOf(System.currentTimeMillis()));
					}
					// Value to be replaced
					String _fn = ":filename:";
					if (newfilename.indexOf(_fn)>-1) 
					{
						newfilename = newfilename.replaceAll(_fn,filename);
					}
					// Values to be replaced
					String _fe = ":extension:";
					if (newfilename.indexOf(_fe)>-1) 
					{
						newfilename = newfilename.replaceAll(_fe,fext);
					}
					// Values to be replaced
					String _n = ":name:";
					if (newfilename.indexOf(_n)>-1)
					{
						newfilename = newfilename.replaceAll(_n,fname);
					}
					// Values to be replaced
					String _sn = ":shortname:";
					if (newfilename.indexOf(_sn)>-1)
					{
						newfilename = newfilename.replaceAll(_sn,sfname);
					}
				}
				// Substitute characters specified by regular expression
				if (regtmpl!=null && regtmpl.startsWith(prefix) && regtmpl.endsWith(suffix))
				{
					String regexp = regtmpl.substring(prefix.length(),regtmpl.length()-suffix.length());
					// Value to replace by
					String rep = "";
					// The text after the last colon is the replacement, so the expression may
					// contain colons but the replacement cannot. With no colon left, matches are
					// removed. ":regex=[ ]:_:" turns spaces into underscores.
					int ind = regexp.lastIndexOf(":");
					if (ind!=-1)
					{
						rep = regexp.substring(ind+1,regexp.length()); 
						regexp = regexp.substring(0,ind);
					}
					newfilename = newfilename.replaceAll(regexp,rep);
				}
			}
		}
		return newfilename;
	}

	public long getCRC32(TFile file,long offset)
	{
		CRC32 crc32 = new CRC32();

		// Notify listeners : Checksum computation started
		this.checksumStartedNotification("CRC32");

		// The offset is a byte count from the start of the file, and a negative offset means the
		// whole file. I/O errors are only logged, so the value may cover a partial read and
		// listeners still get the completed notification.
		this.computeChecksum(file,offset,crc32);
		long crc = crc32.getValue();

		// Notify listeners : Checksum computation completed
		this.checksumCompletedNotification(String.valueOf(crc));

		return crc;
	}

	public byte[] getMD5(TFile file,long offset)
	{
		// Stays null if MD5 is unavailable, and in that case no started or completed notification
		// is sent.
		byte[] md5 = null;
		try
		{
			MessageDigest hash = MessageDigest.getInstance("MD5");

			// Notify listeners : Checksum computation started
			this.checksumStartedNotification("MD5");

			this.computeChecksum(file,offset,hash);
			md5 = hash.digest();

			// Notify listeners : Checksum computation completed
			this.checksumCompletedNotification(hexDump(md5).toLowerCase());
		}
		catch (NoSuchAlgorithmException nsae)
		{
			LogHelper.e(TAG,nsae.getMessage());
		}
		return md5;
	}

	public String hexDump(byte[] in)
	{
		// A null or empty array gives null rather than an empty string. The output is uppercase,
		// and getMD5 lowercases it for listeners.
		String hex = null;
		if (in!=null && in.length>0)
		{
			String[] table = new String[] { "0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
			StringBuffer out = new StringBuffer(in.length*2);
			for (int i=0; i < in.length; i++) 
			{
				// High nibble first.
				byte ch =  (byte)((in[i] & 0xF0)); // Strip off low nibble            
				// The byte cast can make ch negative, and >>> on a byte widens it with sign
				// extension first. The following 0x0F mask keeps the index in 0..15. For example,
				// 0xA5 gives "A5".
				ch = (byte)(ch >>> 4);
				// Shift the bits down.                     
				ch = (byte)(ch & 0x0F);            
				// Must do this is high order bit is on!                   
				out.append(table[ch]);// convert the nibble to a String Character                      
				ch = (byte)(in[i] & 0x0F); // Strip off high nibble                          
				out.append(table[ch]); // convert the nibble to a String Character            
			}
			hex = new String(out);
		}
		return hex;
	}


	/**
	 * Updates checksum (CRC32 or MessageDigest) with file content up to offset
	 * (whole file when offset is negative)
	 */
	protected void computeChecksum(TFile file,long offset,Object checksum)
	{
		BufferedInputStream bin = null;
		if (offset<0)
		{
			// One past the size, so the running total never reaches the offset and every buffer
			// goes through the first branch in full.
			offset = file.getSize()+1;
		}
		try
		{
			bin = new BufferedInputStream(sourceFS.getInputStream(file));
			byte[] buffer = new byte[1024];
			int read = 0;
			long rl = 0;
			while ((read = bin.read(buffer))>0)
			{
				rl = rl + read;
				if (rl<offset)
				{
					if (checksum instanceof CRC32)
					{
						((CRC32)checksum).update(buffer,0,read);
					}
					else if (checksum instanceof MessageDigest)
					{
						((MessageDigest)checksum).update(buffer,0,read);
					}
				}
				else
				{
					// Only the bytes before the offset are counted. With a 1024-byte buffer and
					// offset 1500, the first read adds 1024 bytes and the second adds
					// 1024-(2048-1500)=476, giving 1500. An offset of 0 adds nothing.
					if (checksum instanceof CRC32)
					{
						((CRC32)checksum).update(buffer,0,read-(int)(rl-offset));
					}
					else if (checksum instanceof MessageDigest)
					{
						((MessageDigest)checksum).update(buffer,0,read-(int)(rl-offset));
					}
					break;
				}
			}

		}
		catch (IOException io)
		{
			LogHelper.e(TAG,io.getMessage());
		}
		finally
		{
			if (bin!=null)
			{
				try
				{
					bin.close();
				}
				catch (IOException ioe)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Reads configuration setting to return tmp folder
	 * @return tmp folder value
	 */
	public String getTmpFolder()
	{
		String tmpfolder = this.getTmpDir();
		if (tmpfolder!=null)
		{
			// "javatmpdir" selects the JVM temporary folder.
			if (tmpfolder.equals("javatmpdir"))
			{
				// Java temporary folder
				tmpfolder = System.getProperty("java.io.tmpdir");
			}
			else
			{
				// Create folder if missing
				File fd = new File(tmpfolder);
				if (!fd.exists()) 
				{
					boolean created = fd.mkdirs();
					if (!created)
					{
						// When the folder cannot be created, null is returned and callers fall
						// back to the source file's own folder.
						tmpfolder = null;
					}
				}
			}
			LogHelper.d(TAG,"Temporary folder : "+tmpfolder);
		}
		return tmpfolder;	
	}

	/**
	 * Authenticate (e.g. ftp, ssh)
	 * No credentials are provided by default
	 */
	public PasswordAuthentication authenticate(ClientSettings am,int attempt)
	{
		// Returns null by default. Subclasses provide credentials.
		PasswordAuthentication pw = null;
		return pw;
	}


	public void addTransferListener(TransferListener listener)
	{
		if (listener!=null)
		{
			tlisteners.add(listener);			
		}
	}

	public void removeTransferListener(TransferListener listener)
	{
		if (listener!=null)
		{
			tlisteners.remove(listener);
		}
	}

	public List getTransferListeners()
	{
		// Returns the live list, so changes made through it affect notifications.
		return tlisteners;
	}

	public void addSplitListener(SplitListener listener)
	{
		if (listener!=null)
		{
			slisteners.add(listener);
		}
	}

	public void removeSplitListener(SplitListener listener)
	{
		if (listener!=null)
		{
			slisteners.remove(listener);
		}
	}

	public List getSplitListeners()
	{
		return slisteners;
	}

	public void addCompressListener(CompressListener listener)
	{
		if (listener!=null)
		{
			clisteners.add(listener);
		}
	}

	public void removeCompressListener(CompressListener listener)
	{
		if (listener!=null)
		{
			clisteners.remove(listener);
		}
	}

	public List getCompressListeners()
	{
		return clisteners;
	}


	public void addFilterListener(FilterListener listener)
	{
		if (listener!=null)
		{
			flisteners.add(listener);
		}

	}

	public void removeFilterListener(FilterListener listener)
	{
		if (listener!=null)
		{
			flisteners.remove(listener);
		}
	}

	public List getFilterListeners()
	{
		return flisteners;
	}

	public void addProtocolListener(ProtocolListener listener)
	{
		if (listener!=null)
		{
			plisteners.add(listener);
		}		
	}

	public void removeProtocolListener(ProtocolListener listener)
	{
		if (listener!=null)
		{
			plisteners.remove(listener);
		}
	}

	public List getProtocolListeners()
	{
		return plisteners;
	}

	public void addChecksumListener(ChecksumListener listener)
	{
		if (listener!=null)
		{
			cslisteners.add(listener);
		}
	}

	public void removeChecksumListener(ChecksumListener listener)
	{
		if (listener!=null)
		{
			cslisteners.remove(listener);
		}
	}

	public List getChecksumListeners()
	{
		return cslisteners;
	}


	public List getSource() 
	{
		return source;
	}

	public String getTmpDir() 
	{
		return this.tmpDir;
	}

	public List getTarget()
	{	
		return target;
	}

	public void setSource(List src)
	{
		source = src;
	}

	public void setMaxSize(long size)
	{
		this.maxsize = size;
	}

	public long getMaxSize()
	{
		return this.maxsize;
	}

	public void setMinSize(long size)
	{
		this.minsize = size;
	}

	public long getMinSize()
	{
		return this.minsize;
	}

	public void setMaxFiles(long amount) 
	{
		this.maxfiles = amount;
	}

	public long getMaxFiles()
	{
		return this.maxfiles;
	}

	public void setZipMaxSize(long size)
	{
		this.zipmaxsize=size;
	}

	public long getZipMaxSize()
	{
		return this.zipmaxsize;
	}

	public void setPolicy(String str)
	{
		this.policy = str;
	}

	public String getPolicy()
	{
		return this.policy;	
	}

	public void setHidden(String hdn)
	{
		this.hidden = hdn;
	}

	public String getHidden()
	{
		return this.hidden;	
	}

	public void setZipOnFly(String bool)
	{
		this.ziponfly = bool;
	}

	public String getZipOnFly()
	{
		// Read from the configuration on every call, so a value given to setZipOnFly is replaced.
		this.ziponfly = this.rawconf.getProperty("ziponfly");
		return this.ziponfly;	
	}


	public void setMaxDepth(long depth) 
	{
		this.maxdepth = depth;
	}

	public long getMaxDepth()
	{
		return this.maxdepth;
	}

	public void setTimeOut(long ms)
	{
		this.timeout = ms;
	}

	public long getTimeOut()
	{
		return this.timeout;
	}

	public int getRetry() 
	{
		return this.retrycount;
	}

	public void setRetry(int c)
	{
		this.retrycount = c;
	}

	public int getRetryDelay() 
	{
		return this.retrydelay;
	}

	public void setRetryDelay(int delay)
	{
		this.retrydelay = delay;
	}

	public void setWhiteList(String string) 
	{
		this.whitelist = string;
	}

	public String getWhiteList() 
	{
		return this.whitelist;
	}

	public void setBlackList(String string) 
	{
		this.blacklist = string;
	}
	public String getBlackList()
	{
		return this.blacklist;
	}

	public void setZipIgnoreList(String string) 
	{
		this.zipignorelist = string;
	}

	public String getZipIgnoreList() 
	{
		return this.zipignorelist;
	}
	public void setZipFolder(String string) 
	{
		this.zipfolder = string;
	}

	public String getZipFolder()
	{
		return this.zipfolder;
	}

	public void setTemplate(String string) 
	{
		this.template = string;
	}
	public String getTemplate()
	{
		// Read from the configuration on every call, so a value given to setTemplate is replaced.
		this.template = this.rawconf.getProperty("template");
		return this.template; 
	}

	public void setOverwrite(String string) 
	{
		this.overwrite = string;
	}

	public String getOverwrite() 
	{
		return this.overwrite;
	}

	public void setResume(String string) 
	{
		this.resume = string;
		if (this.rawconf.getProperties()!=null)
		{
			// Written into the configuration as well, so the next getResume returns it.
			this.rawconf.getProperties().setProperty("resume",this.resume);
		}
	}

	public String getResume() 
	{
		this.resume = this.rawconf.getProperty("resume");
		return this.resume; 
	}

	public long getResumeOffset()
	{
		return this.resumeOffset;
	}

	protected void setResumeOffset(long offset)
	{
		this.resumeOffset = offset;
	}

	public void setAuthentication(String authmode)
	{
		this.authentication = authmode;
	}

	public String getAuthentication()
	{
		return this.authentication; 
	}


	public void setTmpDir(String string)
	{
		this.tmpDir = string;
	}

	public void setTarget(List tar)
	{
		this.target = tar; 
	}

	public HashMap getParameters(String extension)
	{
		return parameters;
	}

	public void setParameters(HashMap map)
	{
		this.parameters = map;
	}

	public String getEncoding()
	{
		return this.encoding;
	}

	public String getParamFile()
	{
		return this.paramFile;
	}

	public void setEncoding(String string)
	{
		this.encoding = string;
	}

	public void setParamFile(String string)
	{
		this.paramFile = string;
	}

	public long getChunkSize()
	{
		return this.chunksize;
	}

	public void setChunkSize(long l)
	{
		this.chunksize = l;
	}

	public String getRootDir()
	{
		return rootdir;
	}

	public void setRootDir(String rootdir)
	{
		this.rootdir = rootdir;
	}

	public TFile getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(TFile rootFolder) {
		this.rootFolder = rootFolder;
	}

	public String getPassword() {
		// The property is tried first, then the resource, and each is Base64-decoded before
		// decodePBE. A value given to setPassword is never returned. getUsername follows the same
		// order.
		password = this.rawconf.decodeBase64(this.rawconf.getProperty("password"));
		if (password==null)
		{
			password = this.rawconf.decodeBase64(this.rawconf.getResource("password"));
		}
		if (password!=null)
		{
			password = this.rawconf.decodePBE(password);
		}

		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername()
	{
		username = this.rawconf.decodeBase64(this.rawconf.getProperty("username"));
		if (username==null)
		{
			username = this.rawconf.decodeBase64(this.rawconf.getResource("username"));
		}
		if (username!=null)
		{
			username= this.rawconf.decodePBE(username);
		}
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public URL getServerUrl()
	{
		return serverurl;
	}

	public void setServerUrl(URL url)
	{
		this.serverurl = url;
	}

	public TransferFilter getFilter()
	{
		return filter;
	}

	public void setFilter(TransferFilter filter)
	{
		this.filter = filter;
	}

	public String getFilterImpl() 
	{
		return this.filterimpl;
	}

	public void setFilterImpl(String filterimpl) 
	{
		this.filterimpl = filterimpl;
	}


	public Conf getRawConf()
	{
		return rawconf;
	}

	public void setRawConf(Conf rawconf)
	{
		this.rawconf = rawconf;
	}

	public TransferFileFilter getTransferFileFilter()
	{
		return this.tff;
	}


	public Object getExt()
	{
		return ext;
	}

	public void setExt(Object ext)
	{
		this.ext = ext;
	}

	public boolean isThreaded() 
	{
		return threaded;
	}

	public void setThreaded(boolean threaded) 
	{
		this.threaded = threaded;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status) 
	{
		this.status= status;
	}

	public long getLong(String text)
	{
		// Returns -1 for null or unparsable text.
		long l = -1;
		if (text!=null)
		{
			try
			{
				l = Long.parseLong(text);
			}
			catch (NumberFormatException nfe)
			{
				LogHelper.d(TAG,"Cannot parse "+text+" "+nfe.getMessage());
			}
		}
		return l;
	}


	public abstract void begin();

	public abstract void cancel();

	public abstract Object execute() throws ClientException;

	
}
