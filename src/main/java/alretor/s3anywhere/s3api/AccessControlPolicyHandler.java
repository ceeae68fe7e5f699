/*
 * Builds an AccessControlPolicy from an S3 access-control XML document as a SAX parser walks it.
 * Each leaf's text goes into the shared fields for ID, DisplayName, URI and Permission. Closing an
 * Owner or Grantee turns those fields into a Grant, and closing a Grant attaches the last
 * Permission and appends it. Elements are matched on localName, ignoring case, so the parser must
 * report local names.
 */
package alretor.s3anywhere.s3api;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AccessControlPolicyHandler extends DefaultHandler  {
	private	String 	granteeId			=	null;
	private String 	displayName			=	null;
	private String 	uri					=	null;
	private String 	xsiType				=	null;
	private String	permission			=	null;
	
	private Grant		grantee			=	null;
	
	private boolean		capturing		= 	false;
	private StringBuffer textBuffer		=	null;
	
	private AccessControlPolicy	policy	=	null;

	public AccessControlPolicyHandler() {}
	
	/**
	 * Null until an AccessControlPolicy element has started.
	 */
	public AccessControlPolicy getPolicy() {
		return policy;
	}
	
	public void characters(char ch[], int start, int length) {
		if(this.capturing & this.textBuffer!=null) {
			this.textBuffer.append(new String(ch, start, length));
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
		if(localName.equalsIgnoreCase("ID")) {
			if(this.textBuffer!=null) {
				this.granteeId = this.textBuffer.toString();
			}
		} else 
		if(localName.equalsIgnoreCase("DisplayName")) {
			if(this.textBuffer!=null) {
				this.displayName = this.textBuffer.toString();
			}
		} else
		if(localName.equalsIgnoreCase("URI")) {
			if(this.textBuffer!=null) {
				this.uri = this.textBuffer.toString();
			}
		} else 
		if(localName.equalsIgnoreCase("Permission")) {
			if(this.textBuffer!=null) {
				this.permission = this.textBuffer.toString();
			}
		} else
		if(localName.equalsIgnoreCase("Owner")) {
			// An Owner or Grantee without an xsi:type attribute defaults to CanonicalUser.
			if(this.xsiType==null) {
				this.xsiType="CanonicalUser";
			}
			Grant owner = new Grant(this.granteeId, this.displayName, this.uri, this.xsiType);
			this.policy.setOwner(owner);
		} else
		if(localName.equalsIgnoreCase("Grantee")) {
			if(this.xsiType==null) {
				this.xsiType="CanonicalUser";
			}
			this.grantee = new Grant(this.granteeId, this.displayName, this.uri, this.xsiType);
		} else
		if(localName.equalsIgnoreCase("Grant")) {
			// Permission follows Grantee inside Grant, so both are set by now; a Grant with no
			// Grantee is dropped.
			if(this.grantee!=null) {
				this.grantee.setPermission(this.permission);
				this.policy.getGrants().add(this.grantee);
			}
		}
		// Text between a closing tag and the next opening tag is ignored.
		this.capturing = false;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		this.textBuffer = new StringBuffer();
		this.capturing = true;
		if(localName.equalsIgnoreCase("AccessControlPolicy") ) {
			this.policy = new AccessControlPolicy();
		} else 
		if(localName.equalsIgnoreCase("Grantee")||localName.equalsIgnoreCase("Owner") ) {
			// Clears values left by the previous Owner or Grantee, so child elements that are
			// absent here come out null.
			this.xsiType = null;
			this.displayName = null;
			this.granteeId = null;
			this.uri = null;
			this.permission = null;
			this.grantee = null;
			if(attrs!=null) {
				// Looked up by qualified name, so it is found only when the prefix is literally
				// xsi.
				this.xsiType = attrs.getValue("xsi:type");
			}
		}
	}
}
