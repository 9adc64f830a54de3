/*
 * Dialog button handler that finishes the main activity, whatever button or item index was
 * clicked.
 */
package com.cyvono.RCCDroid;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
		final MainActivity activity;
		FinishClickListener(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}
