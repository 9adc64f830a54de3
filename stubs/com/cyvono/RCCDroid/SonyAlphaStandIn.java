/*
 * A plain stand-in for a Sony Alpha camera on the USB port, for runs under Robolectric. It is not a
 * camera and copies none: a Robolectric shadow of UsbDeviceConnection (extending Robolectric's) that
 * answers the PTP containers the app sends from its own state (a model name, property values a run
 * can change, pictures a run hands it), and what creates the UsbDevice (vendor id 1356) with a bulk
 * OUT, a bulk IN and an interrupt IN endpoint. It can be told to stop answering.
 */
package com.cyvono.RCCDroid;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class SonyAlphaStandIn extends ShadowUsbDeviceConnection {
	static final int PRODUCT_ID = 0x0A79;
	static String modelName;
	/** Property code to {datatype, value}. */
	static final Map<Integer, long[]> properties = Collections.synchronizedMap(new TreeMap<>());
	/** Pictures that the next full presses take, in turn. */
	static final Queue<File> shots = new ConcurrentLinkedQueue<>();
	/** Pictures taken and not yet fetched. */
	static final Queue<File> waiting = new ConcurrentLinkedQueue<>();
	/** Each control received, as "D2C2=2" (button = value). */
	static final List<String> presses = Collections.synchronizedList(new ArrayList<>());
	static volatile boolean answering;
	/** A command code that the camera answers with General Error (0x2002); 0 for none. */
	static volatile int refusedCode;
	/** False: a new picture is told only by a property change (0xC203), not by 0xC201. */
	static volatile boolean announcePictures;
	private static SonyAlphaStandIn connected;

	private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
	private ByteBuffer pendingCommand;

	public SonyAlphaStandIn() {
		connected = this;
	}

	/**
	 * Resets the camera to a fresh one (F5.6, 1/250 s, single shot, JPEG) and plugs it in.
	 */
	static UsbDevice attach(Context context) {
		connected = null;
		modelName = "ILCE-7M3";
		properties.clear();
		setProperty(0x5007, 4, 560);
		setProperty(0xD20D, 6, 1 << 16 | 250);
		setProperty(0x5013, 4, 1);
		setProperty(0x5004, 2, 0x03);
		setProperty(0xD215, 4, 0);
		shots.clear();
		waiting.clear();
		presses.clear();
		answering = true;
		refusedCode = 0;
		announcePictures = true;
		UsbInterface ptp = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
		ptp.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 4)});
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0xC0, 1);
		configuration.setInterfaces(new UsbInterface[] {ptp});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1356, PRODUCT_ID,
				0, 0, 0, "Sony", modelName, "1.00", new UsbConfiguration[] {configuration},
				"0000", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0000";
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	/**
	 * Sets a property as the camera's dial would; a connected camera tells it with 0xC203.
	 */
	static void setProperty(int code, int type, long value) {
		properties.put(code, new long[] {type, value});
		if (connected != null) connected.event(0xC203, code);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (!answering) return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			byte[] next = toHost.poll();
			if (next == null) return -1;
			int n = Math.min(length, next.length);
			System.arraycopy(next, 0, buffer, offset, n);
			if (n < next.length) toHost.addFirst(Arrays.copyOfRange(next, n, next.length));
			return n;
		}
		ByteBuffer container = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
		if (container.getShort(4) == 1 && (container.getShort(6) & 0xFFFF) == 0x9207) {
			pendingCommand = container;	// its value comes in the data container
		} else if (container.getShort(4) == 1) {
			answer(container, null);
		} else {
			answer(pendingCommand, container);
		}
		// An OUT transfer here always reports the whole length as sent, whatever the container
		// holds. Android's bulkTransfer returns the count the device actually took, or a negative
		// value when the transfer fails.
		return length;
	}

	private void answer(ByteBuffer command, ByteBuffer data) {
		int code = command.getShort(6) & 0xFFFF;
		int id = command.getInt(8);
		int param = command.limit() > 12 ? command.getInt(12) : 0;
		if (code == refusedCode) {
			respond(id, 0x2002);
			return;
		}
		ByteBuffer payload = ByteBuffer.allocate(0);
		int response = 0x2001;
		switch (code) {
			case 0x1002:	// OpenSession
				break;
			case 0x9201:	// handshake steps, each with a data phase
			case 0x9202:
				payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(param);
				break;
			case 0x1001:
				payload = deviceInfo();
				break;
			case 0x9209:
				payload = allProperties();
				break;
			case 0x9207:
				int value = data.getShort(12);
				presses.add(String.format("%04X=%d", param, value));
				if (param == 0xD2C2 && value == 2) shoot();
				break;
			case 0x1008:
			case 0x1009:
				File picture = waiting.peek();
				if (picture == null || param != MainActivity.NEW_PICTURE) {
					response = 0x2009;	// Invalid_ObjectHandle
				} else if (code == 0x1008) {
					payload = objectInfo(picture);
				} else {
					try {
						payload = ByteBuffer.wrap(Files.readAllBytes(picture.toPath()));
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					waiting.poll();
					countWaiting();
				}
				break;
			default:
				response = 0x2005;	// Operation_Not_Supported
		}
		if (code != 0x1002 && code != 0x9207 && response == 0x2001)
			toHost.add(container(2, code, id, payload.array()));
		respond(id, response);
	}

	private void respond(int id, int response) {
		toHost.add(container(3, response, id, new byte[0]));
	}

	/** A full press takes the next picture, or two with RAW+JPEG set. */
	private void shoot() {
		for (int n = properties.get(0x5004)[1] == 0x13 ? 2 : 1; n > 0 && !shots.isEmpty(); n--)
			waiting.add(shots.poll());
		countWaiting();
		if (announcePictures) event(0xC201, MainActivity.NEW_PICTURE);
		else event(0xC203, 0xD215);
	}

	private static void countWaiting() {
		properties.put(0xD215, new long[] {4, waiting.isEmpty() ? 0 : 0x8000 | waiting.size()});
	}

	/** The interrupt endpoint hands out whole 32-byte packets: the 16-byte event and zeros. */
	private void event(int code, int param) {
		ByteBuffer packet = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		packet.putInt(16).putShort((short) 4).putShort((short) code).putInt(0).putInt(param);
		writeIncomingData(packet.array());
	}

	private static byte[] container(int type, int code, int id, byte[] payload) {
		return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(id)
				.put(payload).array();
	}

	private static ByteBuffer deviceInfo() {
		ByteBuffer info = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		info.putShort((short) 100).putInt(0x11).putShort((short) 100);
		putString(info, "Sony PTP Extensions");
		info.putShort((short) 0);
		info.putInt(2).putShort((short) 0x1001).putShort((short) 0x1002);	// operations
		for (int i = 0; i < 4; i++)
			info.putInt(0);	// events, properties, capture and image formats
		putString(info, "Sony Corporation");
		putString(info, modelName);
		putString(info, "1.00");
		putString(info, "0000");
		return trim(info);
	}

	private static ByteBuffer allProperties() {
		ByteBuffer all = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		synchronized (properties) {
			all.putLong(properties.size());
			for (Map.Entry<Integer, long[]> property : properties.entrySet()) {
				int type = (int) property.getValue()[0];
				all.putShort(property.getKey().shortValue()).putShort((short) type).put((byte) 1).put((byte) 1);
				putValue(all, type, 0);
				putValue(all, type, property.getValue()[1]);
				all.put((byte) 0);
			}
		}
		return trim(all);
	}

	private static void putValue(ByteBuffer buffer, int type, long value) {
		for (int i = 0; i < 1 << (type - 1) / 2; i++)
			buffer.put((byte) (value >> 8 * i));
	}

	/** ObjectInfo: 52 bytes of fixed fields (the compressed size at 8), then the file name. */
	private static ByteBuffer objectInfo(File picture) {
		ByteBuffer info = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(0x00010001).putShort((short) 0x3801).putShort((short) 0).putInt((int) picture.length());
		info.position(52);
		putString(info, picture.getName());
		return trim(info);
	}

	private static void putString(ByteBuffer buffer, String text) {
		buffer.put((byte) (text.length() + 1));
		for (char unit : (text + "\0").toCharArray())
			buffer.putChar(unit);
	}

	private static ByteBuffer trim(ByteBuffer buffer) {
		return ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.position()));
	}
}
