/*
 * Helpers for preference values: Base64 encoding and decoding of strings through one shared Base64
 * instance, lenient parsing of longs, and URL checking. For null or bad input, the string, long
 * and URL helpers return a default (an empty string, -1 or null) instead of throwing.
 */
package alretor.transfer.client.util;

import java.net.URI;
import java.net.URL;

public class PreferencesHelper 
{
	private static final String TAG = PreferencesHelper.class.getName();
	
	private Base64 base64 = null;
	
	public PreferencesHelper()
	{
		base64 = new Base64();
	}

	public String encode(String s)
	{
		return encodeBase64(s);
	}

	public String decode(String s)
	{
		return decodeBase64(s);
	}
	
	
	protected String encodeBase64(String sclear)
	{
		String s = "";
		if (sclear != null)
		{
			s = base64.encodeBase64(sclear);
			// A trailing CRLF from the encoder is stripped, so "abc" is stored as YWJj and not
			// YWJj plus a line break.
			if (s.endsWith("\r\n"))
			{
				s = s.substring(0, s.length() - 2);
			}
		}
		return s;
	}
	
	protected String encodeBase64(byte[] sclear)
	{
		String s = base64.encodeBase64(sclear);
		if (s.endsWith("\r\n"))
		{
			s = s.substring(0, s.length() - 2);
		}
		return s;
	}

	protected String decodeBase64(String sb64)
	{
		String ret = "";
		if (sb64 != null && sb64.length() > 0)
		{
			ret = base64.decode(sb64);
		}
		return ret;
	}
	
	public long getLong(String s)
	{
		// -1 comes back for both null and unparseable text such as "12x", so a stored -1 looks the
		// same as a failure.
		long ret = -1;
		if (s != null)
		{
			try
			{
				ret = Long.parseLong(s);
			}
			catch(NumberFormatException nfe)
			{
				// do nothing
			}
		}
		return ret;
	}

	public URL checkURL(String url)
	{
		URL ret = null;
		if (url != null && url.length() > 0)
		{
			try
			{
				URL u = new URL(url);
				// Also validates the URI syntax
				URI.create(url);
				ret = u;
			}
			catch(Exception e)
			{
				LogHelper.e(TAG, e.getMessage(), e);	
			}
		}
		return ret;
	}

}
