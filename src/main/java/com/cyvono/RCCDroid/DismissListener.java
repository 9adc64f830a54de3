/*
 * Dialog button handler that dismisses the dialog currently held in the fragment's dialog field,
 * which need not be the one clicked.
 */
package com.cyvono.RCCDroid;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;
	DismissListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.dialog.dismiss();
	}
}
