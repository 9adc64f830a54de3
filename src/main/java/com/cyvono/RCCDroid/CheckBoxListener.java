package com.cyvono.RCCDroid;

import android.view.View;
import android.widget.CheckBox;

/**
 * openSavedImage decides whether each saved image is opened in a viewer afterwards.
 */
class CheckBoxListener implements View.OnClickListener {
		final MainActivity activity;
		CheckBoxListener(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void onClick(View v) {
			if (((CheckBox) v).isChecked()) {
				activity.openSavedImage = true;
			} else {
				activity.openSavedImage = false;
			}
		}
	}
