/*
 * Asks the Android media scanner to index one file, choosing the scanning route from the API level
 * that is read once when the class loads.
 */
package alretor.s3anywhere.client.scanner;

import android.content.Context;

import java.lang.reflect.Field;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.util.LogHelper;

public class MediaScannerConnectionWrapper {
	
	private static final String TAG = MediaScannerConnectionWrapper.class.getName();
	
	public static int APILEVEL = -1;
	static {
    	// Reads SDK_INT by reflection and falls back to the string field SDK, leaving -1 if both
    	// fail. The argument to getInt is ignored because the field is static.
    	try
    	{
    		Field verField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
    		int ver =  verField.getInt(verField);
    		APILEVEL = ver;
    	}
    	catch(Exception ex)
    	{
    		try
        	{
    			Field verField = Class.forName("android.os.Build$VERSION").getField("SDK");
        		String verString =  (String)verField.get(verField);
        		APILEVEL = Integer.parseInt(verString);
        	}
        	catch(Exception e)
        	{
        		APILEVEL = -1;
        	}
    	}
    }
	
	
	public static void scan(Context ctx, TFile file)
	{
		try
		{
			// An unknown level of -1 also takes the connection-based route. Constructing the
			// scanner is enough, because its constructor starts the connection.
			if(APILEVEL<8)
			{
				SingleMediaScanner mediaScan = new SingleMediaScanner(ctx, file.getAbsolutePath());
			}
			else
			{
				RegularMediaScannerConnection.scan(ctx, file.getAbsolutePath());
			}
		}
		catch(Exception e)
		{
			LogHelper.e(TAG, e.getMessage(), e);

		}
	}
}
