package alretor.transfer.client.filechooser;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import alretor.transfer.client.util.LogHelper;

/**
 * Data transfer object to store attributes for customizing TFileView
 *
 */

public class TFileViewDecorator {
	
	/**
	 * Log tag for the parse and load errors below.
	 */
	private static final String TAG = TFileViewDecorator.class.getName();
	
	/**
	 * Prints a text list of items
	 */
	public static final int SIMPLELIST = 0;
	/**
	 * Prints a rich text list of items
	 */
	public static final int LIST = 1;
	/**
	 * Prints items in a grid (compact view)
	 */
	public static final int GRID = 3;
	/**
	 * Prints items in details (date & size)
	 */
	public static final int DETAILS = 2;
	
	/**
	 * Draw background image strecthed onto background
	 */
	public static final int BGIMAGE_STRETCH = 1;
	/**
	 * Draw background image tiled onto background
	 */
	public static final int BGIMAGE_TILE = 2;
	/**
	 * Draw background image centered onto background
	 */
	public static final int BGIMAGE_CENTERED = 3;

	/**
	 * 1 means 100%; setFontscale("75%") gives 0.75.
	 */
	private float fontscale = 1F;

	private int layout = LIST;
	private int backgroundImageLayout = BGIMAGE_STRETCH;
	private Integer backgroundColor = null;
	private Integer fontColor = null;
	private Drawable backgroundDrawable = null;
	private Integer lineSeparatorColor = null;
	private Drawable lineSeparatorDrawable = null;
	/**
	 * -1 means unset for the separator height, icon size and text padding; TFileView skips the
	 * icon and padding overrides on -1.
	 */
	private int lineSeparatorHeight = -1;
	private String backgroundImagePath=null;
	
	private boolean singleTextLine=false;
	
	// Text properties
	private boolean textLineUnderline=false;
	private boolean textLineBold=false;
	
	private int iconWidth=-1;
	private int iconHeight=-1;
	
	private int textLeftPadding=-1;

	/**
	 * Copies every setting except the two Drawable fields; a null argument changes nothing.
	 */
	public void updateFromDecorator(TFileViewDecorator dec) {

		if (dec != null) {
			this.layout = dec.getLayout();
			fontscale = dec.getFontscale();

			this.backgroundColor = dec.getBackgroundColor();
			this.fontColor = dec.getFontColor();
			this.lineSeparatorColor = dec.getLineSeparatorColor();

			this.backgroundImageLayout = dec.getBackgroundImageLayout();
			this.lineSeparatorHeight = dec.getLineSeparatorHeight();
			this.backgroundImagePath = dec.getBackgroundImagePath();
			
			this.iconWidth=dec.getIconWidth();
			this.iconHeight=dec.getIconHeight();
			
			this.singleTextLine=dec.isSingleTextLine();
			
			this.textLineUnderline=dec.isTextLineUnderline();
			this.textLineBold=dec.isTextLineBold();
			
			this.textLeftPadding=dec.getTextLeftPadding();
		}
	}

	/**
	 * Returns the font scale factor to apply
	 */
	public float getFontscale() {
		return fontscale;
	}

	/**
	 * Set the font scale factor to apply as percentage: ie 75%
	 */
	public void setFontscale(String scale) {
		// ie 50%
		if (scale != null) {
			// A value without a trailing % or with a non-numeric part leaves the scale unchanged.
			// Spaces before % are trimmed: "75 %" gives 0.75.
			if (scale.endsWith("%")) {
				try {
					String aValue = scale.substring(0, scale.length() - 1).trim();
					float scaleValue = Float.parseFloat(aValue);
					fontscale = scaleValue / 100F;
				} catch (NumberFormatException e) {
					Log.d(TAG,e.getMessage(),e);
				}
			}
		} else {
			fontscale = 1F;
		}
	}

	/**
	 * Returns the list layout. See TFileViewDecorator constants.
	 */
	public int getLayout() {
		return layout;
	}

