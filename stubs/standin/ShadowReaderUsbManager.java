/*
 * Stand-in for Android's USB permission dialog: a Robolectric shadow of UsbManager whose
 * requestPermission answers at once, as the dialog would, by sending the PendingIntent with
 * EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED set to the permission that the set-up gave the device
 * (ShadowUsbManager.addOrUpdateUsbDevice).
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		Intent intent = new Intent();
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		pendingIntent.send(RuntimeEnvironment.getApplication(), 0, intent);
	}
}
