/*
 * Builds one file-browser entry: the four-argument constructor inflates a row holding an icon, a
 * name and optional size and date views, applies the decorator's fixed styling, and records each
 * view's starting sizes, padding, gravity and color. updateContent then fills the row from a TFile
 * and can be called again on the same view. It restores those recorded defaults whenever there is
 * no custom bitmap. The icon comes from a custom bitmap or a system resource id, with unified,
 * sync and selection overlays layered through TFileUIUtil. updateContent reads fs, sdf, sizeFormat
 * and textView, which only the four-argument constructor with a non-null file sets.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.util.Conf;

/**
 * An android LinearLayout used for draw file entries in File Brower in a list or grid
 *
 */
public class TFileView extends LinearLayout {
    
	/**
	 * Built in the constructor from the label and number-format resources; getUnit delegates to
	 * it.
	 */
	private SizeFormatter sizeFormat=null;
    
    private ImageView iconView = null;
    
    private TextView textView = null;
    
    private TextView sizeView = null;
    
    private TextView dateView = null;
    
    /**
     * Supplies both the custom bitmap and the system icon id for each file, and is the key passed
     * to Conf.getS3Conf.
     */
    private TFileSystem fs=null;
    
    /**
     * May be null; then the name keeps its inflated styling, the size view is shown and the date
     * view is hidden.
     */
    private TFileViewDecorator decorator=null;
    
    /**
     * Pixel sizes read once from the inflated views, so each updateContent scales from the
     * original size; rescaling the current size instead would shrink the text again on every
     * refresh.
     */
    private float textFontSize=0F;
    private float sizeFontSize=0F;
    private float dateFontSize=0F;
    
    /**
     * Defaults recorded after the decorator's left padding is applied, and restored when a file
     * has no custom bitmap.
     */
    private int textPaddingRight=0;
    private int textPaddingLeft=0;
    private int textHeight=0;
    private int textGravity=Gravity.TOP;
    private int textColor=0;
    
    /**
     * Read from the size view, and reused as the height the date view is restored to.
     */
    private int sizeHeight=0;
    
    /**
     * Replaced in the constructor by the icon view's layout-param size, which updateContent uses
     * as the default icon size.
     */
    private int iconViewWidth=32; // default 32x32
  	private int iconViewHeight=32;
  	
  	/**
  	 * Pattern gives an unpadded month, two-digit day and year, and 24-hour time; created in the
  	 * four-argument constructor only.
  	 */
  	private SimpleDateFormat sdf = null;

    /**
     * Empty constructor, with no Bitmap texture
     * @param context
     */  
    public TFileView(Context context) {
        // Leaves every child view, fs, sdf and sizeFormat null.
        super(context);
    }
    
