/*
 * Formats a byte count as a number followed by a unit label, moving to the largest unit whose
 * threshold is reached and whose pattern is non-null. A null pattern means that unit is skipped.
 */
package alretor.transfer.client.filechooser;

import java.text.DecimalFormat;

/**
 * Size formatter 
 */
public class SizeFormatter {
	private String bytesPattern = null;
	private String kilobytesPattern = null;
	private String megabytesPattern = null;
	private String gigabytesPattern = null;
	private DecimalFormat dformat = null;
	
	public SizeFormatter(String bytesPattern,String kilobytesPattern,String megabytesPattern,String gigabytesPattern, DecimalFormat dformat) {
		this.bytesPattern = bytesPattern;
		this.kilobytesPattern = kilobytesPattern;
		this.megabytesPattern = megabytesPattern;
		this.gigabytesPattern = gigabytesPattern;
		this.dformat = dformat;
	}

    public String getUnit(long size) { 	
    	double kb = 1024.0;
    	double mb = 1024.0 * 1024.0;
    	double gb = 1024.0 * 1024.0 * 1024.0;
    	
    	String sizeStr = String.valueOf(size);
    	String unit = this.bytesPattern;

    	
    	// With no byte label but a kilobyte label, small sizes are shown in KB as well: 512
    	// becomes dformat.format(0.5) plus the KB label.
    	if (this.bytesPattern == null && this.kilobytesPattern != null) {
			sizeStr = dformat.format(((double)size) / kb);
			unit = this.kilobytesPattern;
    	}

    	// The KB test is strict while the MB and GB tests use >=, so exactly 1024 stays in bytes
    	// but 1048576 gives format(1.0) with the MB label.
    	if (size > kb) {
	    	if (this.kilobytesPattern != null) {
	    		unit = this.kilobytesPattern;
	    		sizeStr = dformat.format(((double)size) / kb);
	    	}      		
    	}
    	if (size >= mb) {
	    	if (this.megabytesPattern != null) {
	    		unit = this.megabytesPattern;
	    		sizeStr = dformat.format(((double)size) / mb);       		
	    	}
    	}
    	// Checks run in order and the last match wins: 3221225472 passes all three and ends as
    	// format(3.0) with the GB label.
    	if (size >= gb) {
    		if (this.gigabytesPattern != null) {
    			unit = this.gigabytesPattern;
	    		sizeStr = dformat.format(((double)size) / gb);       		
	    	}
    	}

    	return sizeStr + " " + unit;
    }
}
