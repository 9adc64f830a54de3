/*
 * Posted from the interrupt loop when a status refresh fails; it sets an inactive-camera status
 * and shows the exit dialog on the UI thread.
 */
package com.cyvono.RCCDroid;

class IntrCameraInactiveRunnable implements Runnable {
	final InterruptThreadRunnable interruptThread;
	IntrCameraInactiveRunnable(InterruptThreadRunnable interruptThreadRunnable) {
		this.interruptThread = interruptThreadRunnable;
	}
	@Override
	public void run() {
		interruptThread.activity.statusMessage = "Camera is inactve ";
		interruptThread.activity.showExitDialog();	}
}
