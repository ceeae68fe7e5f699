package app.s3.transfer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * S3 specific XML error response handler
 */
public class ErrorResponseHandler extends DefaultHandler
{
	// Whether text of the current element is being collected.
	private boolean inElement = false;
		
	// Current text being parsed.
    private StringBuffer textBuffer = null;

    // Text of the Code element.
    private String errorCode = null;
    
    // Text of the Message element.
    private String errorMessage = null;
    
    /**
     * Get Error code.
     * @return Error code.
     */
    public String getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Get message of error.
	 * @return Error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
    /**
     * {@inheritDoc}
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char ch[], int start, int length)
    {
        if ( inElement && textBuffer != null) 
        {
            // SAX may deliver one element's text in several chunks, so they are appended.
            textBuffer.append(new String(ch, start, length));
        }
    }

    /**
     * {@inheritDoc}
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName)
    {
        // Names match case-insensitively; a later Code or Message element overwrites an earlier
        // one.
        if (localName.equalsIgnoreCase("Code")) 
        {
        	if (textBuffer != null) 
        	{
                errorCode = textBuffer.toString();
            }
        }
        else if (localName.equalsIgnoreCase("Message")) 
        {
        	if (textBuffer != null) 
        	{
        		errorMessage = textBuffer.toString();
            }
        }
        // Collection stops at any end tag, so text after a child element inside a parent is
        // ignored.
        inElement = false;
    }
    
    /**
     * {@inheritDoc}
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes)
    {
        // Each start tag discards any earlier text, so only the innermost element's text is kept.
        textBuffer = new StringBuffer();
        inElement = true;
    }

}
