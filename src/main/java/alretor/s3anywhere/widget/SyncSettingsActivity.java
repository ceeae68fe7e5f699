/*
 * Runs as the widget's configuration screen, showing a single-choice dialog of the sync aliases.
 * On confirmation it stores the widget id passed in by the host on the chosen alias, refreshes
 * that widget and returns RESULT_OK with the id. loadUI builds the dialog from onCreate, the
 * dialog buttons call closeUI, and the two fields carry the widget id and the current choice
 * between them.
 */
package alretor.s3anywhere.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

/**
 * Widget configuration activity: lets the user pick the alias bound to the widget.
 */
public class SyncSettingsActivity extends Activity {
	private static final String TAG = SyncSettingsActivity.class.getName();

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no id, and then closeUI finishes
	 * without binding anything.
	 */
	private int currentAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Null means nothing is chosen, and in that state OK does nothing and closeUI only finishes.
	 */
	private String selectedAlias = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onCreate");	
		loadUI();
	}

	@Override
	public void onStart() {
		super.onStart();
		LogHelper.d(TAG, "onStart");		
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onRestart");		
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		LogHelper.d(TAG, "onResume");		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.d(TAG, "onPause");		
	}

	@Override
	public void onStop() {
		super.onStop();
		LogHelper.d(TAG, "onStop");		 
	}

	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy");		 
		super.onDestroy();		
	}

	public void loadUI(){	
		// RESULT_CANCELED is set first so that leaving by any path other than a successful closeUI
		// reports the configuration as cancelled to the widget host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.empty);
		
		currentAppWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
        if(currentAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
        } 
		// A non-pro build shows the feature-not-available message instead of the alias dialog.
		if(!Conf.isPro()){
			new Conf(null).displayFeatureNotAvailable(this);
		}else {			
			// Get aliases
			S3ProfileSettings s3Conf = new S3ProfileSettings();	
			s3Conf.load(getSharedPreferences("s3anywhere",Context.MODE_PRIVATE));
			List<String> aliases = s3Conf.getAliases();
			// Aliases are sorted case-insensitively, so "beta" comes before "Gamma".
			Collections.sort(aliases, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return lhs.compareToIgnoreCase(rhs);
				}
			});
			CharSequence aliasesS3[] = new CharSequence[aliases.size()];
			for(int i=0; i<aliases.size(); i++){
				aliasesS3[i] = aliases.get(i);
			}	
		
			// Get available aliases.
			int aliasIndex = -1;
			boolean enableOK = true;
			// With no aliases the dialog gets no OK button, and only Cancel remains.
			if(aliases.size()==0){
				enableOK = false;
			}else{			
				// Preselect current alias
				String alias = s3Conf.getAlias();			
				// The alias currently selected in the profile settings is preselected; if none
				// matches, aliasIndex stays -1 so no item is checked and selectedAlias stays null.
				for (int i=0; i<aliasesS3.length; i++) {
					String itemText = aliasesS3[i].toString();
					if (itemText.equals(alias)) {
						aliasIndex = i;
						this.selectedAlias = aliasesS3[i].toString();
						break;
					}
				}			
			}						
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.icon32);
			dialog.setTitle(getString(R.string.settings_server_list_prompt));	

			dialog.setSingleChoiceItems (
				aliasesS3,				
				aliasIndex,
				new DialogInterface.OnClickListener () {
					// Each tap replaces the choice, and nothing is stored until OK is pressed.
					public void onClick(DialogInterface dialog, int which) {						
						selectedAlias = aliasesS3[which].toString();						
					}
				}
			);				
			
			if(enableOK){
			dialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int whichButton) {									
							if(selectedAlias!=null){
								closeUI();
							}
						}	
					}
			);
			}
			dialog.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the choice makes closeUI skip the binding and finish with
							// RESULT_CANCELED.
							selectedAlias = null;
							closeUI();							
					    }
				}
			);		
			dialog.show();		
		}
	}

	public void closeUI(){				
		// Binding happens only with both a chosen alias and a valid widget id; otherwise the
		// activity simply finishes with the result already set.
		if(selectedAlias!=null){
			if(currentAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
				LogHelper.d(TAG, "AppWidgetID installation: "+currentAppWidgetId);
				try{			
					// Store current alias configuration in preferences					
					S3ProfileSettings s3Conf = new S3ProfileSettings();
					SharedPreferences shared = getSharedPreferences("s3anywhere",Context.MODE_PRIVATE);
					// The alias's settings are loaded before the widget id is set, so the save
					// writes them back with the new id.
					s3Conf.load(shared, selectedAlias);	
					s3Conf.setWidgetId(String.valueOf(currentAppWidgetId));
					s3Conf.save(shared);
										
					int[] widgetIDs = new int[]{currentAppWidgetId};
					AppWidgetManager manager = AppWidgetManager.getInstance(this);
					SyncWidgetProvider.updateWidgets(this, manager, widgetIDs);
					
		            Intent resultValue = new Intent();
		            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentAppWidgetId);
		            // RESULT_OK is set only after the save and the refresh succeed, and it returns
		            // the same widget id as the host expects.
		            setResult(RESULT_OK, resultValue);	  
		            LogHelper.d(TAG, "AppWidgetID installed: "+currentAppWidgetId);
				}catch(Exception e){
					LogHelper.d(TAG, "AppWidgetID installation error: "+currentAppWidgetId, e);
					displayError(getString(R.string.sync_widget_create_error_label), e.getMessage());
					setResult(RESULT_CANCELED);
					// The error dialog finishes the activity once it is closed.
					return;
				}		
			}	    
		}
		// Finish activity
		finish();
	}
	
	/**
	 * Both the close button and cancelling the dialog finish the activity.
	 */
	private void displayError(String error, String msg){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);		
    	dialog.setIcon(R.drawable.alert32);
		dialog.setTitle(error);
		if(msg!=null){
			dialog.setMessage(msg);
		}
		dialog.setPositiveButton(R.string.sync_process_review_close, 
				new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
		});
		dialog.show();
	}
			            
}
