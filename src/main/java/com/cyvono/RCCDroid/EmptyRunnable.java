package com.cyvono.RCCDroid;

/**
 * Does nothing when run. Posting it only queues an empty task on the UI thread.
 */
class EmptyRunnable implements Runnable {
				final PollThread pollThread;
				EmptyRunnable(PollThread pThread) {
					this.pollThread = pThread;
				}
				@Override
				public void run() {
				}
			}
