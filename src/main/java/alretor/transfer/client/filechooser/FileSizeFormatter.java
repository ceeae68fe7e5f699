/*
 * Turns a byte count into text using the largest unit that the size reaches and that has a
 * non-null suffix. Units step by 1024 and are rendered with the supplied DecimalFormat. The checks
 * run in order, each overwriting the previous result.
 */
package alretor.transfer.client.filechooser;

import java.text.DecimalFormat;

/**
 * File size formatter class.
 */
public class FileSizeFormatter
{
	private String byteSuffix = null;
	private String kilobyteSuffix = null;
	private String megabyteSuffix = null;
	private String gigabyteSuffix = null;

	private DecimalFormat decimalFormat = null;

	/**
	 * Constructor.
	 * 
	 * @param byteSuffix
	 * @param kilobyteSuffix
	 * @param megabyteSuffix
	 * @param gigabyteSuffix
	 * @param decimalFormat
	 */
	public FileSizeFormatter(String byteSuffix, String kilobyteSuffix, String megabyteSuffix, String gigabyteSuffix,
			DecimalFormat decimalFormat)
	{
		this.byteSuffix = byteSuffix;
		this.kilobyteSuffix = kilobyteSuffix;
		this.megabyteSuffix = megabyteSuffix;
		this.gigabyteSuffix = gigabyteSuffix;
		this.decimalFormat = decimalFormat;
	}

	/**
	 * Returns the file size in bytes / kilobyte / megabytes / gigabytes.
	 * 
	 * @param size
	 * @return
	 */
	public String formatSize(long size)
	{
		String formattedSize = null;
		String suffix = null;

		formattedSize = String.valueOf(size);
		suffix = byteSuffix;

		// With no byte suffix, even small sizes are shown in kilobytes. For example, 512 formats
		// 0.5 followed by the kilobyte suffix.
		if (byteSuffix == null && kilobyteSuffix != null)
		{
			formattedSize = decimalFormat.format(((double) size) / 1024D);
			suffix = kilobyteSuffix;
		}

		// The strict > keeps exactly 1024 as "1024" plus the byte suffix, while the megabyte and
		// gigabyte checks use >=. For example, 1048576 formats as 1 megabyte.
		if (size > 1024D && kilobyteSuffix != null)
		{
			formattedSize = decimalFormat.format(((double) size) / 1024D);
			suffix = kilobyteSuffix;
		}

		if (size >= 1024D * 1024D && megabyteSuffix != null)
		{
			formattedSize = decimalFormat.format(((double) size) / (1024D * 1024));
			suffix = megabyteSuffix;
		}

		if (size >= 1024D * 1024D * 1024D && gigabyteSuffix != null)
		{
			formattedSize = decimalFormat.format(((double) size) / (1024D * 1024D * 1024));
			suffix = gigabyteSuffix;
		}

		// Byte counts are the raw long with no DecimalFormat applied, for example "700" plus a
		// space and the suffix.
		formattedSize += " " + suffix;

		return formattedSize;
	}
}
