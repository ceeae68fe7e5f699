/*
 * Fills grid cells with a file icon and a label, scaled by the decorator's font scale. getView
 * inflates a cell only when no recycled view is given, and only then calls initContent to capture
 * the layout's original text size, label height, text colour and icon size into adapter fields.
 * updateContent runs on every bind. Scaling always starts from those captured values, so recycled
 * cells are not scaled twice. applyIcon returns the custom bitmap, if any, and updateContent uses
 * it to decide whether to relabel the cell with the file's alternate name.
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

public class TFileGridAdapter extends TFileAdapter {
	
	@SuppressWarnings("unused")
	private static final String TAG = TFileGridAdapter.class.getName();

	private float textFontSize = 0;
	private float textViewSize = 0;
	private int textColor = 0;
	
	private int iconViewWidth = 24; 
	private int iconViewHeight = 24;
	private int maxIconHeight = -1;
	
	public TFileGridAdapter(Context context, TFileSystem fs) {
		super(context, fs);
	}
	
	@Override
	public void setItems(List<TFile> items){
		super.setItems(items);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(R.layout.browser_content_grid, null, true);
			initContent(position, v);
		}else{
			v = convertView;
		}
		updateContent(position, v);
		return v;
	}
	
	/**
	 * These values are shared by all cells. Each fresh inflation reads the same layout, so later
	 * calls overwrite them with equal values.
	 */
	public void initContent(int position, View view){
		// Get text icon info
		TextView textView = (TextView) view.findViewById(R.id.browser_item_grid_name);
		if(textView != null){
			this.textFontSize = textView.getTextSize();
			this.textViewSize = textView.getLayoutParams().height;
			this.textColor = textView.getCurrentTextColor();
		}
		ImageView iconView = (ImageView)view.findViewById(R.id.browser_item_grid_icon);
		if(iconView != null){
			this.iconViewWidth = iconView.getLayoutParams().width;
			this.iconViewHeight = iconView.getLayoutParams().height;
		}
	}
	
	/**
	 * The label is the file name, replaced by a non-empty alternate name for type 3 items, or by
	 * the absolute path when it is still null.
	 */
	public void updateContent(int position, View view){
		TFile file = items.get(position);
		Bitmap customIcon = null;
		ImageView iconView = (ImageView)view.findViewById(R.id.browser_item_grid_icon);
		if(iconView != null){
			customIcon = applyIcon(file, iconView);
			// The height override applies only when maxIconHeight is positive.
			if(maxIconHeight > 0 && iconView != null){
				iconView.getLayoutParams().height = maxIconHeight;
			}
		}
		TextView textView = (TextView) view.findViewById(R.id.browser_item_grid_name);
		if(textView != null){
			String filename = file.getName();
			// Type 3 items may carry an alternate display name
			if(file.getType() == 3 && file.getAlternateName() != null && file.getAlternateName().length() > 0){
				filename = file.getAlternateName();
			}
			if(filename == null){
				filename = file.getAbsolutePath();
			}
			textView.setText(filename);
			if(decorator != null){
				// The size is set in pixels because getTextSize returned pixels; a 14px baseline
				// with font scale 1.5 becomes 21px.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize * decorator.getFontscale());
				if(textViewSize > 0){
					textView.getLayoutParams().height = (int)(textViewSize * decorator.getFontscale());
				}
				applyFontColors(textView);
				// With a custom icon, any non-null alternate name replaces the label chosen above.
				if(customIcon !=null && file.getAlternateName() != null){
					filename = file.getAlternateName();
					textView.setText(filename);
				}
			}
		}
	}
	
	/**
	 * An icon is displayed when a custom bitmap exists or when getSystemIcon returns something
	 * other than -1. Both cases pass -1 as width and height to displayTFileIcon, and the
	 * positive-size checks below then skip resizing. Otherwise the stored size is written back:
	 * 24x24, unless initContent read other values from the layout.
	 */
	protected Bitmap applyIcon(TFile file, ImageView iconView){
		Bitmap customIcon = null;
		if(iconView != null && file != null){
			int ivWidth = iconViewWidth;
			int ivHeight = iconViewHeight;
			int iconID = fs.getSystemIcon(file);
			// Check if a custom icon is set
			customIcon = fs.getCustomIcon(file);
			if(customIcon != null){
				ivWidth = -1;
				ivHeight = -1;
				TFileUIUtil.displayTFileIcon(fs, file, ivWidth, ivHeight, customIcon, iconID, iconView, context);
			}else{
				if(iconID != -1){
					ivWidth = -1;
					ivHeight = -1;
					TFileUIUtil.displayTFileIcon(fs, file, ivWidth, ivHeight, customIcon, iconID, iconView, context);
				}
			}
			// Reset default size if no icon was displayed
			if(iconView != null){
				if(ivWidth > 0){
					iconView.getLayoutParams().width = ivWidth; 
				}
				if(ivHeight > 0){
					iconView.getLayoutParams().height = ivHeight;
				}
			}
		}
		return customIcon;
	}
	
	/**
	 * Without a decorator colour, it uses the colour read from the layout in initContent.
	 */
	public void applyFontColors(TextView v){
		if ( decorator != null){
			if (v != null){
				Integer fontColor = decorator.getFontColor();
				if (fontColor != null){
					v.setTextColor(fontColor.intValue());
				}else{
					v.setTextColor(textColor);
				}
			}
		}
	}

}
