/*
 * Polls the camera status every 300 ms at background priority until finished is set. After each
 * successful refresh it compares responseBuffer with the previous copy and, in debug mode, posts a
 * byte-by-byte difference log to the UI thread. The current buffer is then cloned as the new
 * previous copy. A failed refresh sets finished, which ends this loop, and posts the
 * inactive-camera dialog.
 */
package com.cyvono.RCCDroid;

import android.os.Process;

import java.util.Arrays;

class PollThread implements Runnable {
		final MainActivity activity;

		PollThread(MainActivity mainActivity) {
			this.activity = mainActivity;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			activity.logMsg(activity.logTag, "pollThread Start");
			while (!activity.finished) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (this) {
					if (activity.refreshCameraStatus()) {
						if (!activity.skipComparison) {
							// A set skipComparison skips one comparison. The clones fix the posted
							// bytes while this thread keeps overwriting the buffers.
							if (!Arrays.equals(activity.responseBuffer, activity.previousBuffer)) {
								activity.infoView.post(new EmptyRunnable(this));
								if (activity.debugEnabled) {
									activity.infoView.post(new DifferenceLogRunnable(this, activity.responseBuffer.clone(),
											activity.previousBuffer.clone()));
								}
							}
						}
						activity.skipComparison = false;
						activity.previousBuffer = activity.responseBuffer.clone();
					} else {
						activity.logMsg(activity.logTag, "pollThread Schluss ");
						activity.finished = true;
						activity.infoView.post(new PollCameraInactiveRunnable(this));
					}
				}
			}
			activity.logMsg(activity.logTag, "pollThread Kill true ");
		}
	}
