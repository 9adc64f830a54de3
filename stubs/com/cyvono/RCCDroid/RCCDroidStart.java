/*
 * The start: it does the Android host's part under Robolectric and no more. It plugs in the camera
 * stand-in, builds MainActivity through its real lifecycle, grants the USB permission when the app
 * has asked for it (and resumes the activity, as the system's permission dialog would), runs the
 * main looper for some seconds of the app's time, and prints the screen's log, its title and the
 * message of any dialog shown. README: mvn -q test -Dtest=RCCDroidStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.cyvono.RCCDroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonyAlphaStandIn.class)
public class RCCDroidStart {

	@Test
	public void start() throws InterruptedException {
		SetPreferenceActivity.picturesDir.mkdirs();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		UsbDevice camera = SonyAlphaStandIn.attach(app.get());
		app.setup();
		run(app, camera, 5000);
		System.out.println("Screen log:\n" + app.get().infoView.getText());
		System.out.println("Title: " + app.get().getTitle());
		for (CharSequence message : dialogMessages())
			System.out.println("Dialog: " + message);
		app.pause().stop().destroy();
	}

	/** The messages of the alert dialogs shown so far, oldest first. */
	static List<CharSequence> dialogMessages() {
		List<CharSequence> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog)
				messages.add(shadowOf((AlertDialog) dialog).getMessage());
		return messages;
	}

	/**
	 * Runs the app for millis of real time, which the main looper's clock follows. When the app has
	 * asked for the camera's permission, the user grants it.
	 */
	static void run(ActivityController<MainActivity> app, UsbDevice camera, long millis) throws InterruptedException {
		UsbManager usbManager = app.get().usbManager;
		for (long time = 0; time < millis; time += 50) {
			if (camera != null && !app.get().mayRequestPermission && !usbManager.hasPermission(camera)) {
				usbManager.grantPermission(camera);
				app.pause();
				app.get().sendBroadcast(new Intent("com.example.RCCDroid").setPackage(app.get().getPackageName())
						.putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
				app.resume();
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
