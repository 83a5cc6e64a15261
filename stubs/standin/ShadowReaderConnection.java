/*
 * Stand-in for the USB link to the card reader: a Robolectric shadow of UsbDeviceConnection whose
 * bulkTransfer carries frames to the attached ReaderStandIn. A transfer on the OUT endpoint is a
 * frame in; one on the IN endpoint returns the answer in packets of the endpoint's max packet
 * size (or the reader's packet size), then -1 (nothing more before the timeout). Once closed, every
 * transfer fails with -1, as Android's does. claimInterface and the rest stay Robolectric's.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	private byte[] answer = new byte[0];
	private int read;
	private boolean closed;

	@Implementation
	protected synchronized void close() {
		closed = true;
	}

	@Implementation
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (closed)
			return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] reply = ReaderStandIn.attached.answer(Arrays.copyOf(buffer, length));
			answer = reply == null ? new byte[0] : reply;
			read = 0;
			return length;
		}
		if (read >= answer.length)
			return -1;
		int packet = ReaderStandIn.attached.packet > 0 ? ReaderStandIn.attached.packet : endpoint.getMaxPacketSize();
		int n = Math.min(Math.min(length, packet), answer.length - read);
		System.arraycopy(answer, read, buffer, 0, n);
		read += n;
		return n;
	}
}
