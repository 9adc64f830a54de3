/*
 * Saves one image on a background thread after a 200 ms pause. storeFile writes the image, and a
 * non-null file is passed to a media-scan thread and reported on the UI thread through the
 * imageFile field. A null result skips both steps.
 */
package com.cyvono.RCCDroid;

import android.os.Process;

import java.io.File;

final class SaveImageRunnable implements Runnable {
	final MainActivity activity;
	File imageFile;

	SaveImageRunnable(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public void run() {
		activity.logMsg(activity.logTag, "saveImage start" + activity.deviceLock.toString());
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		imageFile = activity.storeFile();
		if (imageFile != null) {
			(new MediaScanThread(activity, imageFile)).start();
			activity.infoView.post(new SaveNotifyRunnable(this));
		}
		activity.logMsg(activity.logTag, "saveImage Ende" + activity.deviceLock.toString());
	}
}
