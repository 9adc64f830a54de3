/*
 * Reports a missing file while storing an image by setting the status message and showing the exit
 * dialog.
 */
package com.cyvono.RCCDroid;

class FileNotFoundNotifier implements Runnable {
		final MainActivity activity;
		FileNotFoundNotifier(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void run() {
			activity.statusMessage = "FileNotFoundException during store file";
			activity.showExitDialog();
		}
	}