	/**
	 * Sets the list layout: simplelist, list, details, grid.
	 */
	public void setLayout(String l) {
		if (l != null) {
			// Matched by prefix or name, e.g. "0" or "simplelist". "2", "details", any other text
			// and null all give DETAILS.
			if (l.toLowerCase().startsWith("0") || l.equalsIgnoreCase("simplelist")) {
				layout = SIMPLELIST;
			} else if (l.toLowerCase().startsWith("1") || l.equalsIgnoreCase("list")) {
				layout = LIST;
			} else if (l.toLowerCase().startsWith("3") || l.equalsIgnoreCase("grid")) {
				layout = GRID;
			} else {
				layout = DETAILS;
			}
		} else {
			layout = DETAILS;
		}
	}

	/**
	 * Returns the background image layout. See the BGIMAGE_ constants.
	 * 
	 */
	public int getBackgroundImageLayout() {
		return backgroundImageLayout;
	}

	/**
	 * Sets the background image layout (tile, stretch or centered).
	 */
	public void setBackgroundImageLayout(String l) {
		if (l != null) {
			// Unknown names and null fall back to stretch.
			if (l.equalsIgnoreCase("tile")) {
				backgroundImageLayout = BGIMAGE_TILE;
			} else if (l.equalsIgnoreCase("stretch")) {
				backgroundImageLayout = BGIMAGE_STRETCH;
			}  else if (l.equalsIgnoreCase("centered")) {
				backgroundImageLayout = BGIMAGE_CENTERED;
			} else {
				backgroundImageLayout = BGIMAGE_STRETCH;
			}
		} else {
			backgroundImageLayout = BGIMAGE_STRETCH;
		}
	}

	/**
	 * Returns the Background color as a color int.
	 */
	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets the Background color, in hexa RGB.
	 */
	public void setBackgroundColor(String c) {
		// An unparsable or null value sets the color to null, clearing an earlier one.
		this.backgroundColor = parseColor(c);
	}

	/**
	 * Returns the Line separator color (between list items) as a color int.
	 */
	public Integer getLineSeparatorColor() {
		return lineSeparatorColor;
	}

	/**
	 * Sets the Line separator color, in hexa RGB.
	 */
	public void setLineSeparatorColor(String c) {
		this.lineSeparatorColor = parseColor(c);
	}

	/**
	 * Returns the Font color as a color int.
	 */
	public Integer getFontColor() {
		return fontColor;
	}

	/**
	 * Sets the file name Font color, in hexa RGB.
	 */
	public void setFontColor(String c) {
		this.fontColor = parseColor(c);
	}

	/**
	 * Returns the Line separator height (thickness of the line between list items)
	 */
	public int getLineSeparatorHeight() {
		return lineSeparatorHeight;
	}

	/**
	 * Sets the Line separator height (thickness of the line between list items)
	 */
	public void setLineSeparatorHeight(int lineSeparatorHeight) {
		this.lineSeparatorHeight = lineSeparatorHeight;
	}

