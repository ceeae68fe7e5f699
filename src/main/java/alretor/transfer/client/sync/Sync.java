/*
 * Describes one configured sync job: its name, both roots and file systems, its options, and the
 * mirror mode returned by getSyncType. processMirrorStatus yields a MirrorStatus, and each of the
 * three process methods acts on a DiffReport. The MIRROR_ constants are the mode values
 * DiffReport.generate switches on.
 */
package alretor.transfer.client.sync;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;

public interface Sync {

	    public static final int MIRROR_LOCAL = 0;
	    public static final int MIRROR_REMOTE = 1;
	    public static final int MIRROR_BOTH = 2;
	    
	    public static final int CRITERIA_NAMESIZE = 1;
	    public static final int CRITERIA_NAMESIZEDATE = 2;
	    public static final int CRITERIA_NAMESIZEDATENEWEST = 3;

        String getName();

        TFile getLocalFolder();

        TFile getRemoteFolder();

        boolean isIncludeDirectories();

        boolean isDeleteDiscrepancies();
        
        int getSyncType();
        
        TFileSystem getLocalFileSystem();
        
        TFileSystem getRemoteFileSystem();
        
        MirrorStatus processMirrorStatus() throws Exception;

        void processLocalMirror(DiffReport report);
        
        void processRemoteMirror(DiffReport report);    

        void processBothMirror(DiffReport report);    
        
        boolean isCancelled();
    
        void setCancelled(boolean b);
}
