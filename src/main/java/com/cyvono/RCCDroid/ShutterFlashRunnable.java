/*
 * Tints the store button background red, which ShutterClearFlashRunnable undoes; because it
 * touches a view, it must run on the UI thread.
 */
package com.cyvono.RCCDroid;

import android.graphics.Color;
import android.graphics.PorterDuff;

class ShutterFlashRunnable implements Runnable {
	final MainActivity activity;

	ShutterFlashRunnable(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public void run() {
		activity.storeButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
	}
}