	public Drawable getBackgroundDrawable() {
		return backgroundDrawable;
	}

	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
	}

	
	public Drawable getLineSeparatorDrawable() {
		return lineSeparatorDrawable;
	}

	public void setLineSeparatorDrawable(Drawable lineSeparatorDrawable) {
		this.lineSeparatorDrawable = lineSeparatorDrawable;
	}

	/**
	 * Loads styling information from a TFile element in the supplied TFileSystem
	 */
	public void loadCSS(TFile f,TFileSystem lfs) {
		// The file is read as Java properties, not CSS. A missing layout.view key yields DETAILS
		// and missing color keys clear those colors. Any exception is logged and the stream is
		// always closed.
		if (f != null && f.exists()) {
			InputStream fin = null;
			try {
				fin = lfs.getInputStream(f);
				if (fin != null) {
					Properties props = new Properties();
					props.load(fin);
					
					setLayout(props.getProperty("layout.view"));
					setFontColor(props.getProperty("layout.font.color"));
					setBackgroundColor(props.getProperty("layout.background.color"));
					setLineSeparatorColor(props.getProperty("layout.lineseparator.color"));
					
					String bgImageStr=props.getProperty("layout.background.image");
					// The display mode is read only when an image is named. The image is looked up
					// beside the style file; if it is not found the earlier path stays.
					if (bgImageStr!=null && bgImageStr.length()>0) {
						// Resolve related file 
						setBackgroundImageLayout(props.getProperty("layout.background.image.displaymode"));
						
						TFile bgFile=lfs.findFile(lfs.getParent(f),bgImageStr);
						if (bgFile!=null) {
							setBackgroundImagePath(bgFile.getAbsolutePath());
						}
					}
				
				}
			} catch (Exception e) {
				Log.d(TAG,e.getMessage(),e);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception ee) {
						Log.d(TAG,ee.getMessage(),ee);
					}
				}
			}
		}
	}
	
	/**
	 * Loading styles from local file system
	 * @param f The CSS file
	 */
	public void loadCSS(File f) {
		if (f != null && f.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				if (fin != null) {
					Properties props = new Properties();
					props.load(fin);
					
					setLayout(props.getProperty("layout.view"));
					setFontColor(props.getProperty("layout.font.color"));
					setBackgroundColor(props.getProperty("layout.background.color"));
					setLineSeparatorColor(props.getProperty("layout.lineseparator.color"));
					
					String bgImageStr=props.getProperty("layout.background.image");
					if (bgImageStr!=null && bgImageStr.length()>0) {
						setBackgroundImageLayout(props.getProperty("layout.background.image.displaymode"));
						// Resolve related file 
						String fName=f.getName();
						String fPath=f.getAbsolutePath();
						// Directory prefix with its trailing separator: "/a/b/style.css" gives
						// "/a/b/", so the image name is resolved next to the style file.
						String path=fPath.substring(0,fPath.length()-fName.length());
						setBackgroundImagePath(path+bgImageStr);
					}
				
				}
			} catch (Exception e) {
				Log.d(TAG,e.getMessage(),e);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception ee) {
						Log.d(TAG,ee.getMessage(),ee);
					}
				}
			}
		}
	}

	/**
	 * Returns the background image path
	 */
	public String getBackgroundImagePath() {
		return backgroundImagePath;
	}

	/**
	 * Sets the background image path
	 */
	public void setBackgroundImagePath(String backgroundImageDrawablePath) {
		this.backgroundImagePath = backgroundImageDrawablePath;
	}
	
	/**
	 * Returns null for null or invalid input. A missing '#' is added, so "FF0000" parses like
	 * "#FF0000".
	 */
	private Integer parseColor(String customColor) {
		Integer col = null;
		// #FFFFFF
		if (customColor != null) {
			
			try {
				if (!customColor.startsWith("#")) {
					customColor = "#"+customColor;
				}
				col = Color.parseColor(customColor);
			} catch (Exception e) {
				LogHelper.d(TAG, e.getMessage(), e);
			}
		}	
		
		return col;
	}

	// Text
	public boolean isSingleTextLine() {
		return singleTextLine;
	}

	public void setSingleTextLine(boolean singleTextLine) {
		this.singleTextLine = singleTextLine;
	}

	public int getTextLeftPadding() {
		return textLeftPadding;
	}

	public void setTextLeftPadding(int textLeftPadding) {
		this.textLeftPadding = textLeftPadding;
	}

	// Icon
	public int getIconHeight() {
		return iconHeight;
	}

	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}

	public boolean isTextLineUnderline() {
		return textLineUnderline;
	}

	public void setTextLineUnderline(boolean textLineUnderline) {
		this.textLineUnderline = textLineUnderline;
	}

	public boolean isTextLineBold() {
		return textLineBold;
	}

	public void setTextLineBold(boolean textLineBold) {
		this.textLineBold = textLineBold;
	}
}
