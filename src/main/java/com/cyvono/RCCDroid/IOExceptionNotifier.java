/*
 * Reports a failed write while storing an image by setting the status message and showing the exit
 * dialog.
 */
package com.cyvono.RCCDroid;

class IOExceptionNotifier implements Runnable {
		final MainActivity activity;
		IOExceptionNotifier(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void run() {
			activity.statusMessage = "IOException during store file";
			activity.showExitDialog();
		}
	}
