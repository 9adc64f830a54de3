/*
 * Runs a USB remote for a camera that speaks PTP. onCreate wires the views to listener objects and
 * registers the permission receiver, and onResume posts a scan that repeats until the camera is
 * prepared. After a grant, initUsb claims the endpoints and initCameraForModel runs the handshake,
 * parses the device info and starts the interrupt thread, while refreshCameraStatus decodes the
 * property list into fields that updateUi shows in the title. Every exchange goes through transact
 * under deviceLock, so the UI, poll and interrupt threads never interleave one command with
 * another's data or response.
 */
package com.cyvono.RCCDroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The remote's screen. It scans for the camera, talks PTP to it over USB and holds the state that
 * the listener and runnable classes read and write directly.
 */
public class MainActivity extends Activity {
	/**
	 * transact returns the raw response code, so any other value, or -1 for a failed transfer,
	 * counts as failure wherever this is compared.
	 */
	static final int PTP_OK = 0x2001;
	/** The object handle under which the camera offers the picture just taken. */
	static final int NEW_PICTURE = 0xFFFFC001;

	TextView infoView;
	Button shotButton;
	Button storeButton;
	ToggleButton afLockToggle;
	ToggleButton bulbToggle;
	EditText directoryEdit;

	String logTag = "RCCDroid";
	String statusMessage;
	/**
	 * Target folder of storeFile: read from the prefUserFolder preference in onCreate and replaced
	 * by onActivityResult.
	 */
	File saveDirectory;
	/** Cleared after the first invalid-folder warning, so the scan shows it only once. */
	boolean warnOnInvalidFolder = true;
	/** Cleared after the first permission request, so the scan asks only once. */
	boolean mayRequestPermission = true;
	/**
	 * Gates the rescan in onResume: while it is false, every resume restarts the scan.
	 */
	boolean cameraPrepared;
	boolean shutterBusy;
	boolean openSavedImage;
	/**
	 * Volatile, so that the write in onDestroy on the UI thread is seen by other threads without
	 * taking a lock.
	 */
	volatile boolean finished;
	boolean skipComparison;
	boolean debugEnabled;
	boolean bulbMode;
	boolean continuousDrive;
	boolean rawJpeg;
	/**
	 * Exposure time in milliseconds taken from property 0xD20D, and 0 in bulb mode.
	 */
	double exposureMillis;
	/**
	 * Aperture times 100 as the camera reports it: 560 is shown as F5.6.
	 */
	int apertureRaw;
	int picturesWaiting;
	int statusByte;
	int cameraModel;
	String cameraModelName;
	String statusText;
	/**
	 * Latest raw property list from refreshCameraStatus; receivedLength gives how many of its
	 * bytes are valid.
	 */
	byte[] responseBuffer = new byte[16384];
	byte[] previousBuffer = new byte[16384];
	int receivedLength;
	/**
	 * Serialises every transfer on usbConnection. Java monitors are reentrant, so
	 * refreshCameraStatus and storeFile can hold it around their own transact calls.
	 */
	Object deviceLock;
	StoreCountdownTimer countdownTimer;

	UsbManager usbManager;
	UsbDevice usbDevice;
	UsbDeviceConnection usbConnection;
	PendingIntent usbPermissionIntent;
	UsbRequest interruptRequest;
	ByteBuffer interruptBuffer;
	UsbEndpoint bulkOut;
	UsbEndpoint bulkIn;
	/**
	 * Incremented once per transact call, starting at 0, and written into every container of that
	 * transaction.
	 */
	int transactionId;

	private final Handler handler = new Handler();
	private UsbPermissionReceiver usbPermissionReceiver;
	private DeviceScanRunnable deviceScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		infoView = findViewById(R.id.infoView);
		shotButton = findViewById(R.id.shotButton);
		storeButton = findViewById(R.id.storeButton);
		afLockToggle = findViewById(R.id.afLockToggle);
		bulbToggle = findViewById(R.id.bulbToggle);
		directoryEdit = findViewById(R.id.directoryEdit);
		shotButton.setOnTouchListener(new ShutterTouchListener(this));
		afLockToggle.setOnClickListener(new ModeToggleListener(this));
		bulbToggle.setOnClickListener(new ModeCheckListener(this));
		findViewById(R.id.openCheckBox).setOnClickListener(new CheckBoxListener(this));

