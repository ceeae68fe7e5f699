/*
 * Grid adapter that shows each RemoteSetting as a cell with its name and an icon. getView inflates
 * or reuses a cell and passes the preferred icon path to the static applyIcon. applyIcon decodes
 * either a bundled image or a file, greys it out for cached entries and for uninstalled ones while
 * Conf reports the app offline, and stamps a cloud or sync mark. It may then add a lock badge
 * chosen by RemoteSettingFilter. The conf set through setS3Conf is forwarded unchanged to these
 * drawing calls.
 */
package alretor.s3anywhere.remotesettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.filechooser.TFileUIUtil;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class GridViewAdapter extends BaseAdapter {
    private static final String TAG =  GridViewAdapter.class.getName();
    private Context mContext = null;
    private AndroidS3Conf s3Conf = null;
    private List<RemoteSetting>items = null;
    /**
     * Comparator exposed through getSorter; this adapter never sorts items itself.
     */
    private RemoteSettingComparator sorter = null;
    
    public GridViewAdapter(Context c) {
        this.mContext = c;
        this.items = new ArrayList<RemoteSetting>();
        this.sorter = new RemoteSettingComparator();
    }

    public AndroidS3Conf getS3Conf() {
		return s3Conf;
	}

    public void setS3Conf(AndroidS3Conf conf) {
		this.s3Conf = conf;
	}
     
    public RemoteSettingComparator getSorter(){
    	return this.sorter;
    }

    public void setItems(List<RemoteSetting> items) {
    	// A null list is ignored so items never becomes null, which getCount and getView rely on;
    	// the given list is kept by reference.
    	if(items != null) {
    		this.items = items;
    	}
    }
 
    public List<RemoteSetting> getItems() {
    	return this.items;
    }

   /**
    * Linear scan that returns the first item whose name equals alias exactly (case-sensitive), or
    * null when alias is null or empty or nothing matches.
    */
   public RemoteSetting getItemByAlias(String alias) {
	 RemoteSetting rs = null;
	 if( alias != null && alias.length() > 0 && items != null) {
    	Iterator<RemoteSetting> iterator = items.iterator(); 
        while(iterator.hasNext()) { 
            RemoteSetting r = iterator.next(); 
            if(r.getName().equals(alias)) {
            	rs = r;
            	break;
            }
        }
	 }
     return rs;
    }
 
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int position) {
        return items.get(position);
    }
 
    /**
     * The position doubles as the id, so an item's id changes whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }
 
    // Create or reuse a cell view (icon and name) for each item
    public View getView(int position, View convertView, ViewGroup parent) {
    	RemoteSetting rs = items.get(position);

    	View v =null;
        if (convertView == null) {
        	LayoutInflater vi = LayoutInflater.from(mContext);
        	// Inflated without a parent, so the cell layout's root layout params are not applied.
        	v = vi.inflate(R.layout.cell_gridview, null);

        } else {
        	  v = (View) convertView;
        }
        TextView tv = (TextView) v.findViewById(R.id.cell_icon_text);
        tv.setText(rs.getName());
        ImageView iv = (ImageView) v.findViewById(R.id.cell_icon_image);
        // Load high resolution local icon
        String location = rs.getIcon288LocalLocation();
        // The 288 icon is preferred and passed with highres true, which makes applyIcon scale it
        // down to 72 dp; otherwise the 72 icon is used at its own size.
        if (location == null) {
        	// Load low resolution local icon
            location = rs.getIcon72LocalLocation();
            applyIcon(location, iv, mContext, rs, s3Conf, false);
        } else {
        	applyIcon(location, iv, mContext, rs, s3Conf, true);
        }
        return v;
    }
    
    public static void applyIcon(final String location, ImageView iv, Context ctx, RemoteSetting rs, AndroidS3Conf aS3Conf, boolean highres){
        if (iv != null) {
	        if(location != null && location.length() > 0) {
	        	Bitmap b;
	        	// BUILTIN selects the bundled icon72 drawable instead of a file; this path gets
	        	// only the mode mark, with no greyscale step and no badge.
	        	if(location.equalsIgnoreCase("BUILTIN")) {
	  			    b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon72);
	  			    // Add sync/cloud mode
	  			    if(rs.isOnline()) {
	  			    	b = TFileUIUtil.drawSyncMode(R.drawable.cloud18, b, null, ctx, aS3Conf, false);
	  			    } else {
	  			    	b = TFileUIUtil.drawSyncMode(R.drawable.sync18, b, null, ctx, aS3Conf, false);
	  			    }
	        		iv.setImageBitmap(b);
	        	} else {
	        		File f = new File(location);
	        		if(f.exists()){
	        			b = BitmapFactory.decodeFile(f.getAbsolutePath());
	        	        if(highres && b != null) {
	        	        	// For example, if getPixelsFromDIP(72) returns 144, a 288 px icon is
	        	        	// resized to 144 by 144.
	        	        	int scaledSize = TFileUIUtil.getPixelsFromDIP(72, ctx);
	        	            LogHelper.d(TAG, "High resolution icon scaled from: "+b.getWidth()+" to "+scaledSize);
	        	        	b = Bitmap.createScaledBitmap(b, scaledSize, scaledSize, true);
	        	        }
	        			if(b != null) {
	          				if(rs != null) {
	  	          				// Greyed when the entry is cached, or when it is not installed and
	  	          				// the app is offline; an installed entry is not greyed just
	  	          				// because the app is offline.
	  	          				if(rs.isCached()||(!rs.isInstalled()&&!Conf.isAppOnline(aS3Conf, ctx))) {
	  	          					b = TFileUIUtil.toGrayscale(b);
	  	          				}
	  	          				// Add sync/cloud mode
	  				            if(rs.isInstalled()) {
	  				            	if(rs.isOnline()) {
	  				            		b = TFileUIUtil.drawSyncMode(R.drawable.cloud18, b, null, ctx, aS3Conf, !highres);
	  				            	} else {
	  				            		b = TFileUIUtil.drawSyncMode(R.drawable.sync18, b, null, ctx, aS3Conf, !highres);
	  				            	}
	  				            }
	  				            // Setting Icon
		  		    		    if(rs.isOverlayIcons()) {
		  		    		    	// Checks run in this order and the first match wins: public,
		  		    		    	// private secure, public secure and authenticated, then public
		  		    		    	// secure. The badge branches pass iv to drawBadge instead of
		  		    		    	// calling setImageBitmap here.
		  		    		    	if(RemoteSettingFilter.isPublic(rs)){
		  		    		    		iv.setImageBitmap(b);
			  		    		    } else if(RemoteSettingFilter.isPrivateSecure(rs)){
			  		    		    	TFileUIUtil.drawBadge(R.drawable.greenlockkey, b, iv, ctx, !highres);
			  		    		    } else if(RemoteSettingFilter.isPublicSecureAndAuthenticated(rs)){
			  		    		    	TFileUIUtil.drawBadge(R.drawable.greenunlock, b, iv, ctx, !highres);
			  		    		    } else if(RemoteSettingFilter.isPublicSecure(rs)){
			  		    		    	TFileUIUtil.drawBadge(R.drawable.redlock, b, iv, ctx, !highres);
			  		    		    } else {
			  		    		    	iv.setImageBitmap(b);
			  		    		    }
		  		    		    } else {
		  		    		    	iv.setImageBitmap(b);
		  		    		    }
	  		    		    } else {
	  		    		    	iv.setImageBitmap(b);
	  		    		    }
	        			} else {
	              		  // A null decode result falls back to the blank placeholder; the same
	              		  // placeholder covers a missing file and an empty location.
	              		  iv.setImageResource(R.drawable.blankicon72);	        				
	        			}
	        		} else {
	        		  iv.setImageResource(R.drawable.blankicon72);
	        		}
	        	}
	        } else {
	        	iv.setImageResource(R.drawable.blankicon72);
	        }
        }
    }
}
