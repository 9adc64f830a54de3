/*
 * Scans the USB device list and reposts itself on the handler every 3 s until a device with the
 * camera vendor id has permission and both USB and camera setup succeed. It then enables the
 * shutter and AF-lock controls, marks the camera prepared and starts the thread it was given. Each
 * run first checks the save directory, flagging the folder field and warning once when it is not
 * writable; no devices are scanned in that case. Permission is requested once, and later runs wait
 * for the grant.
 */
package com.cyvono.RCCDroid;

import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.GregorianCalendar;
import java.util.Iterator;

class DeviceScanRunnable implements Runnable {
	final MainActivity activity;
	private final  Handler handler;
	private final Thread thread ;

	 DeviceScanRunnable(MainActivity mainActivity, Handler handler, Thread thread) {
		this.activity = mainActivity;
		this.handler = handler;
		this.thread = thread;
	}

	@Override
	public void run() {
		activity.logMsg(activity.logTag,"startrun ");
		GregorianCalendar testLimit = new GregorianCalendar(2020, 4, 15);
		if ((new GregorianCalendar()).after(testLimit)) {
			activity.statusMessage = "Testversion is expired. Pls. install from Google Play Store";
		}
		if (activity.isWritableDirectory(activity.saveDirectory)) {
			activity.directoryEdit.setError(null);
		} else {
			activity.directoryEdit.setError("error");
			// warnOnInvalidFolder is cleared so the warning is not repeated on every 3 s retry.
			if (activity.warnOnInvalidFolder) {
				activity.statusMessage = "Please change folder to valid destination ";
				activity.showWarningDialog();
				activity.warnOnInvalidFolder = false;
			}
		}
		if (activity.isWritableDirectory(activity.saveDirectory)) {
			Iterator<UsbDevice> devlist = activity.usbManager.getDeviceList().values().iterator();
			while (devlist.hasNext()) {
				// usbDevice is overwritten by each device examined, so a non-matching device can
				// remain there after the loop.
				activity.usbDevice = devlist.next();
				// Sony USB vendor id
				if (activity.usbDevice.getVendorId() == 1356) {
					activity.infoView.append("waiting for permission for Sony Alpha " + "\n");
					if (!activity.usbManager.hasPermission(activity.usbDevice)) { // No permission for the device yet
						// mayRequestPermission is cleared after one request, so later scans do not ask again.
						if (activity.mayRequestPermission) {    // Only request it once
							activity.usbManager.requestPermission(activity.usbDevice, activity.usbPermissionIntent);
							activity.mayRequestPermission = false;
						}
					} else {
						// Cancels any pending repost before setup. The failure returns and the
						// success return all skip the repost at the end, so scanning stops here.
						handler.removeCallbacks(this);
						if (!activity.initUsb()) {
							activity.statusMessage = "INIT USB not sucessful ! Please check connection mode of camera";
							activity.showExitDialog();
							return;
						} else {
							if (!activity.initCameraForModel()) {
								activity.statusMessage = "INIT CAMERA not succesful ! Please check connection mode of camera";
								activity.showExitDialog();
								return;
							} else {
								activity.infoView.append("Sony Alpha " + activity.cameraModelName +
										" connected (" + activity.cameraModel + ")\n");
								activity.shotButton.setEnabled(true);
								activity.afLockToggle.setEnabled(true);
								activity.cameraPrepared = true;        // everything is prepared ...
								activity.updateUi();
								// Started only on this path, which returns at once and is never
								// reposted, so start is called once.
								thread.start();
								return;
							}
						}
					}
				} else {
					activity.infoView.append(".");
				}
			}
		}
		// Until the camera is connected, one repost for each run.
		handler.postDelayed(this, 3000);
	}
}