		// Read only here, so the debuggable flag must be set before the activity is created to
		// have any effect.
		debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		saveDirectory = new File(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("prefUserFolder", SetPreferenceActivity.picturesDir.toString()));
		directoryEdit.setText(saveDirectory.toString());
		// Runs for 2000 ms with a tick every 1000 ms.
		countdownTimer = new StoreCountdownTimer(this, 2000, 1000);
		deviceLock = new Object();

		usbManager = (UsbManager) getSystemService(USB_SERVICE);
		// Mutable, so that the system can add the device and the grant to the broadcast.
		usbPermissionIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("com.example.RCCDroid").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		usbPermissionReceiver = new UsbPermissionReceiver(this);
		// The action must match the one in the PendingIntent above, or the grant never reaches
		// this receiver. Because the receiver is not exported, only the app's own intent and the
		// system can deliver it.
		registerReceiver(usbPermissionReceiver, new IntentFilter("com.example.RCCDroid"), RECEIVER_NOT_EXPORTED);
		// The poll thread is built here but not started; it is handed to the scan. A Thread can
		// start only once, so one DeviceScanRunnable serves the whole life of the activity.
		deviceScan = new DeviceScanRunnable(this, handler, new Thread(new PollThread(this)));
	}

	/**
	 * The scan re-posts itself every 3 s until the camera is connected. It starts here, and runs
	 * again at once when the activity comes back, for instance when the permission dialog closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!cameraPrepared) {
			// Removing first keeps a pending delayed scan from running alongside the one posted
			// now, so only one scan chain exists.
			handler.removeCallbacks(deviceScan);
			handler.post(deviceScan);
		}
	}

	@Override
	protected void onDestroy() {
		// Set before the request and connection are closed, so that threads checking it can stop
		// first.
		finished = true;
		handler.removeCallbacks(deviceScan);
		countdownTimer.cancel();
		unregisterReceiver(usbPermissionReceiver);
		// Closing the request ends the interrupt thread's wait for the next event.
		if (interruptRequest != null) interruptRequest.close();
		if (usbConnection != null) usbConnection.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are what onOptionsItemSelected tells apart.
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "About");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			startActivityForResult(new Intent(this, SetPreferenceActivity.class), 1);
		} else {
			new AboutDialog(this).show();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; a missing intent or extra leaves the folder as it
		// was.
		String path = data == null ? null : data.getStringExtra("param_result");
		if (path != null) {
			saveDirectory = new File(path);
			directoryEdit.setText(path);
		}
	}

	void showExitDialog() {
		// Its button finishes the activity; the message is whatever statusMessage holds at that
		// moment.
		showDialog("Exit", new FinishClickListener(this));
	}

	void showWarningDialog() {
		// Same dialog, with a button that only closes it.
		showDialog("OK", new NoOpClickListener(this));
	}

	/**
	 * The camera threads may still report after the activity has ended, when no window can be
	 * added any more.
	 */
	private void showDialog(String button, DialogInterface.OnClickListener listener) {
		if (!isFinishing())
			new AlertDialog.Builder(this).setMessage(statusMessage).setPositiveButton(button, listener).show();
	}

	boolean isWritableDirectory(File path) {
		// All three checks must hold, so a path that does not exist gives false.
		return path.canWrite() && path.exists() && path.isDirectory();
	}

	void logMsg(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Upper-case hex of the first length bytes, without separators.
	 */
	static String bytesToHex(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++)
			hex.append(String.format("%02X", bytes[i]));
		return hex.toString();
	}

	/**
	 * Opens the device and claims its interface with the bulk OUT, bulk IN and interrupt IN
	 * endpoints. The interrupt endpoint gets the request that the interrupt thread waits on.
	 */
	boolean initUsb() {
		usbConnection = usbManager.openDevice(usbDevice);
		if (usbConnection == null) return false;
		UsbInterface usbInterface = usbDevice.getInterface(0);
		// Passing true lets the interface be taken from a kernel driver that holds it.
		if (!usbConnection.claimInterface(usbInterface, true)) return false;
		UsbEndpoint interruptEndpoint = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			// Any interrupt endpoint is taken whatever its direction, and the others are sorted by
			// direction alone; with several of one kind, the last one wins.
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) interruptEndpoint = endpoint;
			else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = endpoint;
			else bulkOut = endpoint;
		}
		if (interruptEndpoint == null || bulkIn == null || bulkOut == null) return false;
		interruptRequest = new UsbRequest();
		interruptBuffer = ByteBuffer.allocate(32);
		return interruptRequest.initialize(usbConnection, interruptEndpoint);
	}

	/**
	 * Opens the PTP session, runs the Sony handshake and reads the model name. On success the
	 * interrupt thread starts; the scan starts the poll thread.
	 */
	boolean initCameraForModel() {
		// Taken before any transfer, so it is set even when the handshake fails.
		cameraModel = usbDevice.getProductId();
		ByteArrayOutputStream deviceInfo = new ByteArrayOutputStream();
		try {
			// Short-circuit order: the first step that does not answer PTP_OK ends the chain and
			// later steps never run. The last step reads the device info into deviceInfo.
			if (transact(0x1002, null, null, 1) != PTP_OK
					|| transact(0x9201, null, null, 1, 0, 0) != PTP_OK
					|| transact(0x9201, null, null, 2, 0, 0) != PTP_OK
					|| transact(0x9202, null, null, 0xC8) != PTP_OK
					|| transact(0x9201, null, null, 3, 0, 0) != PTP_OK
					|| transact(0x1001, null, deviceInfo) != PTP_OK) return false;
		} catch (IOException e) {
			return false;
		}
		ByteBuffer info = ByteBuffer.wrap(deviceInfo.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		// Skips the fixed-size fields that come before the first string: 2 + 4 + 2 bytes.
		info.position(8);
		ptpString(info);	// vendor extension description
		info.getShort();	// functional mode
		for (int i = 0; i < 5; i++) {
			// There are five arrays, each a 32-bit count followed by that many 16-bit codes: a
			// count of 3 moves past 4 + 6 bytes.
			int count = info.getInt();	// u16 array: operations, events, properties, formats
			info.position(info.position() + 2 * count);
		}
		ptpString(info);	// manufacturer
		cameraModelName = ptpString(info);
		// A failed status read fails the connect too, so the interrupt thread starts only once the
		// settings are in place.
		if (!refreshCameraStatus()) return false;
		// The first poll has no earlier snapshot to compare with.
		skipComparison = true;
		new Thread(new InterruptThreadRunnable(this)).start();
		return true;
	}

	/**
	 * Reads all properties (0x9209) into responseBuffer and takes the settings that the screen and
	 * the shutter need from them. False when the transfer fails.
	 */
	boolean refreshCameraStatus() {
		// Held across the parse as well as the transfer, so readers of responseBuffer under the
		// lock never see a half-written list.
		synchronized (deviceLock) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				if (transact(0x9209, null, data) != PTP_OK) return false;
			} catch (IOException e) {
				return false;
			}
			// A reply longer than 16384 bytes is cut to that size.
			receivedLength = Math.min(data.size(), responseBuffer.length);
			System.arraycopy(data.toByteArray(), 0, responseBuffer, 0, receivedLength);
			ByteBuffer properties = ByteBuffer.wrap(responseBuffer, 0, receivedLength).order(ByteOrder.LITTLE_ENDIAN);
			// Layout read here: an 8-byte entry count, then for each entry a 16-bit code and a
			// 16-bit type, 2 skipped bytes, the default value, the current value, a form byte and
			// its form data.
			for (long count = properties.getLong(); count > 0; count--) {
				int code = properties.getShort() & 0xFFFF;
				int type = properties.getShort() & 0xFFFF;
				properties.getShort();	// get/set and enabled
				readValue(properties, type);	// default value
				long value = readValue(properties, type);
				int form = properties.get();
				// Form 1 carries three more values, form 2 a 16-bit count and that many values,
				// and any other form nothing. They are read only to move past them.
				for (int n = form == 1 ? 3 : form == 2 ? properties.getShort() & 0xFFFF : 0; n > 0; n--)
					readValue(properties, type);
				if (code == 0x5007) apertureRaw = (int) value;
				else if (code == 0xD215) {
					picturesWaiting = (int) value;
					// The cast binds before the shift, so statusByte is the value without its low
					// byte: 0x0102 gives 1.
					statusByte = (int) value >> 8;
				} else if (code == 0xD20D) {
					bulbMode = value == 0;
					// The top 16 bits over the low 16 give the time as a fraction of a second. For
					// 0x000100FA, that is 1/250 s, so 1000 * 1 / 250 = 4 ms; a value of 0 means
					// bulb mode.
					exposureMillis = bulbMode ? 0 : 1000.0 * (value >>> 16) / (value & 0xFFFF);
				} else if (code == 0x5013) continuousDrive = value != 1;
				else if (code == 0x5004) rawJpeg = value == 0x13;
			}
			return true;
		}
	}

	/**
	 * Reads one property value of the given PTP datatype, little-endian; a string or a value wider
	 * than eight bytes is passed over and gives 0.
	 */
	static long readValue(ByteBuffer buffer, int type) {
		if (type == 0xFFFF) {
			ptpString(buffer);
			return 0;
		}
		long value = 0;
		// Reads 1 << ((type - 1) / 2) bytes. Types 1 and 2 read 1 byte, 3 and 4 read 2, 5 and 6
		// read 4, and 7 and 8 read 8. Types 9 and 10 read 16 bytes but keep only the first 8.
		for (int i = 0; i < 1 << (type - 1) / 2; i++) {
			long b = buffer.get() & 0xFF;
			if (i < 8) value |= b << (8 * i);
		}
		return value;
	}

	/**
	 * A PTP string: a count of UTF-16LE units, the closing 0 included, then the units.
	 */
	static String ptpString(ByteBuffer buffer) {
		// The count is one unsigned byte, so there are at most 255 units. A count of 0 reads
		// nothing and gives an empty string; a count of 4 reads 4 units and drops the final
		// closing 0, leaving 3 characters.
		char[] units = new char[buffer.get() & 0xFF];
		for (int i = 0; i < units.length; i++)
			units[i] = buffer.getChar();
		return new String(units, 0, Math.max(0, units.length - 1));
	}

	void updateUi() {
		// Below 400 ms the time shows as a reciprocal: 4 ms gives 1/250. From 400 ms it shows in
		// seconds with one decimal: 2500 ms gives 2.5. In bulb mode the title says Bulb instead,
		// so the reciprocal of 0 is never shown.
		String exposure = exposureMillis < 400 ? "1/" + Math.round(1000 / exposureMillis)
				: Math.round(exposureMillis / 100) / 10.0 + "";
		setTitle("F" + apertureRaw / 100.0 + "  " + (bulbMode ? "Bulb" : exposure + " s")
				+ (rawJpeg ? "  RAW+JPEG" : ""));
		// The bulb toggle can be used only while the camera is in bulb mode.
		bulbToggle.setEnabled(bulbMode);
	}

	/**
	 * One PTP transaction under deviceLock: the command, then dataOut when it is given, else the
	 * data that the camera sends (written to dataIn when that is given), then the response. Returns
	 * the response code, or -1 when a transfer fails.
	 */
	int transact(int code, byte[] dataOut, OutputStream dataIn, int... params) throws IOException {
		synchronized (deviceLock) {
			// Post-increment, so the first transaction, the session open, carries id 0.
			int id = transactionId++;
			ByteBuffer command = ByteBuffer.allocate(4 * params.length).order(ByteOrder.LITTLE_ENDIAN);
			for (int param : params)
				command.putInt(param);
			// The command goes out as container type 1 and any data as type 2, both with this code
			// and id. dataOut is sent only after the command got through.
			if (!send(1, code, id, command.array()) || dataOut != null && !send(2, code, id, dataOut))
				return -1;
			byte[] packet = new byte[16384];
			while (true) {
				int n = usbConnection.bulkTransfer(bulkIn, packet, packet.length, 5000);
				// A read shorter than a container header ends the transaction with -1. This
				// includes the -1 of a failed transfer or of a 5 s timeout.
				if (n < 12) return -1;
				ByteBuffer header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				// Type 3 is the response, and its code at offset 6 is returned unsigned. Any other
				// container is taken as data, after which the loop reads again.
				if (header.getShort(4) == 3) return header.getShort(6) & 0xFFFF;
				// A data container may span several reads: its length says how much follows.
				int rest = header.getInt(0) - n;
				// The first read includes the 12-byte header, so only what follows it is payload.
				// For a 40000-byte container first read as 16384 bytes, 16372 are written and rest
				// is 23616; reads of 16384 and 7232 bytes then finish it, and the outer loop reads
				// the response.
				if (dataIn != null) dataIn.write(packet, 12, n - 12);
				while (rest > 0) {
					n = usbConnection.bulkTransfer(bulkIn, packet, packet.length, 5000);
					// Only a failed read ends the transaction here; otherwise the loop goes back
					// for the response.
					if (n < 0) return -1;
					if (dataIn != null) dataIn.write(packet, 0, n);
					rest -= n;
				}
			}
		}
	}

	private boolean send(int type, int code, int id, byte[] payload) {
		ByteBuffer container = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields, all little-endian: total length, container type, operation code and
		// transaction id, followed by the payload.
		container.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(id).put(payload);
		// True only if the whole container went out in one transfer within 5 s.
		return usbConnection.bulkTransfer(bulkOut, container.array(), container.capacity(), 5000) == container.capacity();
	}

	/**
	 * Sony control 0x9207: value 2 presses the button, 1 releases it.
	 */
	private void control(int button, int value) {
		try {
			// The data phase is the value as 2 little-endian bytes. The response code is not
			// checked, and an IOException is only logged.
			transact(0x9207, new byte[] {(byte) value, 0}, null, button);
		} catch (IOException e) {
			logMsg(logTag, "control " + e);
		}
	}

	void shotDown() {
		// A full press goes D2C1 first, then D2C2; shotUp releases them in the reverse order.
		control(0xD2C1, 2);
		control(0xD2C2, 2);
	}

	void shotUp() {
		control(0xD2C2, 1);
		control(0xD2C1, 1);
	}

	void shootCamera() {
		shotDown();
		shotUp();
	}

	void afDown() {
		// Presses D2C1 alone and holds it until afRelease.
		control(0xD2C1, 2);
	}

	void afRelease() {
		control(0xD2C1, 1);
	}

	/**
	 * Writes the picture that the camera offers into saveDirectory under its own name. Null when
	 * the camera has none or writing fails.
	 */
	File storeFile() {
		// The whole store runs under the lock, so the two transactions for one picture are not
		// split by another thread's exchange.
		synchronized (deviceLock) {
			// View work is posted to infoView because this may run off the UI thread. The finally
			// block below always posts the clearing runnable after this one.
			infoView.post(new ShutterFlashRunnable(this));
			try {
				ByteArrayOutputStream objectInfo = new ByteArrayOutputStream();
				// Any response but PTP_OK, as when the camera has no picture, returns null before
				// a file is made.
				if (transact(0x1008, null, objectInfo, NEW_PICTURE) != PTP_OK) return null;
				ByteBuffer info = ByteBuffer.wrap(objectInfo.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
				// The file name string starts at byte 52 of the object info data.
				info.position(52);
				File file = new File(saveDirectory, ptpString(info));
				// Created before the download, so a missing folder surfaces as
				// FileNotFoundException before the picture is requested.
				OutputStream out = new FileOutputStream(file);
				int response;
				try {
					response = transact(0x1009, null, out, NEW_PICTURE);
				} finally {
					// Closed before the response is judged, so a failed download can still be
					// deleted below.
					out.close();
				}
				if (response == PTP_OK) return file;
				// A failed download leaves no partial file behind.
				file.delete();
				return null;
			} catch (FileNotFoundException e) {
				infoView.post(new FileNotFoundNotifier(this));
				return null;
			} catch (IOException e) {
				infoView.post(new IOExceptionNotifier(this));
				return null;
			} finally {
				infoView.post(new ShutterClearFlashRunnable(this));
			}
		}
	}
}
