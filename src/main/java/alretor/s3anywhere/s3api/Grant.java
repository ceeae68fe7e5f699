/*
 * Holds one principal from an access-control document: its id, display name, URI and xsi:type,
 * plus the permission it was granted.
 */
package alretor.s3anywhere.s3api;

public class Grant  {
	private	String 	displayName	=	null;
	private	String 	id			=	null;
	private	String 	uri			=	null;
	private	String 	type		=	null;
	
	/**
	 * Set after construction and only for grants; an owner Grant keeps it null.
	 */
	private String		permission	=	null;
	
	public Grant(String id, String displayName, String uri, String xsiType) {
		this.id=id;
		this.displayName=displayName;
		this.uri=uri;
		this.type=xsiType;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setPermission(String permission) {
		this.permission = permission;
	}
	
	public String getId() {
		return id;
	}

	public String getPermission() {
		return permission;
	}

	public String getUri() {
		return uri;
	}

	public String getType() {
		return type;
	}
	
}