    public TFileView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    /**
     * *Default* constructor, with Bitmap.
     * If the file content is updated dynamically, keep a handle to the view and use updateContent(content)
     *
     * @param context The android Context
     * @param afs TFileSystem object to use to retreive the file icon
     * @param aTFile file object
     * @param aDecorator display attributes, may be null
     */ 
    public TFileView(Context context, TFileSystem afs, TFile aTFile, TFileViewDecorator aDecorator) {
		// if the supplied content is null just return
	    super(context);
	    this.fs=afs;
	    
	    this.decorator=aDecorator;
	    
	    // Uses the default locale and time zone of the device.
	    sdf = new SimpleDateFormat("M/dd/yy HH:mm");

      setOrientation(LinearLayout.HORIZONTAL);
      
      // With a null file no row is inflated or added, so the view stays empty.
      if (aTFile!=null) {
      	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated without a parent; it is attached below with WRAP_CONTENT params once its
	        // content is set.
	        View v = inflater.inflate(R.layout.browser_content, null,true);
	        iconView = (ImageView)v.findViewById(R.id.browser_item_icon);
	        
	  		// Update icon size
	  		if (decorator!=null && decorator.getIconWidth()!=-1  && decorator.getIconHeight()!=-1) {
	  			// The decorator gives the icon size in dip, converted to pixels here; -1 in either
	  			// dimension keeps the layout's size.
	  			iconView.getLayoutParams().width = TFileUIUtil.getPixelsFromDIP(decorator.getIconWidth(),getContext());
	  			iconView.getLayoutParams().height= TFileUIUtil.getPixelsFromDIP(decorator.getIconHeight(),getContext());
	  		}
	  		
	        // Recorded after the decorator override, so the override becomes the default that
	        // updateContent restores.
	        if (iconView!=null) {
	        	iconViewWidth=iconView.getLayoutParams().width;
	        }
	        if (iconView!=null) {
	        	iconViewHeight=iconView.getLayoutParams().height;
	        }
	        
	        textView = (TextView)v.findViewById(R.id.browser_item_name);
	        
	        if (decorator!=null && decorator.getTextLeftPadding()!=-1) {
	        	textView.setPadding(TFileUIUtil.getPixelsFromDIP(decorator.getTextLeftPadding(),getContext()), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
	        }
	        if (decorator!=null && decorator.isTextLineBold()) {
	        	textView.setTypeface(null, Typeface.BOLD);
	        }
	        if (decorator!=null && decorator.isTextLineUnderline()) {
	        	textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	        }
	        
	        if (iconView!=null) {
	        	iconViewWidth=iconView.getLayoutParams().width;
	        }
	        if (iconView!=null) {
	        	iconViewHeight=iconView.getLayoutParams().height;
	        }
	        
	        // Recorded after the decorator's left padding, bold and underline settings, so those
	        // count as the name's defaults.
	        textPaddingRight=textView.getPaddingRight();
	        textPaddingLeft=textView.getPaddingLeft();
	        textFontSize=textView.getTextSize();
	        textColor=textView.getCurrentTextColor();
	        textHeight=textView.getLayoutParams().height;
	        textGravity=textView.getGravity();
	        
	        sizeView = (TextView)v.findViewById(R.id.browser_item_size);
	        
	        // Size and date views are optional in the layout, so each use is null-checked.
	        if (sizeView!=null) {
	        	sizeFontSize=sizeView.getTextSize();	
	        	sizeHeight=sizeView.getLayoutParams().height;
	        }
	        
	        dateView = (TextView)v.findViewById(R.id.browser_item_date);
	        
	        if (dateView!=null) {
	        	dateFontSize=dateView.getTextSize();
	        }
	        
	        // Must exist before updateContent below, which formats the size through getUnit.
	        sizeFormat = new SizeFormatter(getResources().getString(R.string.browser_size_b_label),
									 	   getResources().getString(R.string.browser_size_kb_label),
									 	   getResources().getString(R.string.browser_size_mb_label),
									 	   getResources().getString(R.string.browser_size_gb_label),
									 	   new DecimalFormat(getResources().getString(R.string.browser_size_format)));

	        updateContent(aTFile);
      	
	        addView(v,new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT));
            
      }
    }

