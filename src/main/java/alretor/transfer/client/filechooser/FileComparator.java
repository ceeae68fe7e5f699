/*
 * Orders FileEntry objects for display. Two entries of the same type compare by modification time,
 * size or name, depending on sortMode; ties on time or size fall back to a case-insensitive name
 * comparison. Entries of different types follow a fixed type ranking. The ascending flag only
 * decides whether type 3 goes first or last, and order within a type is never reversed here.
 */
package alretor.transfer.client.filechooser;

import java.util.Comparator;

public class FileComparator implements Comparator<FileEntry>
{
	/**
	 * Any sortMode value other than SORT_BY_SIZE or SORT_BY_DATE sorts by name.
	 */
	public static int SORT_BY_NAME=0;
	public static int SORT_BY_SIZE=1;
	public static int SORT_BY_DATE=2;
	
	private int sortMode=SORT_BY_NAME;
	private boolean ascending=true;

	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(FileEntry f1, FileEntry f2)
	{
		int result = 0;
		// A null on either side compares as equal, so nulls are left where they are rather than
		// moved to one end.
		if (f1 == null || f2 == null)
		{
			result = 0;
		}
		else if (f1.getType() == f2.getType())
		{
			// File types are the same so compare objects based on other
			// attributes
			if (sortMode == SORT_BY_DATE)
			{
				// For example, modified values of 100 and 200 give -1. Equal values go on to
				// compare the names, so "a.txt" comes before "B.txt".
				if (f1.getModified() < f2.getModified())
				{
					result = -1;
				}
				else if (f1.getModified() == f2.getModified())
				{
					result = f1.getName().compareToIgnoreCase(f2.getName());
				}
				else
				{
					result = 1;
				}
			}
			else if (sortMode == SORT_BY_SIZE)
			{
				if (f1.getSize() < f2.getSize())
				{
					result = -1;
				}
				else if (f1.getSize() == f2.getSize())
				{
					result = f1.getName().compareToIgnoreCase(f2.getName());
				}
				else
				{
					result = 1;
				}
			}
			else
			{
				result = f1.getName().compareToIgnoreCase(f2.getName());
			}
		}
		else
		{
			// Entries of type 3 go first or last depending on the sort direction,
			// the other types keep a fixed order
			int typeThreeOrder = (ascending ? -1 : 1);
			// Traced through the branches below, ascending order ranks types as 3, 2, 1, 0, -1,
			// and descending order as 2, 1, 0, -1, 3. Pairs not matched by any branch fall to the
			// last else and return 1.
			int type1 = f1.getType();
			int type2 = f2.getType();
			if (type1 == 2)
			{
				result = (type2 == 3) ? -typeThreeOrder : -1;
			}
			else if (type1 == 3)
			{
				result = typeThreeOrder;
			}
			else if (type1 == 1)
			{
				if (type2 == 3)
				{
					result = -typeThreeOrder;
				}
				else if (type2 == 2)
				{
					result = 1;
				}
				else
				{
					result = -1;
				}
			}
			else if (type1 == 0)
			{
				if (type2 == 3)
				{
					result = -typeThreeOrder;
				}
				else if (type2 == -1)
				{
					result = -1;
				}
				else
				{
					result = 1;
				}
			}
			else if (type1 == -1 && type2 == 3)
			{
				result = -typeThreeOrder;
			}
			else
			{
				result = 1;
			}
		}
		return result;
	}

	public void setSortMode(int m)
	{
		sortMode = m;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public boolean isAscending()
	{
		return this.ascending;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		// Defers to Object.equals, so two comparators are equal only if they are the same
		// instance.
		return super.equals(other);
	}
}
