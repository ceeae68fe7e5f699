package alretor.transfer.client.filechooser;

import java.util.ArrayList;
import java.util.List;

/**
 * Clipboard
 */
public class TFileClipBoard {
	
	private List<TFile> files = null;
	private boolean cut = false;
	
	public TFileClipBoard() {
		files = new ArrayList<TFile>();
	}
	
	/**
	 * Cut operation
	 * @param filesToCut
	 */
	public void cut(List<TFile> filesToCut) {
		// Replaces rather than merges. Elements are copied into the clipboard's own list.
		files.clear();
		files.addAll(filesToCut);
		cut = true;
	}

	/**
	 * Copy operation
	 * @param filesToCopy
	 */
	public void copy(List<TFile> filesToCopy) {
		files.clear();
		files.addAll(filesToCopy);
		cut = false;
	}
	
	/**
	 * Get TFile
	 * @return list of file
	 */
	public List<TFile> getItems() {
		// Return list
		return files;
	}
	
	/**
	 * Cut
	 * @return true / false if file is cut
	 */
	public boolean isCut() {
		return cut;
	}

	/**
	 * Clean up if cut
	 */
	public void clean() {
		// Only a cut is emptied; copied files stay available.
		if (cut) {
			files.clear();
			cut = false;
		}		
	}
 
}
