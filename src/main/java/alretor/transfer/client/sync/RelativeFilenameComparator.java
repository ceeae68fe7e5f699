/*
 * Matches local and remote files by their paths relative to their own root folders, ignoring case,
 * and supplies the relative-path helper DiffReport uses to derive folders to create.
 */
package alretor.transfer.client.sync;

import java.util.Comparator;

import alretor.transfer.client.filechooser.TFile;

public class RelativeFilenameComparator implements Comparator {

    private static final String TAG = RelativeFilenameComparator.class.getName();

    private TFile localFolder = null;
    private TFile remoteFolder = null;

    public RelativeFilenameComparator(final TFile localFolder,
                                      final TFile remoteFolder) {
        this.localFolder = localFolder;
        this.remoteFolder = remoteFolder;
    }

    /**
     * Compares remoteRelative to localRelative, so the sign is reversed from argument order. 0
     * means the same relative path ignoring case, and a null or non-TFile argument yields 1, never
     * a match.
     */
    @Override
	public int compare(final Object local, final Object remote) {
        int ret = 1;
    	if ((local!=null) 
    			&& (remote!=null)
    			&& (local instanceof TFile)
    			&& (remote instanceof TFile)) {

    		TFile localFile = (TFile)local;
    		TFile remoteFile = (TFile)remote;
    		String localRelative = getRelative(localFile.toPATH(), localFolder.toPATH());
    		String remoteRelative = getRelative(remoteFile.toPATH(), remoteFolder.toPATH());
    		if (localFile.getType() == 1) {
    			localRelative = cleanUp(localRelative);
    		}
    		if (remoteFile.getType() == 1) {
    			remoteRelative = cleanUp(remoteRelative);
    		}
            ret = remoteRelative.compareToIgnoreCase(localRelative);
    	}
         
    	return ret;
     }

    /**
     * The path must start with base: both get backslashes turned into slashes, base's length in
     * characters is cut off, then one leading slash goes. Example: path C:\a\b\c and base C:\a\b
     * give c. A path shorter than base throws StringIndexOutOfBoundsException.
     */
    public String getRelative(final String path, final String base) {
        // Path /a/b/c
        // Base /a/b
        // Relative c
        String ret = null;
    	if ((path!=null) && (base!=null)) {
            String s = base.replace('\\', '/');
            String s1 = path.replace('\\', '/');
            ret = s1.substring(s.length(), s1.length());
    		if ((ret.startsWith("/")) && (ret.length()>0)) {
    			ret = ret.substring(1, ret.length());
    		}
    	}
    	return ret;
    }
    
    public String cleanUp(final String str) {
        String ret = str;
    	if ((str!=null) && (str.endsWith("/"))) {
    		ret = str.substring(0, str.length()-1);
    	}
    	return ret;
    }
    
}