    /**
     * Called whenever the file content is modified (data, date, size, color...)
     *
     * @param content data (file object)
     */     
    public void updateContent(TFile content) {
        
        // Start from the default icon size; only a custom bitmap replaces it.
        int ivWidth = iconViewWidth;
        int ivHeight = iconViewHeight; 
    	
    	// A custom bitmap takes precedence; the system icon id is asked for only when this is
    	// null.
    	Bitmap bitmap = fs.getCustomIcon(content);
        
        if (bitmap!=null) {
        	// Overlays nest: drawSync's result is handed to drawSelected, so the selection mark is
        	// drawn over the sync mark.
        	if (content.isSelected()) {
        		if (content.getSyncType()!=-1) {
        			TFileUIUtil.drawSelected(TFileUIUtil.drawSync(bitmap,content.getSyncType(),iconView,getContext()),iconView,getContext());
        		}
        		else {
        			TFileUIUtil.drawSelected(bitmap,iconView,getContext());
        		}
        	}
        	else {
        		if (content.getSyncType()!=-1) {
        			TFileUIUtil.drawSync(bitmap,content.getSyncType(),iconView,getContext());
        		}
        		else {
        			iconView.setImageBitmap(bitmap);
        		}
        	}
        	
        	// The bitmap's own width and height go through the same getPixelsFromDIP conversion
        	// used for decorator sizes, so the icon view is sized to the custom image.
        	ivWidth=TFileUIUtil.getPixelsFromDIP(bitmap.getWidth(),getContext());
        	ivHeight=TFileUIUtil.getPixelsFromDIP(bitmap.getHeight(),getContext());
        }
        else {
        	// An id of -1 skips every branch below, leaving whatever image the icon view already
        	// showed.
        	int iconID = fs.getSystemIcon(content);
        	
        	// The configuration is used only by drawUnifiedSync.
        	AndroidS3Conf aS3Conf = Conf.getS3Conf(fs);
        	
        	
            if (iconID != -1) {
                
                if (content.isSelected()) {
                    
                    // Layering order for resource icons is unified first, then sync, then
                    // selection on top.
                    if (content.getSyncType()!=-1) {
                    	// Sync
                    	if (content.getUnifiedStatus()!=-1) {
                    		// Unified
                    		TFileUIUtil.drawSelected(TFileUIUtil.drawSync(TFileUIUtil.drawUnifiedSync(BitmapFactory.decodeResource(getResources(), iconID), content, iconView, getContext(), aS3Conf),content.getSyncType(),iconView,getContext()),iconView,getContext());
                    	}
                    	else {
                    		TFileUIUtil.drawSelected(TFileUIUtil.drawSync(BitmapFactory.decodeResource(getResources(), iconID),content.getSyncType(),iconView,getContext()),iconView,getContext());
                    	}
                    }
                    else {
                    	if (content.getUnifiedStatus()!=-1) {
                    		// Unified
                    		TFileUIUtil.drawSelected(TFileUIUtil.drawUnifiedSync(BitmapFactory.decodeResource(getResources(), iconID), content, iconView, getContext(), aS3Conf),iconView,getContext());
                    	}
                    	else {
                    		TFileUIUtil.drawSelected(BitmapFactory.decodeResource(getResources(), iconID),iconView,getContext());
                    	}
                    }
                }
                else {
                    // Only this unselected branch checks iconView for null.
                    if (iconView != null) {
                        if (content.getSyncType()!=-1) {
                        	// Sync
                        	if (content.getUnifiedStatus()!=-1) {
                        		// Unified
                        		TFileUIUtil.drawSync(TFileUIUtil.drawUnifiedSync(BitmapFactory.decodeResource(getResources(), iconID), content, iconView, getContext(), aS3Conf),content.getSyncType(),iconView,getContext());
                        	}
                        	else {
                        		TFileUIUtil.drawSync(BitmapFactory.decodeResource(getResources(), iconID),content.getSyncType(),iconView,getContext());
                        	}
                        }
                        else {
                        	if (content.getUnifiedStatus()!=-1) {
                        		// Unified
                        		TFileUIUtil.drawUnifiedSync(BitmapFactory.decodeResource(getResources(), iconID), content, iconView, getContext(), aS3Conf);
                        	}
                        	else {
                        		 // The plain case sets the resource id directly instead of
                        		 // decoding a bitmap.
                        		 iconView.setImageResource(iconID);
                        	}
                        }
                    }
                }
            }
        }
        
        
        // Reapplied on every call, so a row reused after a custom-bitmap file returns to the
        // default size.
        if (iconView!=null) {
        	iconView.getLayoutParams().width = ivWidth;
        }
        if (iconView!=null) {
        	iconView.getLayoutParams().height= ivHeight;
        }
         
        
        // Set only when a custom bitmap and a decorator are both present; it switches the date
        // shown to the alternate one.
        boolean isAlternate=false;
        String filename = content.getName();
        // Type 3 entries use a non-empty alternate name; otherwise the name falls back to the
        // absolute path when null.
        if(content.getType() == 3) {
        	if (content.getAlternateName() != null && content.getAlternateName().length()>0) {
        		filename=content.getAlternateName();
        	}
        }
        
        if (filename == null) {
            filename = content.getAbsolutePath();
        }
         
        textView.setText(filename);
        
        // All of the name styling below depends on the decorator; without it the name keeps its
        // constructor styling.
        if (decorator != null){
        	// Change font scale
        	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize * decorator.getFontscale());
        	
        	// Change font colors
        	applyFontColors(textView);

          int paddingLeft=textPaddingLeft;

          if (bitmap!=null) {
        		// Apply margin
        		// Add bitmap width + margin
        		int valueInPx = TFileUIUtil.getPixelsFromDIP(4,getContext());
        		
        		paddingLeft=TFileUIUtil.getPixelsFromDIP(bitmap.getWidth(),getContext())+valueInPx;
        		
        		// center content vertically, line height is the icon height
          	textView.setGravity(Gravity.CENTER_VERTICAL);
          	// Adjust line height (vertical)
          	textView.getLayoutParams().height=TFileUIUtil.getPixelsFromDIP(bitmap.getHeight(),getContext());
          	if (dateView!=null) {
          		dateView.getLayoutParams().height=TFileUIUtil.getPixelsFromDIP(bitmap.getHeight(),getContext());
          	}
        		
          	
          	// Any non-null alternate name replaces the text here, even an empty one, unlike the
          	// non-empty check above.
          	if(content.getAlternateName() != null) {
        			// If we have an alternate name (link), display it instead
        			isAlternate=true;
        			filename = content.getAlternateName();
	        		textView.setText(filename);
        		}
        }
          else {
        		// restore defaults
          	textView.setGravity(textGravity);
          	// Adjust line height (vertical)
          	textView.getLayoutParams().height=textHeight;
          	// Restores the date view's height from sizeHeight, the size view's recorded height.
          	if (dateView!=null) {
          		dateView.getLayoutParams().height=sizeHeight;
          	}
          }
        
          // SIMPLELIST uses a right padding of 1 and the decorator's single-line flag; every other
          // layout forces one line and keeps the recorded right padding.
          if (decorator.getLayout() == TFileViewDecorator.SIMPLELIST) {
          	// Adjust padding left / right
          	textView.setPadding(paddingLeft, textView.getPaddingTop(), 1,textView.getPaddingBottom());
          	textView.setSingleLine(decorator.isSingleTextLine());
          }
          else {
        		// Set single line
          	textView.setSingleLine(true);
          	// Adjust padding left / right
          	textView.setPadding(paddingLeft, textView.getPaddingTop(), textPaddingRight,textView.getPaddingBottom());
          }
        }
        
        
        if (sizeView!=null) {

          // Only SIMPLELIST hides the size; with a null decorator it is shown.
          if (decorator != null && decorator.getLayout() == TFileViewDecorator.SIMPLELIST) {
              sizeView.setVisibility(View.GONE);
          }else{
              sizeView.setVisibility(View.VISIBLE);
          }

        	// Only a scale below 1 is applied to size and date text; a scale of 1 or more leaves
        	// their current size.
        	if (decorator != null && decorator.getFontscale() < 1F){
        		 sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFontSize * decorator.getFontscale());
         	}
        	
