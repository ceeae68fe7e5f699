/*
 * Merges a local file browser and a remote S3 file system into one FileSystem view. Entries on
 * both sides are matched by their path relative to the active profile's sync local directory and
 * sync remote directory. Listing and "search_all" search feed both sides into a MirrorStatusTask
 * and merge its deleted and new entries. Each merged entry is tagged with the profile alias, and
 * file entries get a MIME type and icon. Move, copy, delete and stream calls go to the local
 * provider, usually after toLocalFile maps the entry, while connection, sharing, roots and
 * listeners go to the remote provider. setSettings and init must run before listing or path
 * mapping.
 */
package alretor.s3anywhere.filesystem.composite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import app.s3.config.S3Config;
import app.transfer.ListingResult;
import app.transfer.MirrorStatusTask;
import app.transfer.PathComparator;
import app.transfer.TransferPlan;
import app.crypto.AppUtils;
import app.crypto.Logger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.MimeTypes;
import alretor.transfer.client.filechooser.ResultListener;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Serializable, but the context is transient, so a deserialized instance has a null context until
 * init is called again.
 */
public class CompositeFileSystem implements FileSystem, Serializable
{
  /**
   * Also passed as the display name of every status task this class creates.
   */
  private static final String logTag = CompositeFileSystem.class.getName();

  /**
   * Defaults come from the constructor; setRemoteFileSystem and setLocalFileSystem can replace
   * either provider, and all delegation reads these fields at call time.
   */
  private FileSystem remoteFs=null;
  private FileSystem localFs=null;
  private MimeTypes mimeTypes=null;

  /**
   * Passed unchanged to each MirrorStatusTask constructor.
   */
  private int sortMode = 1;
  /**
   * Passed to setTimeMode of each status task; nothing here uses it as a depth.
   */
  private int searchDepth = 3;

  /**
   * Cast to S3ProfileSettings wherever it is read, so it must hold that type.
   */
  private S3Config settings = null;

  /**
   * The local and remote folders of the last listing or search; mkDir resolves new names under
   * localDirectory.
   */
  private LocalFileEntry localDirectory = null;
  private TransferFileItem remoteDirectory = null;

