/*
 * Binds files to list rows built from TFileView and counts how many files a selection expands to.
 * getView creates a TFileView for a new row and refreshes a recycled one in place. getAmount uses
 * the inner FolderInfo, which walks directories through the adapter's fs, to replace each selected
 * directory with the number of files under it.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;

public class TFileListAdapter extends TFileAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = TFileListAdapter.class.getName();
	
	public TFileListAdapter(Context context, TFileSystem fs) {
		super(context, fs);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TFileView view = null;
		if (convertView == null) {
			view = new TFileView(context, fs, items.get(position), decorator);
		}else if (convertView instanceof TFileView){
			view = (TFileView) convertView;
			if (position < items.size()){
				view.updateContent(items.get(position));
			}
		}
		return view;
	}
	
	/**
	 * Each entry counts once, then a directory's 1 is swapped for its recursive count: [a.txt, a
	 * dir holding 3 files] gives 2 - 1 + 3 = 4, and an empty dir alone gives 0. A null list gives
	 * 0.
	 */
	public long getAmount(List<TFile> files){
		long amount = 0;
		if (files != null) {
			amount = files.size();
			Iterator<TFile> it = files.iterator();
			while (it.hasNext()) {
				TFile file = (TFile) it.next();
				// Type 1: directory, replaced by the number of files it contains
				if (file.getType() == 1) {
					FolderInfo fi = new FolderInfo();
					fi.countFiles(file);
					amount = amount - 1 + fi.getItems();
				}
			}
		}
		return amount;
	}

	class FolderInfo {
		private long items = 0;
		private long initialitems = 0;
		private long size = 0;
		private TFile folder = null;
		
		public long getItems(){
			return this.items;
		}
		
		public long getSize(){
			return this.size;
		}
		
		public TFile getFolder(){
			return this.folder;
		}
		
		/**
		 * Clears the counters before walking, then records the total in initialitems so reset can
		 * restore it after removeFile decrements. size sums getSize of each counted file.
		 */
		public void countFiles(TFile directory) {
			items = 0;
			size = 0;
			folder = directory;
			countFilesRecursively(directory);
			initialitems = items;
		}

		public void removeFile(TFile f) {
			items --;
		}

		private void countFilesRecursively(TFile file) {
			if (file.getType() == 1) {
				List<TFile> files = fs.listFiles(file);
				if(files != null){
					for (int i=0 ; i < files.size() ; i++){
						TFile f = (TFile) files.get(i);
						if (file.getType() == 1) {
							countFilesRecursively(f);
						} else {
							items++;
							size += f.getSize();
						}
					}
				}
			} else {
				items++;
				size += file.getSize();
			}
		}
		
		public void reset(){
			items = initialitems;		
		}
	}
}
