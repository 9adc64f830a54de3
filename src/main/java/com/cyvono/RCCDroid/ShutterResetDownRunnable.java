package com.cyvono.RCCDroid;

	/**
	 * Re-enables the shutter after a single shot by clearing shutterBusy and the red tint.
	 */
	class ShutterResetDownRunnable implements Runnable {
		final ShutterTouchListener touchListener;
		ShutterResetDownRunnable(ShutterTouchListener shutterTouchListener) {
			this.touchListener = shutterTouchListener;
		}
		@Override
		public void run() {
			touchListener.activity.shutterBusy = false;
			touchListener.activity.shotButton.getBackground().clearColorFilter();
		}
	}