  /**
   * Needed to load other profiles from shared preferences and to resolve local folders.
   */
  private transient Context context = null;

/**
 * Public constructor
 */
public CompositeFileSystem()
{
  super();
  // The MIME table is loaded once and later maps file names to content types and icon resources.
  mimeTypes = new MimeTypes();
  mimeTypes.loadExtensionMap(AppUtils.MIME_TYPES);
  remoteFs = new S3FileSystem();
  localFs = new FileBrowserImpl();
}

/**
 * Converts a FileEntry to a relative path (without the syncLocalDir / syncRemoteDir prefix)
 * @param f The FileEntry
 * @return relative path
 */
private String toRelativePath(FileEntry f)
{
  String ret = null;

  String absolutePath = f.getAbsolutePath();

  Logger.debug(logTag,"Raw Path:" + absolutePath);

  // An entry tagged with another profile's alias is mapped against that profile's sync
  // directories, loaded from the "s3anywhere" preferences; untagged entries or those with the
  // current alias use the current settings.
  S3ProfileSettings profile = ((S3ProfileSettings) getSettings());
  if (f.getTag()!=null && f.getTag() instanceof String)
  {
    String fallbackProfileID = profile.getAlias();
    if (!((String) f.getTag()).equals(fallbackProfileID))
    {
      profile = new S3ProfileSettings();
      profile.load(getContext().getSharedPreferences("s3anywhere", 0), (String) f.getTag());
    }
  }

  if (f instanceof LocalFileEntry)
  {
    // The trailing slash lets the sync folder itself match its own prefix and leave an empty
    // remainder.
    absolutePath = AppUtils.normalizePath(absolutePath + "/");

    String localDir = localFs.getFile(profile.getSyncLocalDir()).getAbsolutePath();

    // No prefix match leaves ret null, which callers read as "outside the sync directories".
    if (absolutePath.startsWith(localDir))
    {
      ret = absolutePath.substring(localDir.length(), absolutePath.length());
    }

    Logger.debug(logTag, "[Local] Relative path: " + ret);
  }
  else
  {
    absolutePath = AppUtils.collapseSlashes(absolutePath + "/");

    String basePath = profile.getSyncRemoteDir();
    basePath = AppUtils.collapseSlashes(basePath);

    if (absolutePath.startsWith(basePath))
    {
      ret = absolutePath.substring(basePath.length(), absolutePath.length());
    }

    Logger.debug(logTag,"[Remote] Relative path: " + ret);
  }

  // The remainder is made absolute and loses a trailing slash: "docs/" becomes "/docs/" and then
  // "/docs", while the sync root's empty remainder becomes "/" and then "".
  if (ret!=null)
  {
    ret = AppUtils.collapseSlashes("/"+ret);
    if (ret.endsWith("/"))
    {
      ret = ret.substring(0, ret.length() - 1);
    }
  }

  return ret;
}

/**
 * The entry's parent folder is found through its own provider, and the entry's name is appended
 * to that folder's relative path. The result is null when getParentFolder or toRelativePath gives
 * null.
 */
private String resolvePath(FileEntry selectedFile)
{
  String ret = null;
  String fileName = selectedFile.getName();

  FileEntry selectedFolder = getParentFolder(selectedFile);
  if (selectedFolder!=null)
  {
    ret = toRelativePath(selectedFolder);
    if (ret!=null)
    {
      // Local paths go through normalizePath and remote ones only through collapseSlashes,
      // matching how toRelativePath treats each kind.
      if (selectedFile instanceof LocalFileEntry)
      {
        ret = ret + "/" + fileName;
        ret = AppUtils.normalizePath(ret);
      }
      else
      {
        ret = ret + "/" + fileName;
        ret = AppUtils.collapseSlashes(ret);
      }
    }
  }

  return ret;
}

/**
 * Type 0 entries are resolved by name under their parent folder, and all other types directly. A
 * null entry gives null.
 */
private String buildPath(FileEntry selectedFile)
{
  if (selectedFile!=null)
  {
    // Files are resolved through their parent folder
    if (selectedFile.getType() == 0)
    {
      return resolvePath(selectedFile);
    }
    else
    {
      return toRelativePath(selectedFile);
    }
  }
  return null;
}

@Override
public Map<String, String> getProperties()
{
  return remoteFs.getProperties();
}

@Override
public Bitmap loadThumbnail(FileEntry f)
{
  // The local provider is asked first; the remote one is asked only when the local provider
  // returns null.
  Bitmap ret = localFs.loadThumbnail(f);
  if (ret==null)
  {
    ret = remoteFs.loadThumbnail(f);
  }
  return ret;
}

@Override
public Object share(List<FileEntry> files, Object paramObject)
{
  return remoteFs.share(files, paramObject);
}

@Override
public List<FileEntry> search(FileEntry folder, String term, String searchPath, boolean ignoresb, String type,
    List fileEntries, String mode)
{
  List<FileEntry> ret = null;

  // A null mode is treated as "search_all"; a mode matching none of the three names leaves ret
  // null.
  if (mode == null)
  {
    mode = "search_all";
  }
  if (mode.equalsIgnoreCase("search_all"))
  {
      // The local side searches the folder's local counterpart, while remoteDirectory changes only
      // when the folder is a remote item.
      localDirectory = toLocalFile(folder);
      if (folder instanceof TransferFileItem)
      {
          remoteDirectory = (TransferFileItem) folder;
      }

      List<FileEntry> syncedFiles = new ArrayList<FileEntry>();

      List<FileEntry> deletedFiles = null;
      List<FileEntry> newFiles = null;
      List<FileEntry> remoteFiles = null;
      List<FileEntry> localFiles = null;

      try
      {
          // The remote side is searched only while the profile is online; a failure is logged and
          // treated as an empty remote result, so local matches are still returned.
          if (AppUtils.isOnlineAndNetwork((S3ProfileSettings) this.settings, this.context))
          {
              remoteFiles = remoteFs.search(folder, term, searchPath, ignoresb, type,
                      fileEntries, null);

          }
      }
      catch (Exception exSync)
      {
          Logger.error(logTag, exSync.getMessage(), exSync);
      }

      if (remoteFiles == null)
      {
          remoteFiles = new ArrayList<FileEntry>();
      }
      localFiles = localFs.search(localDirectory, term, searchPath, ignoresb, type,
              fileEntries, null);

      if (localFiles == null)
      {
          localFiles = new ArrayList<FileEntry>();
      }

      // Both result lists are handed to the task through setLocalEntries and setRemoteEntries, and
      // its result is worked out from them without recursion, including folders and ignoring
      // errors.
      MirrorStatusTask statusTask = new MirrorStatusTask(localFs, localDirectory, remoteFs, folder,
              sortMode);
      statusTask.setAllowUpload(true);
      statusTask.setRecursive(false);
      statusTask.setTimeMode(searchDepth);
      statusTask.setKeepListings(true);
      statusTask.setIncludeDirectories(true);
      statusTask.setIgnoreErrors(true);
      statusTask.setContext(getContext());
      statusTask.setDisplayName(logTag);
      statusTask.setLocalEntries(localFiles);
      statusTask.setRemoteEntries(remoteFiles);

      new TransferPlan().setName(statusTask.getName());
      try
      {
          ListingResult result = statusTask.getResult();
          deletedFiles = result.getDeletedFiles();
          newFiles = result.getNewFiles();

          // Deleted entries go in first, and a new entry whose path compares equal to a deleted
          // one is dropped, so such a path appears once, as the deleted entry. With deleted [a]
          // and new [a, b], the result is [a(deleted), b].
          syncedFiles.addAll(deletedFiles);

          PathComparator localPathComparator = new PathComparator(toLocalFile(folder), folder);
          for (FileEntry f : newFiles)
          {
              boolean isDeleted = false;
              for (FileEntry df : deletedFiles)
              {
                  if (localPathComparator.compare(f, df) == 0)
                  {
                      isDeleted = true;
                      break;
                  }
              }
              if (!isDeleted)
              {
                  syncedFiles.add(f);
              }
          }

          // The alias tag makes later toRelativePath and toLocalFile calls map each entry with
          // this profile.
          for (FileEntry entry : syncedFiles)
          {
              if (entry instanceof LocalFileEntry)
              {
                  ((LocalFileEntry) entry)
                          .setTag(((S3ProfileSettings) getSettings()).getAlias());
              }
              else if (entry instanceof TransferFileItem)
              {
                  ((TransferFileItem) entry).setUserData(((S3ProfileSettings) getSettings()).getAlias());
              }

              // Only type 0 entries get a MIME type from their name and an icon from that MIME
              // type.
              if (entry.getType() == 0)
              {
                  if (entry instanceof LocalFileEntry)
                  {
                      ((LocalFileEntry) entry)
                              .setMimeType(mimeTypes.getContentTypeFor(entry.getName()));
                      ((LocalFileEntry) entry)
                              .setIcon(mimeTypes.getIconResource(entry.getMimeType()));

                  }
                  else if (entry instanceof TransferFileItem)
                  {
                      ((TransferFileItem) entry)
                              .setMimeType(mimeTypes.getContentTypeFor(entry.getName()));
                      ((TransferFileItem) entry)
                              .setIconResId(mimeTypes.getIconResource(entry.getMimeType()));
                  }
              }
          }
      }
      catch (Exception exSync)
      {
          Logger.error(logTag, exSync.getMessage(), exSync);
      }

      ret = syncedFiles;
  }
  else if (mode.equalsIgnoreCase("search_device"))
  {
    // Device-only search runs under the local counterpart of the folder; remote-only search uses
    // the folder as given.
    ret = localFs.search(toLocalFile(folder), term, searchPath, ignoresb, type, fileEntries, null);
  }
  else if (mode.equalsIgnoreCase("search_remote"))
  {
    ret = remoteFs.search(folder, term, searchPath, ignoresb, type, fileEntries, null);
  }

  //Force Read-only access for online mode
  if (ret!=null && "online".equals(((S3ProfileSettings)this.settings).getSyncConnectMode()))
  {
      for (FileEntry file : ret)
      {
          file.setSyncType(-1);
      }
  }

  return ret;
}

/**
 * Lists one folder merged from both sides: the parent's relative path locates the matching local
 * and remote folders, and a status task lists and compares them. The merged entries are tagged and
 * given icons, and folders may get custom thumbnails. In online mode every entry is made
 * read-only, and a preselected chooser entry takes the status of its listed match. Exceptions from
 * the status task propagate to the caller.
 */
protected List<FileEntry> listChildren(FileEntry parent, boolean isSyncMode) throws Exception
{

    List<FileEntry> ret = null;

    String localRootFolderPath;
    String remoteRootFolderPath;

    remoteRootFolderPath = ((S3ProfileSettings) getSettings()).getSyncRemoteDir();
    remoteRootFolderPath = AppUtils.collapseSlashes(remoteRootFolderPath);

    localRootFolderPath = ((S3ProfileSettings) getSettings()).getSyncLocalDir();

    // With remote root "/bucket/sync" and relative path "/docs", the remote folder becomes
    // "/bucket/sync/docs" and the local one is resolved as "/docs" under the local root.
    String relativePath = toRelativePath(parent);
    if (relativePath!=null) {
        FileEntry localRoot = localFs.getFile(localRootFolderPath);
        localDirectory = (LocalFileEntry) FileBrowserImpl.resolveItem(this.context,localRoot, relativePath);
        localDirectory.setTag(((S3ProfileSettings) getSettings()).getAlias());

        String remotePath = AppUtils.collapseSlashes(remoteRootFolderPath + relativePath);
        // The remote folder item copies the parent's name, modification time, size and type, with
        // only its path rebuilt under the remote root.
        remoteDirectory = new TransferFileItem(remotePath, parent.getName(), parent.getModified() , parent.getSize(), parent.getType());
        remoteDirectory.setUserData(((S3ProfileSettings) getSettings()).getAlias());
    }

      Logger.debug(logTag,"Local Directory:"  + localDirectory.getAbsolutePath());
      Logger.debug(logTag,"Remote Directory:" + remoteDirectory.getAbsolutePath());


      // No entry lists are preset here, so the task lists both folders itself.
      MirrorStatusTask statusTask = new MirrorStatusTask(localFs, localDirectory, remoteFs, remoteDirectory, sortMode);
      statusTask.setAllowUpload(true);
      statusTask.setRecursive(false);
      statusTask.setTimeMode(searchDepth);
      statusTask.setKeepListings(true);
      statusTask.setIncludeDirectories(true);
      statusTask.setIgnoreErrors(true);
      statusTask.setContext(getContext());

      statusTask.setDisplayName(logTag);

      new TransferPlan().setName(statusTask.getName());
      ListingResult result = statusTask.getResult();

      ArrayList<FileEntry> syncedFiles = new ArrayList<>();

      List<FileEntry> deletedFiles = result.getDeletedFiles();
      List<FileEntry> newFiles = result.getNewFiles();

      // Same merge as in search: deleted entries first, and new entries sharing a path with a
      // deleted one are left out.
      syncedFiles.addAll(deletedFiles);

      PathComparator localPathComparator = new PathComparator(localDirectory, remoteDirectory);
      for (FileEntry f : newFiles) {
          boolean isDeleted = false;
          for (FileEntry df : deletedFiles) {
              if (localPathComparator.compare(f, df) == 0) {
                  isDeleted = true;
                  break;
              }
          }
          if (!isDeleted) {
              syncedFiles.add(f);
          }
      }

      for (FileEntry entry : syncedFiles)
      {
          if (entry instanceof LocalFileEntry)
          {
              ((LocalFileEntry) entry)
                      .setTag(((S3ProfileSettings) getSettings()).getAlias());
          }
          else if (entry instanceof TransferFileItem)
          {
              ((TransferFileItem) entry).setUserData(((S3ProfileSettings) getSettings()).getAlias());
          }

          if (entry.getType() == 0)
          {
              if (entry instanceof LocalFileEntry)
              {
                  ((LocalFileEntry) entry)
                          .setMimeType(mimeTypes.getContentTypeFor(entry.getName()));
                  ((LocalFileEntry) entry)
                          .setIcon(mimeTypes.getIconResource(entry.getMimeType()));

              }
              else if (entry instanceof TransferFileItem)
              {
                  ((TransferFileItem) entry)
                          .setMimeType(mimeTypes.getContentTypeFor(entry.getName()));
                  ((TransferFileItem) entry)
                          .setIconResId(mimeTypes.getIconResource(entry.getMimeType()));
              }
          }
          else if (entry.getType() == 1)
          {

              // Custom folder icons apply only when the profile's overall custom icon setting
              // equals "true" in any case. The folder's local counterpart is then searched for a
              // ".folder" or ".notext.folder" image file.
              List<FileEntry> tmpfiles = null;
              if (this.settings!=null && ((S3ProfileSettings) this.settings).getSyncCustomIconsOverall()!=null && ((S3ProfileSettings) this.settings).getSyncCustomIconsOverall().equalsIgnoreCase("true"))
              {
                  LocalFileEntry localEntry = toLocalFile(entry);
                  String regex2 = "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$";
                  tmpfiles = localFs.search(localEntry, null, regex2, false, null, null, null);
              }

              if (tmpfiles != null && tmpfiles.size() >= 1)
              {
                  // The first matching file is decoded, and the stream is closed in the finally
                  // block even when decoding throws.
                  InputStream is = localFs.openInput(tmpfiles.get(0));
                  Bitmap bitmap;
                  try
                  {
                      bitmap = BitmapFactory.decodeStream(is);
                  }
                  finally
                  {
                      if (is!=null)
                      {
                          is.close();
                      }
                  }
                  // A file that does not decode leaves the thumbnail unset, but its name still
                  // drives the "notext" handling below.
                  if (bitmap!=null)
                  {
                      if (entry instanceof LocalFileEntry)
                      {
                          ((LocalFileEntry) entry).setThumbnail(bitmap);
                      }
                      else
                      {
                          ((TransferFileItem) entry).setThumbnail(bitmap);
                      }
                  }

                  // A "notext" image also blanks the alternate name and sets two numeric fields to
                  // -1: modified time and size hint for local entries, offset and resume offset
                  // for remote ones.
                  if (tmpfiles.get(0).getName().indexOf("notext") != -1)
                  {
                      if (entry instanceof LocalFileEntry)
                      {
                          ((LocalFileEntry) entry).setAlternateName("");
                          ((LocalFileEntry) entry).setModifiedTime(-1L);
                          ((LocalFileEntry) entry).setSizeHint(-1L);
                      }
                      else
                      {
                          ((TransferFileItem) entry).setAlternateName("");
                          ((TransferFileItem) entry).setOffset(-1L);
                          ((TransferFileItem) entry).setResumeOffset(-1L);
                      }
                  }
              }
          }
      }


      ret = syncedFiles;

  //Force Read-only access for online mode
  if ("online".equals(((S3ProfileSettings)this.settings).getSyncConnectMode()))
  {
      for (FileEntry file : ret)
      {
          file.setSyncType(-1);
      }
  }


  // The chooser state holds one entry under this class's name. The first listed entry with the
  // same absolute path copies its unified status onto that entry.
  ChooserState state = ChooserState.getInstance();
  FileEntry preselected = state.getFileEntry(CompositeFileSystem.class.getName());
  if (preselected!=null)
  {
      for (FileEntry file : ret)
      {
          if (file.getAbsolutePath().equals(preselected.getAbsolutePath()))
          {
              preselected.setUnifiedStatus(file.getUnifiedStatus());
              break;
          }
      }
  }

  return ret;
}

@Override
public FileEntry resolveChild(FileEntry parent, String name)
{
  return localFs.resolveChild(parent, name);
}

@Override
public void setHandler(Handler progressHandler)
{
  // Both providers get the same progress handler.
  localFs.setHandler(progressHandler);
  remoteFs.setHandler(progressHandler);
}

public void setSettings(S3Config settings)
{
  this.settings = settings;
}

public void setLocalFileSystem(FileSystem localFs)
{
  this.localFs = localFs;
}

@Override
public void addListener(ResultListener listener)
{
  remoteFs.addListener(listener);
}

@Override
public boolean moveTo(FileEntry from, FileEntry to)
{
  boolean ret;

  // Every branch moves through the local provider. Remote sources are mapped with toLocalFile, and
  // targets go through toTargetFile, which can build a local path that does not exist yet.
  if (from instanceof TransferFileItem && to instanceof TransferFileItem)
  {
    ret = localFs.moveTo(toLocalFile(from), toTargetFile(to));
  }
  else if (from instanceof LocalFileEntry && to instanceof LocalFileEntry)
  {
    // A local target is rewrapped as a remote item with the same path, name, time, size and type
    // before toTargetFile maps it.
    TransferFileItem sourceEntry = new TransferFileItem(to.getAbsolutePath(), to.getName(), to.getModified(), to.getSize(), to.getType());
    ret = localFs.moveTo(from, toTargetFile(sourceEntry));
  }
  else if (from instanceof TransferFileItem && to instanceof LocalFileEntry)
  {
    TransferFileItem sourceEntry = new TransferFileItem(to.getAbsolutePath(), to.getName(), to.getModified(), to.getSize(), to.getType());
    ret = localFs.moveTo(toLocalFile(from), toTargetFile(sourceEntry));
  }
  else
  {
    ret = localFs.moveTo(toLocalFile(from), toLocalFile(to));
  }

  return ret;
}


/**
 * The local file for a move target. When no local mapping exists, the target is built from the
 * sync local directory plus the target's relative path.
 */
private LocalFileEntry toTargetFile(FileEntry to)
{
  LocalFileEntry targetEntry = toLocalFile(to);
  // buildPath runs only when no existing local file matches the target.
  String relativePath = targetEntry==null ? buildPath(to) : null;
  if (relativePath!=null)
  {
    // The sync local directory and the relative path are joined with a slash, so "/sdcard/Sync"
    // and "/docs/a.txt" give "/sdcard/Sync//docs/a.txt" before normalizePath.
    String pathItem = ((S3ProfileSettings)settings).getSyncLocalDir() + "/" + relativePath;
    pathItem = AppUtils.normalizePath(pathItem);
    targetEntry = new LocalFileEntry( pathItem, to.getName(), to.getModified(), to.getSize(), to.getType(), to.getIcon(), to.isExternalForm(),to.toPATH());
  }
  return targetEntry;
}

@Override
public boolean delete(FileEntry entry, boolean recursive, int flags)
{
  // The local counterpart is deleted; an entry outside the sync directories maps to null, and that
  // null is passed on.
  return localFs.delete(toLocalFile(entry), recursive, flags);
}

@Override
public boolean abort()
{
  return remoteFs.abort();
}

@Override
public int getSystemIcon(FileEntry entry)
{
  // -1 from the local provider means no icon, and only then is the remote provider asked.
  int ret = localFs.getSystemIcon(entry);
  if (ret==-1)
  {
    ret = remoteFs.getSystemIcon(entry);
  }
  return ret;
}

public Context getContext()
{
  return context;
}

@Override
public Object toggleExcludeSync(List<FileEntry> list)
{
  return remoteFs.toggleExcludeSync(list);
}

@Override
public Object unshare(List<FileEntry> files, Object paramObject)
{
  return remoteFs.unshare(files, paramObject);
}

@Override
public Object getAttribute(FileEntry entry, String name)
{
  return localFs.getAttribute(entry, name);
}

@Override
public void init(Context context)
{
  // The context is stored after both providers are initialised; profile loading and local folder
  // resolution read it.
  localFs.init(context);
  remoteFs.init(context);
  this.context = context;
}

public void setRemoteFileSystem(FileSystem remoteFs)
{
  this.remoteFs = remoteFs;
}


@Override
public void removeListener(ResultListener listener)
{
  remoteFs.removeListener(listener);
}

@Override
public boolean isSupported(int operation)
{
  // Operation codes 4, 5, 7, 10, 11, 15 and 16 are reported unsupported; every other code is
  // supported.
  return operation != 7 && operation != 4 && operation != 10 && operation != 11 && operation != 15 && operation != 16 && operation != 5;
}


@Override
public boolean copyTo(FileEntry from, FileEntry to)
{
  boolean ret;

  // Copies also run on the local provider, but targets go only through toLocalFile, so no new
  // target path is built.
  if (from instanceof TransferFileItem && to instanceof TransferFileItem)
  {
    ret = localFs.copyTo(toLocalFile(from), toLocalFile(to));
  }
  else if (from instanceof LocalFileEntry && to instanceof LocalFileEntry)
  {
    ret = localFs.copyTo(from, to);
  }
  else if (from instanceof TransferFileItem && to instanceof LocalFileEntry)
  {
    // The target is a local folder already
    ret = localFs.copyTo(toLocalFile(from), to);
  }
  else
  {
    ret = localFs.copyTo(toLocalFile(from), toLocalFile(to));
  }

  return ret;
}


@Override
public FileEntry findFile(FileEntry parent, String name)
{
  return localFs.findFile(parent, name);
}

@Override
public boolean isConnected()
{
  return remoteFs.isConnected();
}

@Override
public boolean mkDir(FileEntry file)
{
  // Success means resolveItem returned an entry for the name under the last listed local folder.
  return FileBrowserImpl.resolveItem(this.context,localDirectory, file.getName()) != null;
}

@Override
public InputStream openInput(FileEntry srcEntry) throws FileNotFoundException
{
  // The entry is passed to the local provider without mapping, so it must already be a local
  // entry.
  return localFs.openInput(srcEntry);
}

@Override
public OutputStream openOutput(FileEntry destEntry, String strMode) throws FileNotFoundException
{
  return localFs.openOutput(destEntry, strMode);
}

@Override
public ArrayList<FileEntry> resolveAll(List<String> path)
{
  return remoteFs.resolveAll(path);
}

public LocalFileEntry getLocalDirectory()
{
  return localDirectory;
}

@Override
public boolean isTopDirectory(FileEntry delEntry)
{
  // Local entries go to the local provider and remote items to the remote one; any other entry
  // type gives false.
  FileSystem provider = null;
  if (delEntry instanceof LocalFileEntry)
  {
    provider = localFs;
  }
  else if (delEntry instanceof TransferFileItem)
  {
    provider = remoteFs;
  }
  if (provider!=null)
  {
    return provider.isTopDirectory(delEntry);
  }
  return false;
}


@Override
public String getDisplayPath(FileEntry entry)
{
  FileSystem provider = null;
  if (entry instanceof LocalFileEntry)
  {
    provider = localFs;
  }
  else if (entry instanceof TransferFileItem)
  {
    provider = remoteFs;
  }
  if (provider!=null)
  {
    return provider.getDisplayPath(entry);
  }
  return null;
}

public TransferFileItem getRemoteDirectory()
{
  return remoteDirectory;
}

@Override
public MimeTypes getMimeTypes()
{
  return mimeTypes;
}

@Override
public List<FileEntry> listFolder(FileEntry parent)
{
  List<FileEntry> ret = new ArrayList<FileEntry>();
  try
  {
    // The two-argument form does the work.
    ret = listChildren(parent, false);
  }
  catch (Exception ignore)
  {
    // Listing failures yield an empty list
  }
  return ret;
}

@Override
public List<FileEntry> listChildren(FileEntry parent) throws Exception
{
  return listChildren(parent, true);
}

@Override
public FileEntry getUpDirectory(FileEntry file)
{
  FileSystem provider = null;
  if (file instanceof LocalFileEntry)
  {
    provider = localFs;
  }
  else if (file instanceof TransferFileItem)
  {
    provider = remoteFs;
  }
  if (provider!=null)
  {
    return provider.getUpDirectory(file);
  }
  return null;
}

@Override
public void cancelSearch()
{

  try
  {
    // The remote search is cancelled first; if that throws, the local cancel is skipped and the
    // error is logged.
    remoteFs.cancelSearch();
    localFs.cancelSearch();
  }
  catch (Exception ignore)
  {
    Logger.error(logTag, ignore.getMessage(), ignore);
  }
}

public S3Config getSettings()
{
  return settings;
}

@Override
public FileEntry getParentFolder(FileEntry entry)
{
  // Dispatch by entry class as in isTopDirectory, with null for other entry types.
  FileSystem provider = null;
  if (entry instanceof LocalFileEntry)
  {
    provider = localFs;
  }
  else if (entry instanceof TransferFileItem)
  {
    provider = remoteFs;
  }
  if (provider!=null)
  {
    return provider.getParentFolder(entry);
  }
  return null;
}

public LocalFileEntry toLocalFile(FileEntry f)
{
  // Profile selection matches toRelativePath, so a tagged entry resolves under its own profile's
  // local directory.
  S3ProfileSettings profile = ((S3ProfileSettings) getSettings());
  if (f.getTag()!=null && f.getTag() instanceof String)
  {
    String fallbackProfileID = profile.getAlias();
    if (!((String) f.getTag()).equals(fallbackProfileID))
    {
      profile = new S3ProfileSettings();
      profile.load(getContext().getSharedPreferences("s3anywhere", 0), (String) f.getTag());
    }
  }

  FileEntry rootLocalFolder = localFs.getFile(profile.getSyncLocalDir());
  String relativePath = AppUtils.normalizePath(buildPath(f));
  FileEntry ret = null;
  // An entry outside the sync directories has no local file
  if (relativePath==null)
  {
    return null;
  }
  // An empty relative path means the entry is the sync root itself, so the root folder is returned
  // without a lookup.
  if (relativePath.length()>0)
  {
    ret = localFs.findFile(rootLocalFolder, relativePath);
  }
  else
  {
    ret = rootLocalFolder;
  }
  // The cast relies on the local provider returning LocalFileEntry instances.
  return (LocalFileEntry)ret;
}

@Override
public FileEntry getFile(String path)
{
  // Path lookup, roots and home all come from the remote provider.
  return remoteFs.getFile(path);
}

@Override
public List<FileEntry> listRoots()
{
  return remoteFs.listRoots();
}

@Override
public FileEntry getHome()
{
  return remoteFs.getHome();
}
}
