/*
 * Turns SAX callbacks for an access-control-policy XML document into an AccessControlPolicy object
 * that callers fetch with getACP after parsing. startElement clears the text buffer for every
 * element. At an Owner or Grantee start tag it also clears the per-party fields and reads
 * xsi:type. endElement copies the buffered text into the field named by the tag. Closing an Owner
 * builds and sets the owner, closing a Grantee builds a pending Grant, and closing a Grant adds
 * that pending grantee with its permission to the policy's grant list.
 */
package alretor.s3anywhere.client.filechooser.s3;

import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.s3anywhere.s3api.Grant;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Access Control Policy Handler implementation (ACL manipulation).
 *  
 */
public class AccessControlPolicyHandler extends DefaultHandler {

  /***************************************************************************
   * CONSTANTS
   **************************************************************************/
  public static final String ACCESSCONTROLPOLICY = "AccessControlPolicy";
  /**
   * Element and attribute names shared with AccessPolicyControlXMLReader, which emits the same
   * constants this handler matches.
   */
  public static final String OWNER = "Owner";
  public static final String ACCESSCONTROLLIST = "AccessControlList";
  public static final String GRANT = "Grant";
  public static final String GRANTEE = "Grantee";
  public static final String PERMISSION = "Permission";
  public static final String ID = "ID";
  public static final String DISPLAYNAME = "DisplayName";
  public static final String URI = "URI";
  public static final String TYPE_ATT = "xsi:type";

  /***************************************************************************
   * ATTRIBUTES
   **************************************************************************/
  private String id = null;
  /**
   * Per-party fields are cleared at each Owner or Grantee start tag. grantee holds the last
   * Grantee built until its enclosing Grant end tag.
   */
  private String displayName = null;
  private String granteeUri = null;
  private String type = null;
  private String permission = null;
  private Grant grantee = null;
  private boolean storeChars = false;
  private StringBuffer content = null;
  private AccessControlPolicy acp = null;

  /***************************************************************************
   * CONSTRUCTOR
   **************************************************************************/
  /**
   * Constructor
   */
  public AccessControlPolicyHandler() {
    super();
  }

  /***************************************************************************
   * PUBLIC METHODS
   **************************************************************************/
  /**
   * Returns the Access Control Policy.
   * @return the Access Control Policy.
   */
  public AccessControlPolicy getACP() {
    return acp;
  }

  /***************************************************************************
   * DEFAULTHANDLER METHODS
   **************************************************************************/
  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
   * java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) {
    // A new buffer at each start tag drops any earlier text, so content holds only text after the
    // latest start tag. For example, with <ID>abc</ID>, endElement reads "abc".
    content = new StringBuffer();
    storeChars = true;
    if (localName.equalsIgnoreCase(ACCESSCONTROLPOLICY)) {
      acp = new AccessControlPolicy();
    } else if (localName.equalsIgnoreCase(GRANTEE)
        || localName.equalsIgnoreCase(OWNER)) {
      // Resetting here stops values from an earlier Owner or Grantee reaching this one. For
      // example, an Owner's ID would otherwise end up in a following grantee that carries only a
      // URI.
      type = null;
      displayName = null;
      id = null;
      granteeUri = null;
      permission = null;
      grantee = null;
      if (attributes != null) {
        // Attributes.getValue(String) looks up by qualified name, so the attribute must appear
        // literally as xsi:type to be found.
        type = attributes.getValue(TYPE_ATT);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public void endElement(String uri, String localName, String qName) {
    // Tags are matched case-insensitively on localName, which SAX parsers fill only when namespace
    // processing is on.
    if (localName.equalsIgnoreCase(ID)) {
      if (content != null) {
        id = content.toString();
      }
    } else if (localName.equalsIgnoreCase(DISPLAYNAME)) {
      if (content != null) {
        displayName = content.toString();
      }
    } else if (localName.equalsIgnoreCase(URI)) {
      if (content != null) {
        granteeUri = content.toString();
      }
    } else if (localName.equalsIgnoreCase(PERMISSION)) {
      if (content != null) {
        permission = content.toString();
      }
    } else if (localName.equalsIgnoreCase(OWNER)) {
      // A missing xsi:type falls back to CanonicalUser. acp must already exist from an earlier
      // AccessControlPolicy start tag, or setOwner throws NullPointerException.
      if (type == null) {
        type = "CanonicalUser";
      }
      Grant owner = new Grant(id, displayName, granteeUri, type);
      acp.setOwner(owner);
    } else if (localName.equalsIgnoreCase(GRANTEE)) {
      if (type == null) {
        type = "CanonicalUser";
      }
      grantee = new Grant(id, displayName, granteeUri, type);
    } else if (localName.equalsIgnoreCase(GRANT)) {
      // The grant is added only if a Grantee closed inside it. Permission follows Grantee in a
      // Grant, so the reset at the Grantee start tag does not erase it.
      if (grantee != null) {
        grantee.setPermission(permission);
        acp.getGrants().add(grantee);
      }
    }
    // Turning off storage means text between an end tag and the next start tag, such as
    // indentation, is never appended.
    storeChars = false;
  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length) {
    if (storeChars && content != null) {
      content.append(new String(ch, start, length));
    }
  }

}
