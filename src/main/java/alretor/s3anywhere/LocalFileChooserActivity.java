package alretor.s3anywhere;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileNameFilter;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

/**
 * Browser of the device's local storage: a FileBrowserActivity over FileBrowserImpl. Its folder
 * is cached under ChooserState.KEY_FIRST, where SettingsActivity puts the profile's local folder
 * and where the S3 browser finds its download target.
 */
public class LocalFileChooserActivity extends FileBrowserActivity {

	protected S3ProfileSettings settings = null;

	public LocalFileChooserActivity() {
		super();
		cacheKey = ChooserState.KEY_FIRST;
		titleResId = R.string.browser_title_device_init_label;
		clipboardState = ChooserState.getInstance().getFileListHolder(cacheKey);
		// Folder details and deletes count the folder's content first.
		countBeforeShare = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The profile gives the list style, the hidden files rule and the sync excludes.
		settings = new S3ProfileSettings();
		settings.load(getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
		viewSettings.setTextScale(settings.getFontScale());
		viewSettings.setViewMode(settings.getLayout());
		String hidden = settings.getHiddenFile();
		if (hidden != null && hidden.equalsIgnoreCase("false")) {
			fileFilter = new FileNameFilter();
			fileFilter.setExcludePatterns(".*");
		}
		fileSystem = ChooserState.getInstance().createFileSystem(cacheKey, this, null);
		((FileBrowserImpl) fileSystem).setCallback(settings);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupViews() {
		super.setupViews();
		findViewById(R.id.browser_toolbar).setVisibility(View.GONE);
	}

	@Override
	protected boolean canUnshare(List<FileEntry> entries) {
		return settings.canExclude(entries, fileSystem);
	}
}
