/*
 * Null-safe predicates that loadIcon uses to choose badges; each returns false for a null item.
 * The lock states apply only to TYPE_KEY items: for those, isLocked and isUnlocked are exact
 * opposites. isCustomKey matches the lock name "CUSTOM" in any case.
 */
package alretor.s3anywhere.icons;

public class IconStates {
	
	public static boolean isFolder(IconItem item){
		if(item!=null){
			if(item.getType()==IconItem.TYPE_FOLDER){
				return true;
			}			
		}
		return false;
	}
	
	public static boolean isAdmin(IconItem item){
		if(item!=null){
			return item.isAdmin();
		}
		return false;
	}
	
	public static boolean isCustomKey(IconItem item){
		if(item!=null){
			if(item.getType()==IconItem.TYPE_KEY && item.getLockName()!=null){
				if(item.getLockName().equalsIgnoreCase("CUSTOM")){
					return true;
				}
			}			
		}
		return false;
	}
	
	public static boolean isUnlocked(IconItem item){
		if(item!=null){
			if(item.getType()==IconItem.TYPE_KEY && item.isUnlocked()){
				return true;
			}			
		}
		return false;
	}
	
	public static boolean isLocked(IconItem item){
		if(item!=null){
			if(item.getType()==IconItem.TYPE_KEY && !item.isUnlocked()){
				return true;
			}			
		}
		return false;
	}

}
