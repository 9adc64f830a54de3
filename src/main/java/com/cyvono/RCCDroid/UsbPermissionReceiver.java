/*
 * Receives the USB permission result broadcast and ignores other actions. On denial, or when the
 * grant extra is missing, it appends the device to the log, sets a no-permission status and shows
 * the exit dialog.
 */
package com.cyvono.RCCDroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

class UsbPermissionReceiver extends BroadcastReceiver {
	final MainActivity activity;
	UsbPermissionReceiver(MainActivity mainAct) {
		this.activity = mainAct;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.RCCDroid".equals(action)) {
			synchronized (this) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				} else {
					activity.infoView.append("permission denied for device " + device);
					activity.statusMessage = "No permission";
					activity.showExitDialog();
				}
			}
		}
	}
}
