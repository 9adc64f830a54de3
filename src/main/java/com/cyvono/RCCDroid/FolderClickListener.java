/*
 * Handles a tap in the folder list. ".." moves up unless the folder has no parent, and any other
 * entry descends into that subfolder. The list is then reloaded and the dialog shown again.
 */
package com.cyvono.RCCDroid;

import android.content.DialogInterface;

import java.io.File;

class FolderClickListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	FolderClickListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.selectedEntry = fragment.entries[which];
		if (fragment.selectedEntry.equals("..")) {
			if (fragment.currentDir.getParentFile() != null) {
				fragment.currentDir = fragment.currentDir.getParentFile();
			}
		} else
			fragment.currentDir = new File(fragment.currentDir, fragment.selectedEntry);
		fragment.loadDirectory(fragment.currentDir);
		fragment.showFolderDialog();
	}
}
