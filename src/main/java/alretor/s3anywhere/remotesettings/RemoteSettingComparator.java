/*
 * Orders remote settings by their names, ignoring case; the sort field, direction and
 * my-files-first flag are held as settings with getters and setters.
 */
package alretor.s3anywhere.remotesettings;

import java.util.Comparator;

public class RemoteSettingComparator implements Comparator<RemoteSetting> {

	public static int NAME_SORT = 0;
	
	private int sortField = NAME_SORT;
	private boolean ascending = true;
	private boolean myFilesFirst = true;
		
	public RemoteSettingComparator(){
		super();
	}

	public int getSortField() {
		return sortField;
	}

	public void setSortField(int sortField) {
		this.sortField = sortField;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public boolean isMyFilesFirst() {
		return myFilesFirst;
	}

	public void setMyFilesFirst(boolean myFilesFirst) {
		this.myFilesFirst = myFilesFirst;
	}

	
	@Override
	public int compare(RemoteSetting o1, RemoteSetting o2) {
		int cmp = 0;
		// A null on either side counts as equal (0); otherwise "alpha" against "Beta" gives a
		// negative result.
		if(o1 != null && o2 != null){
			cmp = o1.getName().compareToIgnoreCase(o2.getName());
		}
		return cmp;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is Object identity.
		return super.equals(o);
	}


}
