/*
 * Runs S3 transfers for outside callers and for the system share menu. initialize either binds the
 * transfer service straight from a transfer URI, or handles ACTION_SEND and ACTION_SEND_MULTIPLE.
 * In that case it records the shared streams as upload extras and asks the user to choose a saved
 * profile alias. Confirming launches PickS3FileChooserActivity with request code 100 to pick a
 * remote folder, and onActivityResult passes the picked path to applyRemoteFolder, which sets the
 * folder and binds the service. aliasUri holds the chosen alias between these steps, and
 * cancelling calls finishWithResult.
 */
package alretor.s3anywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PickS3TransferActivity extends S3TransferActivity {

	private static final String logTag=PickS3TransferActivity.class.getName();
	
	private String aliasUri=null;
	
	private Intent intent=null;
	
	private String selectedPath=null;
	
	private void applyRemoteFolder(String path){
		if(aliasUri!=null && intent!=null){
			String alias=aliasUri.substring("alias://".length(),aliasUri.length());
			S3ProfileSettings profile=new S3ProfileSettings();
	        SharedPreferences settings = this.getSharedPreferences("s3anywhere", 0);
	        profile.load(settings, alias);
	        String s3_path=profile.getRemoteDir();
	        if(path!=null && path.length()>0){
	        	s3_path=path;
	        }
			if(s3_path!=null && s3_path.length()>0){
				intent.putExtra("remote_folder",s3_path);
			}
			if(profile.getCpExtension()!=null && profile.getCpExtension().length()>0){
				profile.getCpExtension();
				intent.putExtra("s3_cpextension",profile.getCpExtension());
			}
			this.bindTransferService(aliasUri, true);
		}
	}
	
	/**
	 * Builds the folder-pick request from the chosen profile: the profile URL becomes the data
	 * with a directory type, and bucket and access credentials travel as extras. typefilter
	 * folders_only makes the chooser return its current folder when nothing is selected, and the
	 * profile's remote directory becomes its start folder. Returns null when no alias is set.
	 */
	private Intent buildFileChooserIntent(){
		Intent pickintent=null;
		if(aliasUri!=null){
			String alias=aliasUri.substring("alias://".length(),aliasUri.length());
			S3ProfileSettings profile = new S3ProfileSettings();
	        SharedPreferences settings = this.getSharedPreferences("s3anywhere", 0);
	        profile.load(settings, alias);
	        pickintent=new Intent();
			pickintent.setAction(Intent.ACTION_PICK);   
			String url=profile.getUrl();
			String bucket=profile.getBucket();
			String keyId=profile.getAccessKeyId();
			String key=profile.getSecretKey();
			Uri selectUri = Uri.parse(url); 
			String type="vnd.android.cursor.dir/alretor.s3anywhere.uri";
			pickintent.setDataAndType(selectUri, type);
			pickintent.putExtra("s3_bucket",bucket);
			pickintent.putExtra("s3_keyid",keyId);
			pickintent.putExtra("s3_key",key);
			pickintent.putExtra("explorer_title", this.getString(R.string.sync_settings_remotedir_title));
			pickintent.putExtra("typefilter", "folders_only");
			String remotedir = profile.getRemoteDir();
			if (remotedir!=null && remotedir.length()>0) {
				pickintent.putExtra("remote_folder",remotedir);
			}
			pickintent.setClassName(this, PickS3FileChooserActivity.class.getName());
		}
		return pickintent;
	}

	private void launchFileChooser() {
		if(aliasUri!=null){
			Intent pickintent = buildFileChooserIntent();
			// Request code 100 is the one onActivityResult checks.
			this.startActivityForResult(pickintent, 100);
		}
	}
	
	@Override
	protected void onItemTransferred(Object obj){
		if(obj!=null && obj instanceof LocalFileEntry && aliasUri!=null){
			if(selectedPath!=null){
				selectedPath.length();
			}
		}
	}

	
	/**
	 * Initialize data.
	 */
	@Override
	protected void initialize(){
		// These fields are set before super.initialize() runs. The per-launch fields are then
		// cleared, so nothing from an earlier initialization carries over.
		autoStart=false;
		activityClass=PickS3TransferActivity.class;
		super.initialize();
		intent=null;
		aliasUri=null;
		selectedPath=null;
		new ArrayList<String>();

		intent=this.getIntent();
		String type=intent.getType();
		Uri transferUri=intent.getData();
		String progressTitle=null;
		String close_ui=null;
		// A data URI with a type ending in the transfer suffix starts the transfer directly.
		// close_ui set to "true", in any letter case, sets closeUi.
		if(transferUri!=null && type!=null && type.endsWith("alretor.s3anywhere.transfer.uri")){
			progressTitle=intent.getStringExtra("progress_title");
			close_ui=intent.getStringExtra("close_ui");
			intent.getIntExtra("progress_icon", AppUtils.icon);
			if(progressTitle!=null){
				this.setTitle(progressTitle);
			}
			if(close_ui!=null && close_ui.equalsIgnoreCase("true")){
				closeUi=true;
			}
			bindTransferService(transferUri.toString(),true);
		}else{
			// Share menu support
			String action = intent.getAction();
			Bundle extras= intent.getExtras();
			if(action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) && 
					extras!=null &&  extras.get(Intent.EXTRA_STREAM)!=null){
				intent.putExtra("command_type", "upload");
				// Shared streams are numbered from 1. A single ACTION_SEND gives local_file1,
				// while three streams from ACTION_SEND_MULTIPLE give local_file1, local_file2 and
				// local_file3.
				int i=1;
			    if (action.equals(Intent.ACTION_SEND)){
			    	Uri uri=(Uri) extras.get(Intent.EXTRA_STREAM);
			    	if(uri!=null){
			    		intent.putExtra("local_file"+String.valueOf(i), uri.toString());
			    	}
			    }else{
			    	ArrayList<Uri> uris=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			    	if(uris!=null && uris.size()>0){
			    		for (Uri uri : uris) {
			    			intent.putExtra("local_file"+String.valueOf(i), uri.toString());
			    			i++;
						}
			    	}
			    }
				
				S3ProfileSettings profile=new S3ProfileSettings();
		        SharedPreferences settings = this.getSharedPreferences("s3anywhere", 0);
		        profile.load(settings);
		        String currentAlias=profile.getAlias();	
		        
		        int checkedItem=-1;
		        int aliasCount=0;
		        List<String> aliasList=profile.getAliases();
		        if(aliasList!=null){
		        	aliasCount=aliasList.size();
		        }
		        final CharSequence[] items=new CharSequence[aliasCount];
		        if(aliasCount!=0){
			        for (int j = 0; j < aliasList.size(); j++) {
						items[j]=aliasList.get(j);
					}
			        //find current setting
			        for(int j=0;j<items.length;j++){
			        	if(items[j].toString().equals(currentAlias)){
			        		checkedItem=j;
			        		aliasUri="alias://"+items[j].toString();
			        		break;
			        	}
			        }
			        if(checkedItem==-1){
			        	checkedItem=0;
			        	aliasUri="alias://"+items[0].toString();
			        }
		        }
		        AlertDialog.Builder listDialog = new AlertDialog.Builder(this);
		        listDialog.setIcon(R.drawable.icon32);
		        listDialog.setTitle(this.getString(R.string.settings_server_list_prompt));
		        // With no saved aliases the dialog shows only a message and Cancel, so the file
		        // chooser cannot be launched without an alias.
		        if(aliasCount!=0){
			        listDialog.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int whichButton){
			                	// Tapping an item only updates aliasUri; the chooser is launched
			                	// from the OK button.
			                	aliasUri="alias://"+items[whichButton].toString();
			                }
			        });   
			        listDialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int whichButton){
			                    dialog.dismiss();
			                    launchFileChooser();
			                }
			        });
		        }else{
		        	listDialog.setMessage(getString(R.string.settings_server_list_prompt_empty));
		        }
		        listDialog.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton){
		                dialog.dismiss();
		                finishWithResult();
		            }
		        });
		        listDialog.show();

			}else{
				// Any other intent ends the activity at once.
				finishWithResult();
			}
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Logger.debug(logTag,"onActivityResult");
		if (requestCode==100){
			if(resultCode==RESULT_OK){
				Uri uri=data.getData();
				String path=null;
				String type=data.getType();
				Logger.info(logTag, "Remote pick completed: "+uri+" "+type);
				if(uri!=null){
					path=uri.toString();
					if(path.toLowerCase(Locale.US).startsWith("file://")){
						path=new File(URI.create(path)).getAbsolutePath();
					}
					Logger.info(logTag, "Remote path: "+path);
					applyRemoteFolder(path);
				}
			}else{
				// Handle cancel
				Logger.info(logTag, "Back from remotedir pick with cancel status");
				finishWithResult();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Shared chooser state is reset before the parent's onCreate, and this activity's entry is
		// removed from the shared timestamp collection after it.
		ChooserState.getInstance().resetAll();
		super.onCreate(savedInstanceState);
		ChooserState.getInstance().getActivityTimestamps().remove(this);
	}
	

}
