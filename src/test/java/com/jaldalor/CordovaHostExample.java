package com.jaldalor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderDevice;
import standin.ReaderStandIn;

/**
 * A Cordova page calling one plugin, with the reader stand-in attached:
 * mvn -q test -Dtest=CordovaHostExample -Dservice=gemtaghid -Dactions=start,listen -Dcard=04A1B2C3
 * -Dgranted=false denies the USB permission, an empty -Dcard leaves the field empty, -Dargs gives
 * the JSON arguments; the actions detach, reset and destroy are host events.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost();
		ReaderStandIn reader = new ReaderStandIn();
		String card = System.getProperty("card", "");
		if (!card.isEmpty()) {
			byte[] uid = new BigInteger("1" + card, 16).toByteArray();
			reader.uid = Arrays.copyOfRange(uid, 1, uid.length);
		}
		UsbDevice device = ReaderDevice.attach(reader, !"false".equals(System.getProperty("granted")));

		String service = System.getProperty("service", "gemtaghid");
		for (String action : System.getProperty("actions", "start").split(",")) {
			if (action.equals("detach"))
				host.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
						.putExtra(UsbManager.EXTRA_DEVICE, device));
			else if (action.equals("reset"))
				host.pluginManager.onReset();
			else if (action.equals("destroy"))
				host.pluginManager.onDestroy();
			else
				host.exec(service, action, System.getProperty("args", "[{\"debug\":false}]"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// results that come later, such as the UID that listen sends
		Thread.sleep(3000);
	}
}