        	// Only type 0 entries show a size; every other type gets empty text.
        	if (content.getType() == 0){
        		long size = content.getSize();
        		
        		String unit = getUnit(size);
        		
        		sizeView.setText(unit);
        	}else{
        		sizeView.setText("");
        	}
        	
        	applyFontColors(sizeView);
        	
        }
 	   
        if (dateView!=null) {
        	
        	if (decorator != null && decorator.getFontscale() < 1F){
       		 dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,dateFontSize * decorator.getFontscale());
       	 	}
       	
       	 	// The date appears only in the DETAILS layout; any other layout, or a null decorator,
       	 	// hides it.
       	 	if (decorator != null && decorator.getLayout() == TFileViewDecorator.DETAILS) {
       	 		dateView.setVisibility(View.VISIBLE);
		        if (content.getType() == 0 || content.getType() == 1) {
	        	   long datemod=content.getLastModified();
				   if (isAlternate) {
				       datemod=content.getAlternateLastModified();
        		   }
        		   
        		   // A zero or negative timestamp shows as empty text rather than a formatted
        		   // date.
        		   if (datemod>0) {
        			   dateView.setText(getDate(new Date(datemod)));
        		   }
        		   else {
        			   dateView.setText("");
        		   }
		        }else{
		        	dateView.setText("");
		        }
       	 	}
       	 	else {
       	 		dateView.setVisibility(View.GONE);
       	 	}
       	 	
       	 
       	 // Has no effect when the decorator is null.
       	 applyFontColors(dateView);
        }
       	 
       
    }
   
    /**
     * Apply font colors on a TextView. The Colors are taken from the decorator.
     *
     * @param v The TextView on which the font colors are applied
     */ 
    public void applyFontColors(TextView v) {
    	// A null font color resets the view to the name's recorded color, undoing a color set by
    	// an earlier update; size and date views get that same color.
    	if (decorator != null && v != null){
      	   Integer fontColor = decorator.getFontColor();
           if(fontColor != null) {
        	   v.setTextColor(fontColor);
           }  else {
        	   v.setTextColor(textColor);
           }
        }
    }
    
    /**
     * Returns the formatted date/time
     *
     * @param date The date/time to format
     */ 
    public String getDate(Date date){    	
        // sdf is set only by the four-argument constructor.
        return sdf.format(date);
    }
    
    /**
     * Returns the unit to use when displaying the size of the file (ex: 19K)
     * @param size The size of the file, in bytes
     */ 
    public String getUnit(long size){
    	// The unit label and number pattern come from the resources passed to the formatter in the
    	// constructor.
    	return sizeFormat.getUnit(size);	
    }
    
    
}
