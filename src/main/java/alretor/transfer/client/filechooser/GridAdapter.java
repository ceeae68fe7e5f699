/*
 * Grid adapter that inflates browser_content_grid cells. When a cell is freshly inflated, it
 * records the name text size, name height, text colour and icon size from the layout. Each bind
 * then loads the icon through FileIconLoader and scales the name by the display style's text
 * scale. The recorded measurements are shared by all cells and are taken again whenever a new cell
 * is inflated.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import alretor.s3anywhere.R;

/**
 * Grid adapter class.
 */
public class GridAdapter extends FileListAdapter
{
	private float textSize = 0;
	private float nameHeight = 0;
	private int defaultTextColor=0;

	/**
	 * Defaults of 24 are used until readItemDimensions reads the layout's own icon size.
	 */
	private int iconWidth=24;
	private int iconHeight=24;
	/**
	 * Only a positive value overrides the icon height after loading, and -1 leaves it alone.
	 */
	private int fixedIconHeight=-1;
		

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param fileSystem
	 */
	public GridAdapter(Context context,FileSystem fileSystem)
	{
		super(context,fileSystem);
	}

	protected Bitmap loadIcon(FileEntry info,ImageView icon)
	{
		Bitmap iconThumb=null;
		if ((icon!=null)&&(info != null))
		{
			int iconW=-1;
			int iconH=-1;
			
			iconW=iconWidth;
			iconH=iconHeight;
			
			int type=fileSystem.getSystemIcon(info);
			
			iconThumb=fileSystem.loadThumbnail(info);
			// If there is neither a thumbnail nor a system icon, nothing is loaded here, and the
			// view is only resized to the recorded icon dimensions.
			if((iconThumb!=null)||(type!=-1))
			{
				// The loader sizes the icon itself
				iconW=-1;
				iconH=-1;
				FileIconLoader.loadThumbnail(fileSystem,info,-1,-1,iconThumb,type,icon,context);
			}
			if(icon!=null)
			{
				if(iconW>0)
				{
					icon.getLayoutParams().width=iconW;
				}
				if(iconH>0)
				{
					icon.getLayoutParams().height=iconH;
				}
			}
			
		}		
		return iconThumb;
	}	
	
	public void readItemDimensions(int position,View convertView)
	{
		TextView text=(TextView)convertView.findViewById(R.id.browser_item_grid_name);
		if(text!=null)
		{
			textSize = text.getTextSize();
			// A layout height can be a negative constant such as WRAP_CONTENT. The nameHeight>0
			// check in bindView then skips height scaling.
			nameHeight = text.getLayoutParams().height;
			defaultTextColor = text.getCurrentTextColor();
		}
		
		ImageView icon=(ImageView)convertView.findViewById(R.id.browser_item_grid_icon);
		if(icon!=null)
		{
			iconWidth=icon.getLayoutParams().width;
			iconHeight=icon.getLayoutParams().height;
		}
								
	}	
	
	public void applyTextColor(TextView text)
	{
		 if(displayStyle!=null&&text!=null)
		 {
			 Integer color=displayStyle.getTextColor();
			 // A null style colour falls back to the colour recorded from the layout.
			 text.setTextColor(color!=null?(int)color:defaultTextColor);
		 } 
	}	
	
	public void setItems(List<FileEntry> entries)
	{
		super.setItems(entries);
	}
			

	public void bindView(int position,View convertView)
	{		
		Bitmap iconThumb=null;
		FileEntry info = items.get(position);
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.browser_item_grid_icon);
		
		if (icon != null)
		{
			iconThumb=loadIcon(info,icon);
			if(fixedIconHeight>0&&icon!=null)
			{
				icon.getLayoutParams().height=fixedIconHeight;
			}
		}
		TextView text = (TextView) convertView.findViewById(R.id.browser_item_grid_name);
		if (text != null)
		{
			String filename = info.getName();
			// Type 3 entries show their alternate name when it is non-empty.
			if(info.getType()==3 && info.getAlternateName()!=null && info.getAlternateName().length()>0)
			{
				filename=info.getAlternateName();
			}
			// A null name falls back to the absolute path.
			text.setText(filename!=null?filename:info.getAbsolutePath());
			if(displayStyle!=null)
			{
				// getTextSize returns pixels, so the size is set in pixels. Scaling always starts
				// from the recorded size, so 14px at scale 1.5 gives 21px on every rebind instead
				// of compounding.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*displayStyle.getTextScale());
				if(nameHeight>0)
				{
					text.getLayoutParams().height=(int)(nameHeight*displayStyle.getTextScale());
				}
				applyTextColor(text);
				// When a thumbnail was loaded and a style is set, any non-null alternate name
				// replaces the text whatever the entry type, even an empty one.
				if(iconThumb!=null && info.getAlternateName()!=null)
				{
					text.setText(info.getAlternateName());
				}
			}			
		}		
	}	


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{					
			// With a null root, the attachToRoot argument has no effect, and the view is returned
			// unattached.
			convertView = LayoutInflater.from(context).inflate(R.layout.browser_content_grid, null, true);
			
			// Dimensions are only read from fresh views, because recycled ones already carry
			// scaled sizes.
			readItemDimensions(position,convertView);
		}			
		bindView(position,convertView);
		
		return convertView;
	}
}
