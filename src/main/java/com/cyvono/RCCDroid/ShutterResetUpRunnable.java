/*
 * Posted 500 ms after a held shutter is released; it clears shutterBusy so the shot button accepts
 * presses again, and removes its red tint.
 */
package com.cyvono.RCCDroid;

class ShutterResetUpRunnable implements Runnable {
		final ShutterTouchListener touchListener;
		ShutterResetUpRunnable(ShutterTouchListener shutterTouchListener) {
			this.touchListener = shutterTouchListener;
		}
		@Override
		public void run() {
			touchListener.activity.shutterBusy = false;
			touchListener.activity.shotButton.getBackground().clearColorFilter();
		}
	}
