/*
 * Drives MainActivity under Robolectric with SonyAlphaStandIn installed as a shadow and attached
 * as a USB device in plugIn. It checks connecting, scanning, permission, polling, shutter, AF lock
 * and saving through the activity's own fields. Each test points prefUserFolder at a fresh
 * temporary folder before the activity is built, then advances time with RCCDroidStart.run for a
 * number of milliseconds. The picture helper queues a random file in SonyAlphaStandIn.shots before
 * the shutter is touched, and assertSaved compares its bytes with the copy in the folder.
 */
package com.cyvono.RCCDroid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the camera stand-in: connect, status polling, shutter, AF and saving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonyAlphaStandIn.class)
public class CameraTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private File folder;
	private ActivityController<MainActivity> app;
	private UsbDevice camera;

	/** Counts the permission requests; the real UsbManager asks the system service. */
	@Implements(UsbManager.class)
	public static class CountingUsbManager extends ShadowUsbManager {
		/**
		 * Static, so the test that uses it resets it to 0 first.
		 */
		static int requests;

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			requests++;
		}
	}

	@Before
	public void plugIn() throws Exception {
		folder = temporary.newFolder("pictures");
		// Written before the activity is built, since onCreate reads prefUserFolder only once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefUserFolder", folder.toString()).commit();
		app = Robolectric.buildActivity(MainActivity.class);
		// Attached before setup, so the first scan already finds the camera.
		camera = SonyAlphaStandIn.attach(app.get());
	}

	private void start() throws Exception {
		app.setup();
		// 500 ms is enough, as the connect test shows, for the first scan, the grant and the
		// handshake to finish.
		run(500);
	}

	private void run(long millis) throws Exception {
		RCCDroidStart.run(app, camera, millis);
	}

	private String log() {
		return app.get().infoView.getText().toString();
	}

	private void touch(int action) {
		app.get().shotButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private File picture(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded with the size, so each picture's bytes can be repeated.
		new Random(size).nextBytes(bytes);
		File picture = new File(temporary.newFolder(), name);
		Files.write(picture.toPath(), bytes);
		SonyAlphaStandIn.shots.add(picture);
		return picture;
	}

	private void assertSaved(File picture) throws Exception {
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(folder, picture.getName()).toPath()));
	}

	@After
	public void close() {
		app.pause().stop().destroy();
	}

	@Test
	public void connectShowsTheCameraAndItsSettings() throws Exception {
		start();
		assertTrue(log().matches("(?s)waiting for permission for Sony Alpha .*\nSony Alpha ILCE-7M3 connected \\(2681\\)\n"));
		assertTrue(app.get().shotButton.isEnabled());
		assertTrue(app.get().afLockToggle.isEnabled());
		// The camera is not in bulb mode, so the bulb toggle stays off.
		assertFalse(app.get().bulbToggle.isEnabled());
		// apertureRaw 560 and a 1/250 s exposure, formatted by updateUi.
		assertEquals("F5.6  1/250 s", app.get().getTitle());
	}

	@Test
	public void scanGoesOnUntilTheCameraIsPluggedIn() throws Exception {
		ShadowUsbManager usb = shadowOf((UsbManager) app.get().getSystemService(Context.USB_SERVICE));
		// The camera attached in plugIn is removed, so only the two other devices are present at
		// first.
		usb.removeUsbDevice(camera);
		UsbDevice[] others = new UsbDevice[2];
		for (int i = 0; i < others.length; i++)
			usb.addOrUpdateUsbDevice(others[i] = new UsbDevice.Builder("/dev/bus/usb/001/00" + (3 + i), 1234, 1, 0, 0, 0,
					null, null, "1.00", new UsbConfiguration[0], null, false, false, false, false, false)
					.build(new IUsbSerialReader.Default()), false);
		app.setup();
		run(6500);
		// Scans at 0, 3 and 6 s, one dot for each other device.
		assertEquals("......", log());
		for (UsbDevice other : others)
			usb.removeUsbDevice(other);
		// One more scan period passes with no device attached before the camera comes back.
		run(3000);
		camera = SonyAlphaStandIn.attach(app.get());
		// 3500 ms covers the next 3 s scan and the connect.
		run(3500);
		assertTrue(log().endsWith("Sony Alpha ILCE-7M3 connected (2681)\n"));
	}

	@Test
	@Config(shadows = CountingUsbManager.class)
	public void withoutPermissionTheAppAsksOnce() throws Exception {
		CountingUsbManager.requests = 0;
		app.setup();
		RCCDroidStart.run(app, null, 100);
		// Pausing and resuming reposts the scan at once, and the second scan must not ask again.
		app.pause().resume();
		RCCDroidStart.run(app, null, 100);
		assertEquals(1, CountingUsbManager.requests);
		// Without a grant the device is never opened.
		assertNull(app.get().usbConnection);
	}

	@Test
	public void refusedHandshakeEndsTheApp() throws Exception {
		// The handshake step with this code is refused, so initCameraForModel returns false before
		// reading the device info.
		SonyAlphaStandIn.refusedCode = 0x9202;
		start();
		assertEquals(Collections.singletonList("INIT CAMERA not succesful ! Please check connection mode of camera"),
				RCCDroidStart.dialogMessages());
		assertFalse(app.get().shotButton.isEnabled());
	}

	@Test
	public void pollingShowsChangesAndEndsWhenTheCameraStops() throws Exception {
		// Set before start, because onCreate reads the flag only once.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start();
		// Type 4 is read as 2 bytes, and 800 shows as F8.0.
		SonyAlphaStandIn.setProperty(0x5007, 4, 800);
		// 0x13 turns rawJpeg on, which adds RAW+JPEG to the title.
		SonyAlphaStandIn.setProperty(0x5004, 2, 0x13);
		run(1000);
		assertEquals("F8.0  1/250 s  RAW+JPEG", app.get().getTitle());
		assertTrue(log().contains("DIFFERENZ ! "));
		// 0 for property 0xD20D means bulb mode; type 6 is read as 4 bytes.
		SonyAlphaStandIn.setProperty(0xD20D, 6, 0);
		run(1000);
		assertEquals("F8.0  Bulb  RAW+JPEG", app.get().getTitle());
		assertTrue(app.get().bulbToggle.isEnabled());
		// Once the camera stops answering, polling ends with a single dialog.
		SonyAlphaStandIn.answering = false;
		run(1000);
		assertEquals(Collections.singletonList("Camera is inactve "), RCCDroidStart.dialogMessages());
	}

	@Test
	public void singleShotSavesThePicture() throws Exception {
		start();
		File picture = picture("DSC00001.JPG", 40000);
		// A down, an up, then a second down: only the first down shoots, and the second comes too
		// soon to be taken.
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		touch(MotionEvent.ACTION_DOWN);
		run(1000);
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2", "D2C2=1", "D2C1=1"), SonyAlphaStandIn.presses);
		assertSaved(picture);
		Uri written = Uri.fromFile(new File(folder, picture.getName()));
		assertTrue(log().contains("File written  " + written + "\n"));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to index the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(written, scan.getData());
		// The open box is unticked, so no viewer is started.
		assertNull(shadowOf(app.get()).getNextStartedActivity());
		// After 500 ms the button takes the next touch.
		touch(MotionEvent.ACTION_DOWN);
		assertEquals(8, SonyAlphaStandIn.presses.size());
	}

	@Test
	public void savedPictureOpensWhenTicked() throws Exception {
		start();
		// Ticking the box makes the store open the saved file in a viewer.
		app.get().findViewById(R.id.openCheckBox).performClick();
		File picture = picture("DSC00002.JPG", 100);
		touch(MotionEvent.ACTION_DOWN);
		run(1000);
		Intent view = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder, picture.getName())), view.getData());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void rawAndJpegShotSavesBoth() throws Exception {
		start();
		// RAW+JPEG is switched on, with 500 ms for a poll to pick it up.
		SonyAlphaStandIn.setProperty(0x5004, 2, 0x13);
		run(500);
		File raw = picture("DSC00003.ARW", 30000);
		File jpeg = picture("DSC00003.JPG", 20000);
		touch(MotionEvent.ACTION_DOWN);
		run(1500);
		assertSaved(raw);
		assertSaved(jpeg);
	}

	@Test
	public void bulbModeHoldsTheShutterWhileTouchedOrLocked() throws Exception {
		start();
		// Bulb mode, so a touch holds the shutter instead of firing a single shot.
		SonyAlphaStandIn.setProperty(0xD20D, 6, 0);
		run(500);
		touch(MotionEvent.ACTION_DOWN);
		// Down only presses the buttons, half-press first, then full.
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2"), SonyAlphaStandIn.presses);
		touch(MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2", "D2C2=1", "D2C1=1"), SonyAlphaStandIn.presses);
		// A cancelled hold, as when a parent view takes the gesture, releases the shutter too.
		run(500);
		SonyAlphaStandIn.presses.clear();
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_CANCEL);
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2", "D2C2=1", "D2C1=1"), SonyAlphaStandIn.presses);
		run(500);
		SonyAlphaStandIn.presses.clear();
		// The toggle locks the shutter open and disables the shot button until it is clicked
		// again.
		app.get().bulbToggle.performClick();
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2"), SonyAlphaStandIn.presses);
		assertFalse(app.get().shotButton.isEnabled());
		app.get().bulbToggle.performClick();
		assertEquals(Arrays.asList("D2C1=2", "D2C2=2", "D2C2=1", "D2C1=1"), SonyAlphaStandIn.presses);
		assertTrue(app.get().shotButton.isEnabled());
	}

	@Test
	public void afLockHoldsTheHalfPress() throws Exception {
		start();
		// The first click sends only the half-press, and the second releases it.
		app.get().afLockToggle.performClick();
		assertEquals(Arrays.asList("D2C1=2"), SonyAlphaStandIn.presses);
		app.get().afLockToggle.performClick();
		assertEquals(Arrays.asList("D2C1=2", "D2C1=1"), SonyAlphaStandIn.presses);
	}

	@Test
	public void unannouncedPictureIsSavedWhenTheCountdownEnds() throws Exception {
		start();
		// Without an announcement no event triggers the store, so nothing is saved after 1 s.
		SonyAlphaStandIn.announcePictures = false;
		File picture = picture("DSC00004.JPG", 100);
		touch(MotionEvent.ACTION_DOWN);
		run(1000);
		assertFalse(new File(folder, picture.getName()).exists());
		// The countdown stores the picture instead.
		run(2000);
		assertSaved(picture);
	}

	@Test
	public void storeFailsWithoutPictureOrFolder() throws Exception {
		start();
		// With no picture queued, storeFile returns null.
		assertNull(app.get().storeFile());
		picture("DSC00005.JPG", 100);
		touch(MotionEvent.ACTION_DOWN);
		// The folder is deleted after the touch but before the store runs, so opening the output
		// file fails.
		folder.delete();
		run(1000);
		assertEquals(Collections.singletonList("FileNotFoundException during store file"), RCCDroidStart.dialogMessages());
	}
}
