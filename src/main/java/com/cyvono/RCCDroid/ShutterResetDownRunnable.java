package com.cyvono.RCCDroid;

	/**
	 * Re-enables the shutter after a single shot by clearing flagE and the red tint.
	 */
	class ShutterResetDownRunnable implements Runnable {
		final ShutterTouchListener touchListener;
		ShutterResetDownRunnable(ShutterTouchListener shutterTouchListener) {
			this.touchListener = shutterTouchListener;
		}
		@Override
		public void run() {
			touchListener.activity.flagE = false;
			touchListener.activity.shotButton.getBackground().clearColorFilter();
		}
	}
