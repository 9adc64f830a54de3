/*
 * Countdown whose expiry starts a save thread if picturesWaiting is still non-zero; ticks do
 * nothing. The interrupt loop restarts it on each such status, so a save happens only after the
 * full duration passes with no restart.
 */
package com.cyvono.RCCDroid;

import android.os.CountDownTimer;

class StoreCountdownTimer extends CountDownTimer {
		final MainActivity activity;
		StoreCountdownTimer(MainActivity mainActivity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.activity = mainActivity;
		}
		@Override
		public void onFinish() {
			// Saves only if picturesWaiting is still non-zero when the countdown expires.
			if (activity.picturesWaiting != 0){
				activity.logMsg(activity.logTag, "Timer Store: " + activity.apertureRaw + " " + activity.picturesWaiting + " " + activity.statusByte + " "  + activity.receivedLength);
				new Thread(new SaveImageRunnable(activity)).start();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
