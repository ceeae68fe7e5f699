package alretor.s3anywhere.client.filechooser.s3;

import alretor.s3anywhere.s3api.AccessControlPolicy;

import org.xml.sax.InputSource;

/**
 * Utility class for Access Control List manipulation.
 * 
 */
public class AccessPolicyControlInputSource extends InputSource {

  /***************************************************************************
   * ATTRIBUTES
   **************************************************************************/
  private AccessControlPolicy acp = null;

  /***************************************************************************
   * CONSTRUCTOR
   **************************************************************************/
  /**
   * Constructor
   * @param acp S3 Access Control Policy
   */
  public AccessPolicyControlInputSource(AccessControlPolicy acp) {
    // Holds the policy object instead of a byte or character stream; AccessPolicyControlXMLReader
    // casts its input back to this type to read it.
    this.acp = acp;
  }

  /***************************************************************************
   * PUBLIC METHODS
   **************************************************************************/
  /**
   * @return the acp
   */
  public AccessControlPolicy getS3ACP() {
    return acp;
  }

}
