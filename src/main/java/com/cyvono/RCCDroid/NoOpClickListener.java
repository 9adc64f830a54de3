/*
 * Dialog button handler that does nothing, so the dialog simply closes on click.
 */
package com.cyvono.RCCDroid;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
		final MainActivity activity;
		NoOpClickListener(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
