/*
 * Result of parsing an access-control document: one owner Grant, null until set, and a grant list
 * created empty.
 */
package alretor.s3anywhere.s3api;

import java.util.ArrayList;
import java.util.List;

public class AccessControlPolicy  {
	private	Grant 			owner	=	null;
	private	List<Grant> 	grants	=	null;
	
	public AccessControlPolicy() {
		this.grants = new ArrayList<Grant>();
	}
	
	/**
	 * Returns the live list, which the parser appends to directly.
	 */
	public List<Grant> getGrants() {
		return this.grants;
	}
	public void setOwner(Grant owner) {
		this.owner = owner;
	}
	
	public Grant getOwner() {
		return this.owner;
	}
	
}
