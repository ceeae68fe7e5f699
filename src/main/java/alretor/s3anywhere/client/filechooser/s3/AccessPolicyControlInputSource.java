package alretor.s3anywhere.client.filechooser.s3;

import org.xml.sax.InputSource;

/**
 * Utility class for Access Control List manipulation.
 * 
 */
public class AccessPolicyControlInputSource extends InputSource {

  /***************************************************************************
   * ATTRIBUTES
   **************************************************************************/
  private S3ACP acp = null;

  /***************************************************************************
   * CONSTRUCTOR
   **************************************************************************/
  /**
   * Constructor
   * @param acp S3 Access Control Policy
   */
  public AccessPolicyControlInputSource(S3ACP acp) {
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
  public S3ACP getS3ACP() {
    return acp;
  }

}
