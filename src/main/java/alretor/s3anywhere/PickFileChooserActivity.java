/*
 * Hosts a local file picker that another activity launches for a result. setupViews turns caller
 * extras into chooser settings: title, start folder, directory-only type, extension white and
 * black lists, colours and the filename line. It then hides the toolbar and wires an OK/Cancel
 * bottom bar. OK builds a result from a typed filename, else the first selected entry, else the
 * current folder for directory picks, and both buttons close the activity through deselectAll.
 * onDestroy empties the folder listing that the shared ChooserState caches under this chooser's
 * cacheKey.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;

import java.io.File;
import java.util.List;

public class PickFileChooserActivity extends LocalFileChooserActivity {
	
	private static final String logTag5 = PickFileChooserActivity.class.getName();

	/**
	 * Parses a hexadecimal colour string and returns -1 when the string is null or is not valid
	 * hex. Callers cast the long to int, so "FF0000FF" (4278190335) becomes the colour int
	 * -16776961, and the -1 fallback becomes an int with all bits set.
	 */
	protected long normalizePath(String str){
		long result=-1;
		if(str!=null){
			try{
				result=Long.parseLong(str,16);
			}catch(NumberFormatException e){
				Logger.error(logTag5, e.getMessage(),e);
			}
		}
		return result;
	}
	
	@Override
	public void setupViews(){
		// These behaviour flags are set before super.setupViews() runs, so they are already in
		// place while the parent setup executes.
		this.requestProgressWindow=false;
		this.openOnTap=false;
		this.reloadFromIntent=true;
		this.adsAllowed=false;
		if(AppUtils.forceLocale){
			getWindow().setFlags(4,4);
		}
		Intent intent=this.getIntent();
		String type=intent.getType();
		Uri uri=intent.getData();
		// With no data URI the chooser starts at external storage, or at the filesystem root when
		// that is unavailable. So uri is never null past this point, and only a missing MIME type
		// sends control to the else branch.
		if(uri==null){
			File extStoreDir=AppUtils.getExternalStorage();
			if(extStoreDir!=null){
				uri=Uri.fromFile(extStoreDir);
			}else{
				uri=Uri.fromFile(new File("/"));
			}
		}
		if(uri!=null && type!=null){
			String title=intent.getStringExtra("explorer_title");
			intent.getIntExtra("explorer_icon", AppUtils.icon);
			if(title!=null){
				this.setTitle(title);
			}
			// The start folder, the folder filter and the extension filters are renamed onto the
			// keys initfolder, typefilter, extensionfilterwl and extensionfilterbl on the
			// launching intent before super.setupViews() runs.
			intent.putExtra("initfolder",uri.toString());
			
			//Check for directory pick
			if (type != null && type.endsWith("alretor.andexplorer.directory")) {
				intent.putExtra("typefilter", "folders_only");
			}
			//Setup filters
			String whitelistExt=intent.getStringExtra("browser_filter_extension_whitelist");
			if(whitelistExt!=null && whitelistExt.length()>0){
				intent.putExtra("extensionfilterwl",whitelistExt);
			}
			String blacklistExt=intent.getStringExtra("browser_filter_extension_blacklist");
			if(blacklistExt!=null && blacklistExt.length()>0){
				intent.putExtra("extensionfilterbl",blacklistExt);
			}
			super.setupViews();
			
			//Setup colors
			String browser_title_background_color=intent.getStringExtra("browser_title_background_color");
			if(browser_title_background_color!=null){
				((TextView) findViewById(R.id.browser_title)).setBackgroundColor((int) normalizePath(browser_title_background_color));
			}
			String browser_title_foreground_color=intent.getStringExtra("browser_title_foreground_color");
			if(browser_title_foreground_color!=null){
				((TextView) findViewById(R.id.browser_title)).setTextColor((int) normalizePath(browser_title_foreground_color));
			}
			String browser_list_background_color=intent.getStringExtra("browser_list_background_color");
			if(browser_list_background_color!=null){
				((ListView) findViewById(R.id.browser_list)).setBackgroundColor((int) normalizePath(browser_list_background_color));
			}
			
			TableLayout browser_toolbar=(TableLayout) findViewById(R.id.browser_toolbar);
			browser_toolbar.setVisibility(View.GONE);
			
			//Setup filename field
			String name=intent.getStringExtra("browser_line");
			if(name!=null){
				// A browser_line extra makes OK return the current folder plus the typed name
				// instead of a selection. It also shows the filename bar, prefilled from
				// browser_line_textfield when that extra is given.
				fillNameOnSelect=true;
				String initName=intent.getStringExtra("browser_line_textfield");
				if(initName!=null && nameField!=null){
					nameField.setText(initName);
				}
				TableLayout browser_bottomlinebar=(TableLayout) findViewById(R.id.browser_bottomlinebar);
				browser_bottomlinebar.setVisibility(View.VISIBLE);
			}
			TableLayout browser_bottombar=(TableLayout) findViewById(R.id.browser_bottombar);
			browser_bottombar.setVisibility(View.VISIBLE);
			
			Button bottombarActionBtn=(Button) findViewById(R.id.bottombar_open_button_id);
			bottombarActionBtn.setText(R.string.browser_menu_ok);
			bottombarActionBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent resultIntent=new Intent();
					Uri fileUri=null;
					// OK tries a typed filename first, then the first selected entry, then the
					// current folder when the request type ends in the directory suffix. If none
					// of these applies, RESULT_OK is still returned, with an intent that has no
					// data.
					if(fillNameOnSelect && nameField!=null){
						//Copy name from EditText
						FileEntry current=currentFolder;
						String name=nameField.getText().toString();
						if(name!=null && current!=null && name.length()>0){
							if(current.isExternalForm()){
								fileUri=Uri.parse(current.getAbsolutePath()+"/"+name);
							}else{
								fileUri=Uri.fromFile(new File(current.getAbsolutePath()+"/"+name));
							}
							if(fileUri!=null){
								resultIntent.setData(fileUri);
							}
						}
					}else if(selection!=null && selection.size()>=1){
						FileEntry entry=null;
						// Only the first selected entry is returned, even when several are
						// selected.
						entry=(FileEntry) selection.get(0);
						String type=entry.getMimeType();
						fileUri=Uri.parse(entry.toURI());
						if(fileUri!=null){
							resultIntent.setData(fileUri);
						}
						if(fileUri!=null && type != null){
							// setDataAndType replaces the data set just above and adds the entry's
							// MIME type. Without a type, only the data set above remains.
							resultIntent.setDataAndType(fileUri, type);
						}
					}else{
						//Check for directory pick
						String type=getIntent().getType();
						if (currentFolder != null && type!=null && type.endsWith("alretor.andexplorer.directory")) {
							fileUri=Uri.parse(currentFolder.toURI());
							if(fileUri!=null){
								resultIntent.setData(fileUri);
							}
						}
					}
					PickFileChooserActivity.this.setResult(Activity.RESULT_OK, resultIntent);
					PickFileChooserActivity.this.deselectAll();
				}
			});
			Button bottombarCancelBtn=(Button) findViewById(R.id.bottombar_cancel_button_id);
			bottombarCancelBtn.setText(R.string.browser_menu_cancel);
			bottombarCancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PickFileChooserActivity.this.setResult(Activity.RESULT_CANCELED);
					PickFileChooserActivity.this.deselectAll();
				}
			});
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
			
		}else{
			// Reached only when the launching intent carries no MIME type; the chooser closes
			// without setting a result.
			deselectAll();
		}
	}
	
	
	/**
	 * Closes this chooser.
	 */
	public void deselectAll(){
		// Both bottom-bar buttons and the missing-type path end here, after any result has been
		// set.
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The listing for this chooser's cacheKey lives in the process-wide ChooserState
		// singleton, so it is emptied once the activity is destroyed.
		List<FileEntry> list=ChooserState.getInstance().getListing(cacheKey);
		if(list!=null){
			list.clear();
		}
	}

}
