/*
 * Confirms the browsed folder. If it is writable, its path becomes the preference summary, is
 * committed under prefUserFolder and is copied to the static selectedPath that the settings
 * activity returns when it finishes. Otherwise an error dialog is built from the fragment's shared
 * builder and the folder stays unsaved.
 */
package com.cyvono.RCCDroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class FolderConfirmListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;
	FolderConfirmListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (fragment.isWritableDirectory(fragment.currentDir)) {
			fragment.folderPreference.setSummary(fragment.currentDir.toString());
			SharedPreferences.Editor edit = fragment.preferences.edit();
			edit.putString("prefUserFolder", fragment.currentDir.toString());
			edit.commit();
			SetPreferenceActivity.selectedPath = fragment.currentDir.toString();
			dialog.cancel();
		} else {
			fragment.dialogBuilder.setTitle("Error on selected folder ");
			fragment.dialogBuilder.setMessage(fragment.currentDir + " not writable !");
			fragment.dialog = fragment.dialogBuilder.create();
			fragment.dialog.show();
		}
	}
}
