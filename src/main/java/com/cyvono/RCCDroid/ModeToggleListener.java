/*
 * AF-lock toggle handler: checked calls afDown and unchecked calls afRelease, so the toggle state
 * mirrors the AF press.
 */
package com.cyvono.RCCDroid;

import android.view.View;

class ModeToggleListener implements View.OnClickListener {
		final MainActivity activity;
		ModeToggleListener(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void onClick(View v) {
			if (activity.afLockToggle.isChecked()) {
				activity.afDown();
			} else {
				activity.afRelease();
			}
		}
	}
