package com.cyvono.RCCDroid;

	/**
	 * Reads the interrupt endpoint until finished is set. Each status leads to a UI update, image
	 * saves or a restart of the store timer.
	 */
	class InterruptThreadRunnable implements Runnable {
		final MainActivity activity;

		InterruptThreadRunnable(MainActivity mainActivity) {
			this.activity = mainActivity;
		}

		boolean connected;

		@Override
		public void run() {
			activity.logMsg(activity.logTag, "intrThread ");
			while (!activity.finished) {
				// requested, which returns true if successful
				activity.interruptBuffer.clear();
				// Queues a 32-byte read and blocks in requestWait until it completes. If queueing
				// fails, the loop retries at once.
				if (activity.interruptRequest.queue(activity.interruptBuffer, 32)) {
					activity.usbConnection.requestWait();
					activity.statusText = MainActivity.bytesToHex(activity.interruptBuffer.array(), 16);
					// Interrupt length 16 vs. Status-Response length /16
					activity.logMsg(activity.logTag, "intrThread " + activity.statusText + "  " + activity.apertureRaw + " " + activity.picturesWaiting + " " + activity.statusByte + " "  + activity.receivedLength);
					connected = activity.refreshCameraStatus();
					if (!connected) {
						activity.infoView.post(new IntrCameraInactiveRunnable(this));
						Thread.yield();
						try {
							// Limits checks to one per second while the camera is inactive. The
							// inactive dialog may be posted again on each pass.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						activity.infoView.post(new IntrStartRunnable(this));
					}
					// main photo is ready: switch off save ! Ready status
					if (activity.statusText.startsWith("10000000040001C2")) {
						int fileCounter =0;
						int targetFiles = 1;
						// With rawJpeg set, two save threads start, one for each expected file.
						if (activity.rawJpeg) targetFiles =2 ;
						while (fileCounter < targetFiles) {
							fileCounter++;
							(new Thread(new SaveImageRunnable(activity))).start();
						}
					}
					else {
						if (activity.picturesWaiting != 0){
							// no main photo ready, but a sub-photo like af-beep
							activity.countdownTimer.cancel();
							activity.countdownTimer.start();
						}
					}
				} // end queue control in
			}                 //end not finished
			activity.logMsg(activity.logTag, "intrThread Kill true ");
		}
	}
