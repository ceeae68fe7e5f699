/*
 * Replays an in-memory AccessControlPolicy as a stream of SAX events to whatever content handler
 * is set, so any SAX consumer receives the policy as an XML document. parse reads nothing from its
 * input. It takes the policy from the wrapping AccessPolicyControlInputSource and emits the
 * document in a fixed order: AccessControlPolicy, Owner, AccessControlList, and then one Grant per
 * entry holding a Grantee and a Permission. setGrantee writes a party's URI, ID and DisplayName
 * children, and setString sends text content. Every element is reported by qualified name only,
 * with empty namespace URI and local name.
 */
package alretor.s3anywhere.client.filechooser.s3;

import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.s3anywhere.s3api.Grant;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XML Reader implementation (for ACL declaration).
 * 
 */
public class AccessPolicyControlXMLReader extends XMLFilterImpl {

  /***************************************************************************
   * CONSTRUCTOR
   **************************************************************************/
  /**
   * @throws SAXException
   */
  public AccessPolicyControlXMLReader() throws SAXException {
    super();
  }

  /***************************************************************************
   * XMLFilterImpl METHODS
   **************************************************************************/
  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.XMLFilterImpl#parse(org.xml.sax.InputSource)
   */
  public void parse(InputSource input) throws SAXException {
    // Callers must pass an AccessPolicyControlInputSource; any other InputSource makes this cast
    // throw ClassCastException.
    AccessPolicyControlInputSource pin = (AccessPolicyControlInputSource) input;
    AccessControlPolicy acp = pin.getS3ACP();

    // A content handler must be set before parse, because every call below uses it without a null
    // check.
    ContentHandler handler = getContentHandler();
    // Parse XML document
    handler.startDocument();
    // <AccessControlPolicy>
    handler.startElement("", "", AccessControlPolicyHandler.ACCESSCONTROLPOLICY,
        null);
    // <Owner>
    handler.startElement("", "", AccessControlPolicyHandler.OWNER, null);
    // The Owner element carries no attributes, so no xsi:type is emitted for the owner.
    setGrantee(acp.getOwner(), handler);
    // </Owner>
    handler.endElement("", "", AccessControlPolicyHandler.OWNER);
    // <AccessControlList>
    handler.startElement("", "", AccessControlPolicyHandler.ACCESSCONTROLLIST,
        null);
    // A null or empty grant list still produces an empty AccessControlList element.
    List<Grant> grantees = acp.getGrants();
    if (grantees != null && grantees.size() > 0) {
      Iterator<Grant> it = grantees.iterator();
      while (it.hasNext()) {
        Grant grantee = it.next();
        // <Grant>
        handler.startElement("", "", AccessControlPolicyHandler.GRANT, null);
        // Each grantee gets a fresh attribute set that declares the xsi namespace and sets
        // xsi:type from the grant's type.
        AttributesImpl atts = new AttributesImpl();
        String type = grantee.getType();
        atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance",
            "xmlns:xsi", "xmlns:xsi", "CDDATA",
            "http://www.w3.org/2001/XMLSchema-instance");
        // The attribute is named by qName xsi:type, the name AccessControlPolicyHandler looks up.
        // A null type is passed on as a null value.
        atts.addAttribute(null, "", AccessControlPolicyHandler.TYPE_ATT,
            "CDDATA", type);
        // <Grantee>
        handler.startElement("", "", AccessControlPolicyHandler.GRANTEE, atts);
        setGrantee(grantee, handler);
        // </Grantee>
        handler.endElement("", "", AccessControlPolicyHandler.GRANTEE);
        // <Permission>
        handler.startElement("", "", AccessControlPolicyHandler.PERMISSION,
            null);
        // A null permission yields an empty Permission element, because setString writes nothing
        // for null.
        setString(grantee.getPermission(), handler);
        // </Permission>
        handler.endElement("", "", AccessControlPolicyHandler.PERMISSION);
        // </Grant>
        handler.endElement("", "", AccessControlPolicyHandler.GRANT);
      }
    }
    // </AccessControlList>
    handler.endElement("", "", AccessControlPolicyHandler.ACCESSCONTROLLIST);
    // </AccessControlPolicy>
    handler.endElement("", "", AccessControlPolicyHandler.ACCESSCONTROLPOLICY);
    // No element is left open at this point: every start above has a matching end in reverse
    // order.
    handler.endDocument();
  }

  /***************************************************************************
   * PRIVATE METHODS
   **************************************************************************/
  /**
   * Set S3 Grantee attributes
   * @param grantee Current Grantee
   * @param handler Content Handler
   * @throws SAXException
   */
  private void setGrantee(Grant grantee, ContentHandler handler)
      throws SAXException {
    // A null grantee, for example a policy with no owner, writes no children and leaves the
    // surrounding element empty.
    if (grantee != null) {
      String uri = grantee.getUri();
      String id = grantee.getId();
      String name = grantee.getDisplayName();
      // Children are written only when non-empty, in the order URI, ID, DisplayName. For example,
      // a grant with only a URI set yields just a URI element inside Grantee.
      if (uri != null && uri.length() > 0) {
        // <URI>
        handler.startElement("", "", AccessControlPolicyHandler.URI, null);
        setString(uri, handler);
        // </URI>
        handler.endElement("", "", AccessControlPolicyHandler.URI);
      }
      if (id != null && id.length() > 0) {
        // <ID>
        handler.startElement("", "", AccessControlPolicyHandler.ID, null);
        setString(id, handler);
        // </ID>
        handler.endElement("", "", AccessControlPolicyHandler.ID);
      }
      if (name != null && name.length() > 0) {
        // <DisplayName>
        handler.startElement("", "", AccessControlPolicyHandler.DISPLAYNAME,
            null);
        setString(name, handler);
        // </DisplayName>
        handler.endElement("", "", AccessControlPolicyHandler.DISPLAYNAME);
      }
    }
  }

  /**
   * Set character data
   * @param str String to use as character data
   * @param handler Content Handler
   * @throws SAXException
   */
  private void setString(String str, ContentHandler handler)
      throws SAXException {
    // Sends the whole string in one characters call, so the consumer never sees the text split
    // across several events.
    if (str != null) {
      char[] c = str.toCharArray();
      handler.characters(c, 0, c.length);
    }
  }

}
