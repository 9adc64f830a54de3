/*
 * Runs the folder preference screen. onCreate loads the saved folder, falls back when it is not
 * writable, and wires the click that opens a folder browser. loadDirectory fills entries with
 * sorted subfolder names plus "..", and showFolderDialog lists them; the click and confirm
 * listeners change currentDir and call both again. These fields are shared with those listeners,
 * and the one dialogBuilder is reused for every error message.
 */
package com.cyvono.RCCDroid;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class SettingsFragment extends PreferenceFragment {

	Preference folderPreference;
	File currentDir;
	String selectedEntry;
	String[] entries;
	AlertDialog dialog;
	AlertDialog.Builder dialogBuilder;
	SharedPreferences preferences;
	ArrayList<String> dirNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setPositiveButton("ok", new DismissListener(this));
		addPreferencesFromResource(R.xml.user_settings);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The pictures directory is the default when no folder has been saved.
		String prefPath = preferences.getString("prefUserFolder", SetPreferenceActivity.picturesDir.toString());

		folderPreference = findPreference("prefUserFolder");
		folderPreference.setSummary(prefPath);
		SetPreferenceActivity.selectedFolder = new File(prefPath);
		// An unwritable saved folder falls back to the pictures directory, or to the root if the
		// pictures directory itself failed; only the root case updates the summary.
		if (this.isWritableDirectory(SetPreferenceActivity.selectedFolder)) {
			currentDir = SetPreferenceActivity.selectedFolder;
		} else {
			if (SetPreferenceActivity.selectedFolder.getAbsolutePath().equals(SetPreferenceActivity.picturesDir.getAbsolutePath())) {
				currentDir = SetPreferenceActivity.rootDir;
				folderPreference.setSummary(currentDir.getAbsolutePath());
			} else {
				currentDir = SetPreferenceActivity.picturesDir;
			}
			dialogBuilder.setTitle("Error on Default Folder ");
			dialogBuilder.setMessage(SetPreferenceActivity.selectedFolder + " not writable/available" + "\n" + "Set path to " + currentDir);
			dialog = dialogBuilder.create();
			dialog.show();
			SetPreferenceActivity.selectedFolder = currentDir;
		}

		folderPreference.setOnPreferenceClickListener(new FolderPreferenceClickListener(this));

	}

	/**
	 * Leaves entries null when listing fails, which stops showFolderDialog from showing anything;
	 * a missing folder gives an empty list. For example, subfolders b and a give [.., a, b],
	 * because ".." sorts before letters and digits.
	 */
	final void loadDirectory(File f) {
		entries = null;
		if (f.exists()) {
			FilenameFilter filter = new DirectoryFilter(this);
			if (f.list(filter) == null) {
				dialogBuilder.setTitle("Selected folder not available ");
				dialogBuilder.setMessage(" " + f + "\n" + "Set to / Folder");
				currentDir = new File("/", "");
				dialog = dialogBuilder.create();
				dialog.show();
			} else {
				entries = f.list(filter);
				dirNames.clear();
				Collections.addAll(dirNames, entries);
				dirNames.add("..");
				Collections.sort(dirNames);
				entries = dirNames.toArray(new String[dirNames.size()]);
			}
		} else {
			entries = new String[0];
		}
	}

	final void showFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Current path: " + currentDir);
		builder.setItems(entries, new FolderClickListener(this));
		builder.setPositiveButton("OK", new FolderConfirmListener(this));

		AlertDialog dialog = builder.create();
		// The dialog is built even when entries is null, but it is shown only when entries is set.
		if (entries != null)
			dialog.show();
	}

	public boolean isWritableDirectory(File path) {
		Log.d(SetPreferenceActivity.logTag, "SetPreferenceActivity:isdirStorageok " + path);
		return path.canWrite() && path.exists() && path.isDirectory();
	}
}
