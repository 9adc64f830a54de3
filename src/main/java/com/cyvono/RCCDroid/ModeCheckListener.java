/*
 * Bulb toggle handler. When checked, it disables the shot button, tints the toggle red and presses
 * the shutter with shotDown. When unchecked, it re-enables the button, clears the tint and
 * releases with shotUp.
 */
package com.cyvono.RCCDroid;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

class ModeCheckListener implements View.OnClickListener {
		final MainActivity activity;
		ModeCheckListener(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void onClick(View v) {
			if (activity.bulbToggle.isChecked()) {
				activity.shotButton.setEnabled(false);
				activity.bulbToggle.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
				activity.shotDown();
			} else {
				activity.shotButton.setEnabled(true);
				activity.bulbToggle.getBackground().clearColorFilter();
				activity.shotUp();
			}
		}
	}
