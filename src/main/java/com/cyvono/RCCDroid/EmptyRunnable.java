/*
 * Runnable whose run does nothing, so posting it only queues an empty task.
 */
package com.cyvono.RCCDroid;

class EmptyRunnable implements Runnable {
				final PollThread pollThread;
				EmptyRunnable(PollThread pollThread) {
					this.pollThread = pollThread;
				}
				@Override
				public void run() {
				}
			}
