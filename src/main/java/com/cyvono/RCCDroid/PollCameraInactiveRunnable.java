/*
 * Posted by the poll loop after a failed status refresh; it sets an inactive-camera status and
 * shows the exit dialog.
 */
package com.cyvono.RCCDroid;

class PollCameraInactiveRunnable implements Runnable {
		final PollThread pollThread;
		PollCameraInactiveRunnable(PollThread pollThread) {
			this.pollThread = pollThread;
		}
		@Override
		public void run() {
			pollThread.activity.statusMessage = "Camera is inactve ";
			pollThread.activity.showExitDialog();
		}
	}
