/*
 * Builds tracking events from files and can write lists of events to JSON files in the events
 * cache folder and read them back. buildTrackEvent reads the account settings saved under the
 * file's alias and fills in the user id, remote path, size and last-modified time. cacheEvents and
 * uncacheEvents share only Conf.getEventsCacheFolder(); the sending methods have empty bodies.
 */
package alretor.s3anywhere.client.s3design;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class TrackEventDispatcher  {

	 	private static final String TAG = TrackEventDispatcher.class.getName();
	
		// Event tracking is disabled.
		public static synchronized void fireTrackEvent(final TrackEvent trackEvent,   final AndroidS3Conf s3conf, final Context ctx)
		{
		}
		
		private static void cacheEvents(List<TrackEvent> events)
		{
			if(events!=null && events.size()>0)
			{		
				try
				{
						// Mark events as offline
						for(TrackEvent event: events)
						{
							// This changes the caller's own objects, so they keep the off marker
							// after the call.
							event.setAppContext("off");
						}
						String jsonStr = TrackEvent.toJSON(events);
						if(jsonStr!=null && jsonStr.length()>0)
						{
							// Adding nanoTime to the millisecond time makes names written in the
							// same millisecond differ, and sorting the names orders files by their
							// millisecond part.
							String filename = "events-" + System.currentTimeMillis() + "-"+ System.nanoTime() + ".json";
							File folder = Conf.getEventsCacheFolder();
							Conf.dumpToFile(new ByteArrayInputStream(jsonStr.getBytes("UTF-8")), new File(folder,filename).getAbsolutePath());
							
						}
					}
					catch(Exception e)
					{
						LogHelper.e(TAG,e.getMessage(),e);
					}
			}
				
		}
		
		private static List<TrackEvent> uncacheEvents()
		{
			List<TrackEvent> events  = new ArrayList<TrackEvent>();
			File folder = Conf.getEventsCacheFolder();
			// listFiles returns null for a missing folder or one that is not a directory, and that
			// case gives an empty list. Files are not deleted here, so repeated calls return the
			// same events again.
			File[] files = folder.listFiles();
			if(files!=null && files.length>0)
			{
				Arrays.sort(files);
				for(File file: files)
				{
					try
					{
						// A file that cannot be read or parsed is logged and skipped, and the
						// events from the other files are still returned.
						String jsonStr = Conf.fileToStream(file.getAbsolutePath()).toString("UTF-8");
						// Convert json string to events
						List<TrackEvent> tmpEvents = TrackEvent.fromJSON(jsonStr);
						events.addAll(tmpEvents);
						
					}
					catch(Exception e)
					{
						LogHelper.e(TAG,e.getMessage(),e);
					}
				}
				
			}
		    return events;
		   
			
		}
		
		// Event tracking is disabled.
		private static void sendTrackEvents(List<TrackEvent> events, final AndroidS3Conf s3conf,   final Context ctx)
		{
		}
		
		// Event tracking is disabled.
		public static void flushTrackEventsFromCache(final AndroidS3Conf s3conf,  final Context ctx)
		{
		}
				
		/**
		 * Returns null if the file is null, if its getExt() alias is empty, or if the settings for
		 * that alias have no extid. Attribute2 holds the size when it is not negative, and
		 * Attribute3 holds the UTC last-modified time when it is positive; otherwise each stays
		 * empty.
		 */
		public static synchronized  TrackEvent buildTrackEvent(final TFile tmpFile, String trackAction, String trackContext, final Context context) 
		{
			TrackEvent trackEvent = null;
			if(tmpFile!=null)
			{
				String alias = (String)tmpFile.getExt();
				if(alias!=null && alias.length()>0)
				{
					AndroidS3Conf tmpS3Conf = new AndroidS3Conf();
					tmpS3Conf.load(context.getSharedPreferences("s3anywhere", 0), alias);
					String uid = tmpS3Conf.getExtid();
					if(uid!=null && uid.length()>0)
					{
						trackEvent = new TrackEvent();
						trackEvent.setTrackDateTime(new Date());
						trackEvent.setTrackAction(trackAction);
						trackEvent.setTrackContext(trackContext);
						trackEvent.setUid(uid);
						String remotePath = "";
						if(tmpFile.getAbsolutePath()!=null)
						{
							// Build prefix
							String relativePath = tmpFile.toPATH();
							if(tmpFile instanceof LocalTFile)
							{
								String syncDir = tmpS3Conf.getSyncLocalDirectory();
								// When the file has a document file, only the last segment of the
								// local relative directory is stripped. Example: primary/Photos
								// gives Photos, so a path of Photos/a.jpg becomes /a.jpg and then
								// prefix + "//a.jpg".
								if(((LocalTFile)tmpFile).getDocumentFile()!=null) {
									syncDir = tmpS3Conf.getLocalRelativeDirectory();
									int ind = syncDir.lastIndexOf("/");
									if(ind>=0)
									{
										syncDir = syncDir.substring(ind+1);
									}
								}
								if(relativePath.startsWith(syncDir))
								{
									relativePath = relativePath.substring(syncDir.length());
								}
								
								String prefix = tmpS3Conf.getSyncRemoteDirectory();
								relativePath = prefix + "/" + relativePath;
							}
							remotePath = Conf.normalizeRemotePath(tmpS3Conf.getBucket() + "/" + relativePath);
						}
						trackEvent.setAttribute1(remotePath);
						if(tmpFile.getSize()>=0)
						{
							trackEvent.setAttribute2(String.valueOf(tmpFile.getSize()));
						}
						if(tmpFile.getLastModified()>0)
						{
							trackEvent.setAttribute3(TrackEvent.format(new Date(tmpFile.getLastModified())));
						}
					}
				}
			}
			return trackEvent;
		}
}
