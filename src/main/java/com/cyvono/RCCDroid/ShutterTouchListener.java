package com.cyvono.RCCDroid;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

/**
 * In bulb or continuous drive mode, a press holds the shutter and a lift releases it.
 * Otherwise a press fires a single shot.
 */
class ShutterTouchListener implements View.OnTouchListener {
	final MainActivity activity;
	boolean touched;

	ShutterTouchListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		activity.logMsg(activity.logTag, "onTouch: " + event.getAction() + " " + activity.bulbMode + " " + activity.continuousDrive);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// shutterBusy blocks new presses until a reset runnable clears it, 500 ms later or once the exposure is over.
			if (activity.shutterBusy) return false;
			activity.shutterBusy = true;
			activity.shotButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			if (activity.bulbMode || activity.continuousDrive) {
				activity.shotDown();
				touched = true;
			} else {
				long unlock = (long) activity.exposureMillis + 200;
				activity.shootCamera();
				activity.infoView.postDelayed(new ShutterResetDownRunnable(this), Math.max(500, unlock));
				touched = false;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (activity.bulbMode || activity.continuousDrive) {
				activity.shotUp();
				activity.infoView.postDelayed(new ShutterResetUpRunnable(this), 500);
				touched = false;
			}
		}
		// Returning true after a held press keeps the following ACTION_UP coming to this listener.
		return touched;
	}
}
