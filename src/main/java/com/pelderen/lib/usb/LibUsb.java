package com.pelderen.lib.usb;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * JNA binding of libusb-1.0 (Debian's libusb-1.0-0), with the calls the DFU code uses. All calls
 * use libusb's default context, set up once when the class loads.
 */
public class LibUsb {
	static {
		Native.register("usb-1.0");
		libusb_init(null);
	}

	/**
	 * A device and the number of its interface to claim.
	 */
	public static class DeviceInterface {
		Pointer							mDevice;
		int								mIface;
		int								mVid;
		int								mPid;

		DeviceInterface(Pointer device, int iface, int vid, int pid) {
			mDevice = device;
			mIface = iface;
			mVid = vid;
			mPid = pid;
		}
		public Pointer getDevice() {
			return mDevice;
		}
		public int getIface() {
			return mIface;
		}
		@Override
		public String toString() {
			return String.format("%04X:%04X interface %d", mVid, mPid, mIface);
		}
	}

	public static class Result {
		/**
		 * The libusb name of a return code, such as LIBUSB_ERROR_PIPE.
		 */
		public static String getCodeString(int code) {
			return libusb_error_name(code);
		}
	}

	static native int libusb_init(Pointer context);
	static native NativeLong libusb_get_device_list(Pointer context, PointerByReference list);
	static native void libusb_free_device_list(Pointer list, int unrefDevices);
	static native Pointer libusb_ref_device(Pointer device);
	static native int libusb_get_device_descriptor(Pointer device, byte descriptor[]);
	static native String libusb_error_name(int code);
	public static native int libusb_open(Pointer device, PointerByReference handle);
	public static native void libusb_close(Pointer handle);
	public static native int libusb_set_configuration(Pointer handle, int configuration);
	public static native int libusb_claim_interface(Pointer handle, int iface);
	public static native int libusb_control_transfer(Pointer handle, byte requestType, byte request, short value, short index, ByteBuffer data, short length, int timeout);

	/**
	 * The attached devices with this vendor and product id, each with interface 0, the DFU
	 * interface of a device in DFU mode. Each listed device keeps a libusb reference.
	 */
	public static List<DeviceInterface> discoverByVidPid(int vid, int pid) {
		List<DeviceInterface>	infos = new ArrayList<>();
		PointerByReference		refList = new PointerByReference();
		byte					descriptor[] = new byte[18];

		int count = libusb_get_device_list(null, refList).intValue();
		if (count < 0) {
			return infos;
		}
		for (Pointer device : refList.getValue().getPointerArray(0, count)) {
			// struct libusb_device_descriptor: idVendor at byte 8, idProduct at 10, in host order
			ByteBuffer buffer = ByteBuffer.wrap(descriptor).order(ByteOrder.nativeOrder());
			if (libusb_get_device_descriptor(device, descriptor) == 0
					&& (buffer.getShort(8) & 0xFFFF) == vid && (buffer.getShort(10) & 0xFFFF) == pid) {
				infos.add(new DeviceInterface(libusb_ref_device(device), 0, vid, pid));
			}
		}
		libusb_free_device_list(refList.getValue(), 1);
		return infos;
	}
}
