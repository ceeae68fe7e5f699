/*
 * Orders IconItems by name, ignoring case; if either item is null, the pair compares as equal (0).
 */
package alretor.s3anywhere.icons;

import java.util.Comparator;

public class ItemNameComparator implements Comparator<IconItem> {
	public int compare(IconItem v1, IconItem v2) {
		int result = 0;
		if(v1!=null && v2!=null){
		    result = v1.getName().compareToIgnoreCase(v2.getName());
		}
		return result;
	}

	public boolean equals(Object arg0) {
		return super.equals(arg0);
	} 
}
