/*
 * Appends, on the UI thread, one line per byte that differs between two snapshots, giving the
 * index and the old and new unsigned values, then a separator. Only the first receivedLength
 * bytes, read when it runs, are compared.
 */
package com.cyvono.RCCDroid;

class DifferenceLogRunnable implements Runnable {
		final PollThread pollThread;
		private final byte[] snapshot;
		private final byte[] previousSnapshot;

		DifferenceLogRunnable(PollThread pollThread, byte[] snapshot,
							  byte[] previousSnapshot) {
			this.pollThread = pollThread;
			this.snapshot = snapshot;
			this.previousSnapshot = previousSnapshot;
		}

		public void run() {
			for (int i = 0; i < pollThread.activity.receivedLength; i++) {
				if (snapshot[i] != previousSnapshot[i]) {
					int curr = snapshot[i] & 0xFF;
					int prev = previousSnapshot[i] & 0xFF;
					pollThread.activity.infoView.append("DIFFERENZ ! " + i + " " + prev + " " + curr + " \n");
				}
			}
			pollThread.activity.infoView.append(" -------\n");
		}
	}
