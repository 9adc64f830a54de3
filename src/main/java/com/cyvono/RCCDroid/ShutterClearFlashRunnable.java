/*
 * Clears the red tint from the store button background; because it touches a view, it must run on
 * the UI thread.
 */
package com.cyvono.RCCDroid;

class ShutterClearFlashRunnable implements Runnable {
		final MainActivity activity;
		ShutterClearFlashRunnable(MainActivity mainActivity) {
			this.activity = mainActivity;
		}
		@Override
		public void run() {
			activity.storeButton.getBackground().clearColorFilter();
		}
	}
