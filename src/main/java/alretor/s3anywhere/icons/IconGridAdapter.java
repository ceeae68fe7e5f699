/*
 * Supplies the cells of an icon grid from a list of IconItem objects. For each position, getView
 * reuses or inflates a cell and builds a spannable copy of the item's name. It picks the item's
 * icon path, falling back to its fallback path with showBadge off, and hands both to loadIcon.
 * loadIcon shows the built-in app icon, a bitmap decoded from the file, or a blank placeholder; it
 * grays icons out when the device is offline, prefixes the name with a cloud or sync status image,
 * and adds admin and lock badges through FileIconLoader. The item list and profile settings are
 * set from outside and read on each getView.
 */
package alretor.s3anywhere.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.crypto.AppUtils;
import app.crypto.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.FileIconLoader;

public class IconGridAdapter extends BaseAdapter {
	private static final String TAG = IconGridAdapter.class.getName();
	private Context context = null;
	private S3ProfileSettings settings = null;
	private List<IconItem> items = null; 
	public IconGridAdapter(Context context){
		this.context = context;
		this.items = new ArrayList<IconItem>();
		ItemNameComparator comparator = new ItemNameComparator();
	}
	
	/**
	 * Prepends two spaces and replaces the first with an ImageSpan of the given drawable, so the
	 * status image sits in front of the name. The status image is gray when AppUtils reports the
	 * device offline. A null spannedName makes this a no-op.
	 */
	private static void addStatusIcon(int resourceId, IconItem item, SpannableStringBuilder spannedName, Context context, S3ProfileSettings settings){		
		if(spannedName!=null){
			spannedName.insert(0, "  ");
			//Insert dummy space to be long enough for most names
			if(item.getName().length()<17){
				spannedName.append("  ");
			}			
			Bitmap statusIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
			if(!AppUtils.isOnlineAndNetwork(settings, context)){
				statusIcon = FileIconLoader.toGrayscale(statusIcon);
			}
            ImageSpan image = new ImageSpan(context, statusIcon);
            // The span covers only index 0, the first inserted space; the second space stays as a
            // gap between the image and the name.
            spannedName.setSpan(image, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}
	
	/**
	 * Cases are tried in order: the literal "BUILTIN" (any case) gives the app icon plus a status
	 * prefix and no badges; an existing file gives its decoded bitmap with gray-out and badges;
	 * everything else gives blankicon72. That includes a null or empty path, a missing file and a
	 * file that does not decode. A null imageView makes the whole call a no-op.
	 */
	public static void loadIcon(String iconPath, ImageView imageView, Context context, IconItem item, S3ProfileSettings settings, boolean showBadge, SpannableStringBuilder spannedName){
		if(imageView!=null){
			// Admin badges stay on unless the setting is the string "false" in any case; null
			// settings or a null value leave them on.
			boolean syncManageIconsOverall = true;
			if(settings!=null){
				if(settings.getSyncManageIconsOverall()!=null){
					syncManageIconsOverall = !settings.getSyncManageIconsOverall().equalsIgnoreCase("false");
				}
			}
			
			if(iconPath!=null && iconPath.length()>0){				
				if(iconPath.equalsIgnoreCase("BUILTIN")){
					
					Bitmap builtinIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon72);					  
					// This branch adds a status prefix whether or not the item reports a status.
					if(item.isCloud()){
						addStatusIcon(R.drawable.cloud18, item, spannedName, context, settings);
					}else{
						addStatusIcon(R.drawable.sync18, item, spannedName, context, settings);
					}
					imageView.setImageBitmap(builtinIconBitmap);
					return;
				}
				
				File fbuiltinicon = new File(iconPath);
				if(fbuiltinicon.exists()){
					Bitmap builtinIconBitmap = BitmapFactory.decodeFile(fbuiltinicon.getAbsolutePath());
					// showBadge is true only when getView used the item's own icon path; those
					// bitmaps are scaled to a 72 dp square.
					if(showBadge && builtinIconBitmap!=null){					
						int thumbSize = FileIconLoader.dpToPx(72, context);
						Logger.debug(TAG, "High resolution icon scaled from: "+builtinIconBitmap.getWidth()+ " to "+thumbSize);
						builtinIconBitmap = Bitmap.createScaledBitmap(builtinIconBitmap, thumbSize, thumbSize, true);
					}

					if(builtinIconBitmap!=null){
						if(item!=null){

				        	// An item with a status keeps its colour here, because its offline
				        	// state is shown by the grayed status image instead.
				        	if(item.isInactive() || (!item.hasStatus() && !AppUtils.isOnlineAndNetwork(settings, context))){
				        		builtinIconBitmap = FileIconLoader.toGrayscale(builtinIconBitmap);
				        	}
				        	
				        	if(item.hasStatus()){
				        		if(item.isCloud()){
				        			addStatusIcon(R.drawable.cloud18, item, spannedName, context, settings);
				        		}else{
				        			addStatusIcon(R.drawable.sync18, item, spannedName, context, settings);
				        		}
				        	}
							
			        		// For secured items, the admin badge result replaces the bitmap.
			        		// Folders then fall through to setImageBitmap. Custom keys, unlocked
			        		// keys and locked keys instead draw a corner icon and return without
			        		// calling setImageBitmap. Secured items that are neither folders nor
			        		// keys also fall through.
			        		if(item.isSecured()){
			        			if(IconStates.isAdmin(item) && syncManageIconsOverall){
			        				builtinIconBitmap = FileIconLoader.drawBadge(R.drawable.admin, builtinIconBitmap, imageView, context, !showBadge);
			        			}		        			
			        			if(IconStates.isFolder(item)){
			        				//Do not display extra icon
			        			}else if(IconStates.isCustomKey(item)){
			        				FileIconLoader.drawCornerIcon(R.drawable.greenlockkey, builtinIconBitmap, imageView, context, !showBadge);
				        			return;
			        			}else{
				        			if(IconStates.isUnlocked(item)){
				        				FileIconLoader.drawCornerIcon(R.drawable.greenunlock, builtinIconBitmap, imageView, context, !showBadge);
						        		return;
				        			}else if(IconStates.isLocked(item)){
					        			FileIconLoader.drawCornerIcon(R.drawable.redlock, builtinIconBitmap, imageView, context, !showBadge);
					        			return;
					        		}			        				
			        			}
			        		}else{
			        			// The bitmap drawBadge returns is not kept, and setImageBitmap is
			        			// skipped by the return.
			        			if(IconStates.isAdmin(item) && syncManageIconsOverall){
			        				FileIconLoader.drawBadge(R.drawable.admin, builtinIconBitmap, imageView, context, !showBadge);
			        				return;
			        			}
			        		}
						}
						// Reached for a null item and for items with no corner icon or unsecured
						// admin badge.
						imageView.setImageBitmap(builtinIconBitmap);
						return;						
					}			
				}
				
				
			}
			// Placeholder for every path that did not return above.
			imageView.setImageResource(R.drawable.blankicon72);
		}
	}
	
	/**
	 * A null list is ignored, so items never becomes null and getCount stays callable. The list is
	 * kept by reference.
	 */
	public void setItems(List<IconItem> items){
		if(items!=null){
			this.items = items;	
		}
	}
	
	/**
	 * Used on the next getView; null is allowed and keeps admin badges on.
	 */
	public void setSettings(S3ProfileSettings settings){
		this.settings = settings;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		IconItem item = items.get(position);

        View listItem;
        if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                listItem = inflater.inflate(R.layout.cell_gridview, null);
        } else {
                listItem = convertView;
        }
        
        TextView itemName = (TextView)listItem.findViewById(R.id.cell_icon_text);
        SpannableStringBuilder spannedName = new SpannableStringBuilder(item.getName());
        ImageView iconItem = (ImageView)listItem.findViewById(R.id.cell_icon_image);
        
        String iconPath = item.getIconPath();
        boolean showBadge = true;
        // With the fallback path, bitmaps are not rescaled and the badge helpers get true as their
        // last argument.
        if(iconPath==null){
        		iconPath = item.getFallbackIconPath();
                showBadge = false;
        }
        loadIcon(iconPath, iconItem, context, item, settings, showBadge, spannedName);
        // Set after loadIcon, because loadIcon inserts the status image into spannedName.
        itemName.setText(spannedName, TextView.BufferType.SPANNABLE);
      
        return listItem;

	}
}
