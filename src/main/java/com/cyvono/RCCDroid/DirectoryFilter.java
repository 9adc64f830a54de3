/*
 * Filename filter that accepts only entries that are directories, resolved against the listed
 * parent; the stored fragment is not consulted.
 */
package com.cyvono.RCCDroid;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter {
	final SettingsFragment fragment;
	DirectoryFilter(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}
	@Override
	public boolean accept(File dir, String name) {
		return new File(dir, name).isDirectory();
	}
}
