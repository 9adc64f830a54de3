/*
 * Posted from the interrupt loop after a successful status refresh, so that the UI is updated on
 * the UI thread.
 */
package com.cyvono.RCCDroid;

class IntrStartRunnable implements Runnable {
	final InterruptThreadRunnable interruptThread;
	IntrStartRunnable(InterruptThreadRunnable interruptThreadRunnable) {
		this.interruptThread = interruptThreadRunnable;
	}
	@Override
	public void run() {
		interruptThread.activity.updateUi();
	}
}
