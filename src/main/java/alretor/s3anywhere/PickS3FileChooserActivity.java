/*
 * Remote counterpart of the local picker, opened with an intent whose data is a service URL.
 * onCreate rewrites that intent before super.onCreate runs: the URL goes to s3_url, remote_folder
 * goes to initfolder, and shared chooser state is reset. After the parent has run, it applies
 * title and colour extras and hides toolbar buttons. For ACTION_PICK it also adds OK/Cancel
 * buttons that set a result and finish. Intents without data close at once.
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
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;

public class PickS3FileChooserActivity extends S3FileChooserActivity {
	

	/**
	 * Same hex parse as the local picker, but invalid input is dropped without logging. Null or
	 * unparsable strings give -1, which the int cast turns into all bits set.
	 */
	protected long normalizePath(String str){
		long result=-1;
		if(str!=null){
			try{
				result=Long.parseLong(str,16);
			}catch(NumberFormatException e){
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent=this.getIntent();
		
		Uri uri=intent.getData();
		String action=intent.getAction();
		if(uri!=null){
			// Everything written to the intent in this block happens before super.onCreate, so it
			// is present when the parent's creation runs.
			intent.putExtra("s3_url",uri.toString());
			
			//Set starting folder
			String s3_path=intent.getStringExtra("remote_folder");
			if(s3_path!=null && s3_path.length()>0){
				intent.putExtra("initfolder", s3_path);
			}
			//Clean up associated data
			ChooserState.getInstance().resetAll();
			
			if(action!=null && action.equalsIgnoreCase(Intent.ACTION_PICK)){
				this.requestProgressWindow=false;
				// Pick requests switch from the progress window to a progress dialog.
				showProgressDialog=true;
			}
			this.adsAllowed=false;
			super.onCreate(savedInstanceState);
			
			String title=intent.getStringExtra("explorer_title");
			if(title!=null){
				this.setTitle(title);
			}
			intent.getIntExtra("explorer_icon", AppUtils.icon);
			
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
			// The switch and transfer toolbar buttons are hidden for every launch with data, while
			// the exit button is hidden only for pick requests.
			Button switch_label_id=(Button) findViewById(R.id.toolbar_switch_label_id);
			switch_label_id.setVisibility(View.GONE);
			Button transfer_label_id=(Button) findViewById(R.id.toolbar_transfer_label_id);
			transfer_label_id.setVisibility(View.GONE);
			
			if(action!=null && action.equalsIgnoreCase(Intent.ACTION_PICK)){
				TableLayout browser_bottombar=(TableLayout) findViewById(R.id.browser_bottombar);
				browser_bottombar.setVisibility(View.VISIBLE);
				Button bottombarActionBtn=(Button) findViewById(R.id.bottombar_open_button_id);
				bottombarActionBtn.setText(R.string.browser_menu_ok);
				bottombarActionBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent resultIntent=new Intent();
						Uri fileUri=null;
						// OK returns the first selected entry's absolute path parsed as a URI,
						// with its MIME type when known. With no selection and a typefilter extra
						// ending in folders_only, it returns the current folder's path instead;
						// PickS3TransferActivity sets that extra when it launches this chooser.
						// Otherwise RESULT_OK carries no data.
						if(selection!=null && selection.size()>=1){
							FileEntry entry=null;
							entry=(FileEntry) selection.get(0);
							String type=entry.getMimeType();
							entry.isExternalForm();
							fileUri=Uri.parse(entry.getAbsolutePath());
							if(fileUri!=null){
								resultIntent.setData(fileUri);
							}
							if(fileUri!=null && type != null){
								resultIntent.setDataAndType(fileUri, type);
							}
						}else{
							//Check for directory pick
							String type=getIntent().getStringExtra("typefilter");
							if (currentFolder != null && type!=null && type.endsWith("folders_only")) {
								fileUri=Uri.parse(currentFolder.getAbsolutePath());
								if(fileUri!=null){
									resultIntent.setData(fileUri);
								}
							}
						}
						PickS3FileChooserActivity.this.setResult(Activity.RESULT_OK, resultIntent);
						PickS3FileChooserActivity.this.finish();
					}
				});
				Button bottombarCancelBtn=(Button) findViewById(R.id.bottombar_cancel_button_id);
				bottombarCancelBtn.setText(R.string.browser_menu_cancel);
				bottombarCancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PickS3FileChooserActivity.this.setResult(Activity.RESULT_CANCELED);
						PickS3FileChooserActivity.this.finish();
					}
				});
				Button exit_label_id=(Button) findViewById(R.id.toolbar_exit_label_id);
				exit_label_id.setVisibility(View.GONE);
				
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
				
			}
			
		}else{
			// super.onCreate is still called before finish(), because Android requires every
			// onCreate override to call through to the parent.
			super.onCreate(savedInstanceState);
			finish();
		}

	}

}
