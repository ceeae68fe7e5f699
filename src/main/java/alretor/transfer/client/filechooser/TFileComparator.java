/*
 * Orders TFile entries first by type group and then, within a group, by the chosen field. Within
 * the same type, files are compared by case-insensitive name, by size, or by date, and equal sizes
 * or dates fall back to the name. Across types the order is root folders, then folders, then
 * files, then unknown entries. Up folders go first when ascending and last when descending. The
 * ascending flag changes only where up folders land, not the order inside a group.
 */
package alretor.transfer.client.filechooser;

import java.util.Comparator;

public class TFileComparator implements Comparator<TFile>{

	/**
	 * These are the values setSortField expects; any other value falls through to the name
	 * comparison.
	 */
	public static int FILENAME_SORT = 0;
	public static int SIZE_SORT = 1;
	public static int DATE_SORT = 2;

	private int sortField = TFileComparator.FILENAME_SORT;
	private boolean ascending = true;

	/**
	 * Get sort field
	 *
	 * @return Sort field.
	 */
	public int getSortField() {
		return sortField;
	}

	/**
	 * Set sort field
	 *
	 * @param sortField
	 */
	public void setSortField(int sortField) {
		this.sortField = sortField;
	}

	/**
	 * Get ascending/descending
	 *
	 * @return true if ascending
	 */
	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Set ascending
	 *
	 * @param ascending
	 */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(TFile o1, TFile o2) {
		int cmp = 0;

		// If either side is null, the result is 0, so null entries count as equal to anything.
		if (o1 != null && o2 != null) {
			//Default cmp for up folder, depends on sort order
			int defaultCmp = -1;
			// Example: when descending, UPFOLDER against FILE gives 1 and FILE against UPFOLDER
			// gives -1, which moves up folders to the end.
			if (!ascending) {
				defaultCmp = 1;
			}

			// Sort standard case
			TFile tfile1 = o1;
			TFile tfile2 = o2;
			// Example with SIZE_SORT: 10 against 20 bytes gives -1, and equal sizes compare
			// "a.txt" with "B.txt" by name, giving a negative result.
			if (tfile1.getType() == tfile2.getType()) {
				if (sortField == TFileComparator.DATE_SORT) {
					if (tfile1.getLastModified() < tfile2.getLastModified()) {
						cmp = -1;
					} else {
						if (tfile1.getLastModified() == tfile2.getLastModified()) {
							cmp = tfile1.getName().compareToIgnoreCase(tfile2.getName());
						} else {
							cmp = 1;
						}
					}
				} else if (sortField == TFileComparator.SIZE_SORT) {
					if (tfile1.getSize() < tfile2.getSize()) {
						cmp = -1;
					} else {
						if (tfile1.getSize() == tfile2.getSize()) {
							cmp = tfile1.getName().compareToIgnoreCase(tfile2.getName());
						} else {
							cmp = 1;
						}
					}
				} else {
					cmp = tfile1.getName().compareToIgnoreCase(tfile2.getName());
				}
			} else {
				// A root folder comes before every other type except an up folder, whose placement
				// depends on defaultCmp.
				if (tfile1.getType() == TFile.ROOTFOLDER) {
					if (tfile2.getType() == TFile.UPFOLDER) {
						cmp = -defaultCmp;
					} else {
						cmp = -1;
					}
				} else if (tfile1.getType() == TFile.UPFOLDER) {
					cmp = defaultCmp;
				} else if (tfile1.getType() == TFile.FOLDER) {
					if (tfile2.getType() == TFile.UPFOLDER) {
						cmp = -defaultCmp;
					} else if (tfile2.getType() == TFile.ROOTFOLDER) {
						cmp = 1;
					} else {
						cmp = -1;
					}
				} else if (tfile1.getType() == TFile.FILE) {
					if (tfile2.getType() == TFile.UPFOLDER) {
						cmp = -defaultCmp;
					} else if (tfile2.getType() == TFile.UNKNOWN) {
						cmp = -1;
					} else {
						cmp = 1;
					}
				} else if (tfile1.getType() == TFile.UNKNOWN) {
					if (tfile2.getType() == TFile.UPFOLDER) {
						cmp = -defaultCmp;
					} else {
						cmp = 1;
					}
				} else {
					// A type value outside the five constants always sorts after the other entry.
					cmp = 1;
				}
			}
		}

		return cmp;
	}
	
	/**
	 * Overriden equals
	 * @return true if equals
	 */	
	@Override
	public boolean equals(Object o) {
		//Use default
		return super.equals(o);
	}

}
