/*
 * Stand-in set-up: attaches the card reader, as Android lists it, to Robolectric's UsbManager:
 * vendor 0x1394, product 0x701, interface 0 with endpoint 0 IN and endpoint 1 OUT, 64-byte
 * packets. Its frames go to the given ReaderStandIn.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ReaderDevice {

	public static UsbDevice attach(final ReaderStandIn reader, boolean granted) {
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
		config.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1394, 0x701, 0, 0, 0, null, null,
				"1.00", new UsbConfiguration[] {config}, reader.serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return reader.serial;
					}
				});
		ReaderStandIn.attached = reader;
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, granted);
		return device;
	}
}
