/*
 * Checks the screen without a camera link under Robolectric: launch defaults, the warning for an
 * unwritable folder, the settings folder browser and its result, the fallback for an unusable
 * saved folder, the About dialog and a denied permission. Tests store prefUserFolder before
 * building an activity, since it is read at creation. clickOk presses the latest dialog's positive
 * button and then idles the main looper so the posted work runs, and close allows for tests that
 * never build MainActivity.
 */
package com.cyvono.RCCDroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's jobs without a camera link: launch, folder check, settings, About, permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonyAlphaStandIn.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private ActivityController<MainActivity> app;

	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, such as finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void saveFolder(File folder) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefUserFolder", folder.toString()).commit();
	}

	@After
	public void close() {
		if (app != null) app.pause().stop().destroy();
	}

	@Test
	public void launchShowsTheFolderAndKeepsTheControlsOff() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		// With no folder saved, the field shows the Pictures default.
		assertEquals(SetPreferenceActivity.picturesDir.toString(), app.get().directoryEdit.getText().toString());
		// No camera is attached, so the controls stay off.
		assertFalse(app.get().shotButton.isEnabled());
		assertFalse(app.get().afLockToggle.isEnabled());
	}

	@Test
	public void unwritableFolderIsMarkedAndWarnedOnce() throws Exception {
		saveFolder(new File(temporary.getRoot(), "missing"));
		app = Robolectric.buildActivity(MainActivity.class).setup();
		// 7000 ms spans scans at 0, 3 and 6 s, yet the warning is expected only once.
		RCCDroidStart.run(app, null, 7000);
		assertEquals("error", app.get().directoryEdit.getError().toString());
		assertEquals(Collections.singletonList("Please change folder to valid destination "),
				RCCDroidStart.dialogMessages());
	}

	@Test
	public void settingsBrowseConfirmAndHandTheFolderBack() throws Exception {
		File folder = temporary.getRoot();
		new File(folder, "b").mkdir();
		new File(folder, "a").mkdir();
		// A plain file, which the browser must leave out.
		new File(folder, "c.txt").createNewFile();
		saveFolder(folder);
		ActivityController<SetPreferenceActivity> settings = Robolectric.buildActivity(SetPreferenceActivity.class).setup();
		SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(folder.toString(), fragment.folderPreference.getSummary());

		fragment.folderPreference.getOnPreferenceClickListener().onPreferenceClick(fragment.folderPreference);
		// Only folders are listed, sorted, with .. first for going up.
		assertArrayEquals(new String[] {"..", "a", "b"}, fragment.entries);
		// Item 2 is b, which has no subfolders, so only .. remains.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(new File(folder, "b"), fragment.currentDir);
		assertArrayEquals(new String[] {".."}, fragment.entries);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 goes back up, then item 1 opens a.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File chosen = new File(folder, "a");
		assertEquals(chosen, fragment.currentDir);
		// Confirming stores the current folder in prefUserFolder.
		clickOk();
		assertEquals(chosen.toString(), fragment.preferences.getString("prefUserFolder", null));
		// A folder that is gone by the time it is confirmed is refused, and nothing changes.
		fragment.folderPreference.getOnPreferenceClickListener().onPreferenceClick(fragment.folderPreference);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		new File(folder, "b").delete();
		clickOk();
		// The refusal names the chosen path that no longer exists.
		assertEquals(folder + "/b not writable !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(chosen.toString(), fragment.preferences.getString("prefUserFolder", null));
		assertEquals(chosen.toString(), fragment.folderPreference.getSummary());
		settings.get().finish();
		// The result intent from the finished settings screen is handed to MainActivity below.
		Intent result = shadowOf(settings.get()).getResultIntent();

		app = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app.get()).clickMenuItem(1);
		Intent started = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertEquals(SetPreferenceActivity.class.getName(), started.getComponent().getClassName());
		// Delivering the result updates saveDirectory and the folder field.
		shadowOf(app.get()).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals(chosen, app.get().saveDirectory);
		assertEquals(chosen.toString(), app.get().directoryEdit.getText().toString());
	}

	@Test
	public void unusableSavedFolderFallsBack() {
		// The saved folder does not exist, so an error is shown and browsing starts at Pictures.
		saveFolder(new File(temporary.getRoot(), "missing"));
		SettingsFragment fragment = (SettingsFragment) Robolectric.buildActivity(SetPreferenceActivity.class).setup().get()
				.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Error on Default Folder ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(SetPreferenceActivity.picturesDir, fragment.currentDir);
		// The Pictures default itself unusable: browsing starts at the root.
		saveFolder(new File(SetPreferenceActivity.picturesDir.getPath()));
		SetPreferenceActivity.picturesDir.delete();
		fragment = (SettingsFragment) Robolectric.buildActivity(SetPreferenceActivity.class).setup().get()
				.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(SetPreferenceActivity.rootDir, fragment.currentDir);
		assertEquals("/", fragment.folderPreference.getSummary());
	}

	@Test
	public void aboutShowsTheLegalTextAndTheLink() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app.get()).clickMenuItem(2);
		AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().toString().startsWith("RCCDroid, a remote"));
		Spanned info = (Spanned) ((TextView) about.findViewById(R.id.info_text)).getText();
		URLSpan[] links = info.getSpans(0, info.length(), URLSpan.class);
		assertEquals("https://developer.android.com/develop/connectivity/usb/host", links[0].getURL());
	}

	@Test
	public void deniedPermissionEndsTheApp() throws Exception {
		saveFolder(temporary.getRoot());
		app = Robolectric.buildActivity(MainActivity.class);
		UsbDevice camera = SonyAlphaStandIn.attach(app.get());
		app.setup();
		// The broadcast names the camera but carries no grant, and the test expects it to count as
		// a denial.
		app.get().sendBroadcast(new Intent("com.example.RCCDroid").setPackage(app.get().getPackageName())
				.putExtra(UsbManager.EXTRA_DEVICE, camera));
		RCCDroidStart.run(app, null, 100);
		assertTrue(app.get().infoView.getText().toString().contains("permission denied for device"));
		assertEquals(Arrays.asList("No permission"), RCCDroidStart.dialogMessages());
		// Confirming the No permission dialog finishes the activity.
		clickOk();
		assertTrue(app.get().isFinishing());
		assertNull(app.get().usbConnection);
	}
}
