/*
 * Opens the folder browser at currentDir when the folder preference is tapped, loading its entries
 * first; returning true marks the click as handled.
 */
package com.cyvono.RCCDroid;

import android.preference.Preference;

class FolderPreferenceClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	FolderPreferenceClickListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.loadDirectory(fragment.currentDir);
		fragment.showFolderDialog();
		return true;
	}
}
