/*
 * A Cordova plugin that finds a USB device by vendor and product id, gets access to it, opens it
 * and claims its first interface, then polls it for a card UID on a timer and sends each result to
 * JavaScript. "start" finds the device and opens it, and "listen" polls it through the shared
 * connection and endpoints that "start" leaves behind, so "start" must succeed first. "stop", a
 * device detach, onReset and onDestroy tear this state down to different depths. Callbacks are
 * kept open so that later results, such as "stopped" on detach, reach the caller of "start" or
 * "listen".
 */
package com.jaldalor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.g2k.api.android.CardInfosA;
import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.InterfaceException;
import com.g2k.api.android.utils.HexConversions;
import com.g2k.api.android.xPadCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gemtaghid extends CordovaPlugin {
	
	/**
	 * Set by "start", either directly or in the permission receiver, read by each poll of
	 * "listen", and released and closed only in onDestroy.
	 */
	UsbDeviceConnection connection = null;
	UsbEndpoint wrEp = null;
	UsbEndpoint rdEp = null;
	UsbDevice device = null;
	UsbInterface intf = null;
	Context context = null;
	UsbManager manager = null;
	Timer listenTimer = null;
	String deviceName;
	/**
	 * Rebuilt from the package name on every execute, so the PendingIntent and the receiver's
	 * filter name the same action.
	 */
	String ACTION_USB_PERMISSION = null;
	boolean debug = false;


	/**
	 * A single command object is shared by all polls and reconnected to the current connection on
	 * each tick.
	 */
	xPadCommand xPadCmd = xPadCommand.get_xPadCommand();


	/**
	 * "start" keeps the device whose ids equal these; if several match, the last one iterated
	 * wins, and if none match, device keeps whatever it held before.
	 */
	int productId = 0x701;
	int vendorId = 0x1394;
	
	/**
	 * Whether this is null is how "start" decides between a first permission request and reopening
	 * directly; "stop", detach, onReset and onDestroy unregister it.
	 */
	BroadcastReceiver mUsbReceiver = null;
	
	

	@Override 
	public void onResume(boolean multitasking) {
	}

	@Override 
	public void onDestroy() {
		// The timer is cancelled first so that no further poll is scheduled against a connection
		// that is about to close.
		if (listenTimer != null) {try {listenTimer.cancel(); listenTimer.purge(); listenTimer = null;} catch (Exception e) {}}
		if (mUsbReceiver != null)
		{
			this.webView.getContext().unregisterReceiver(mUsbReceiver);
			mUsbReceiver = null;
		}		
		// The claimed interface and the connection go with the plugin.
		if (connection != null)
		{
			connection.releaseInterface(intf);
			connection.close();
			connection = null;
		}
	}
	
	@Override 
	public void onReset() {
		// Unlike onDestroy, the connection is left open here; the next "start" closes it before
		// reopening.
		if (listenTimer != null) {try {listenTimer.cancel(); listenTimer.purge(); listenTimer = null;} catch (Exception e) {}}
		if (mUsbReceiver != null)
		{
			this.webView.getContext().unregisterReceiver(mUsbReceiver);
			mUsbReceiver = null;
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		ACTION_USB_PERMISSION = cordova.getActivity().getPackageName() + ".USB_PERMISSION";		
		// Read outside the try, so an empty args array throws out of execute. Inside it,
		// getBoolean throws when "debug" is missing, so each call must pass an object with a
		// boolean "debug" or it fails with an error.
		JSONObject options = args.getJSONObject(0);
		try {
			if (options != null) {
				 debug = options.getBoolean("debug");
			}
			context = cordova.getActivity().getApplicationContext();

			// Only the receiver is removed; a running listen timer and the open connection are
			// kept.
			if (action.equals("stop"))
			{
				if (mUsbReceiver != null)
					{
						this.webView.getContext().unregisterReceiver(mUsbReceiver);
						mUsbReceiver = null;
					}	
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "stopped"));
			}
			else if (action.equals("start"))
			{
				manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);			
				HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				while (deviceIterator.hasNext()){
					UsbDevice usbdevice = deviceIterator.next();
					if (usbdevice.getProductId() == productId && usbdevice.getVendorId() == vendorId)
					{
						device = usbdevice;
						deviceName = device.getDeviceName();					
					}
				}
				
				// The system broadcasts this intent back with EXTRA_PERMISSION_GRANTED after the
				// request, which is what the receiver below handles.
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
				
				// First "start": register the receiver and request permission. Nothing is sent
				// synchronously; the receiver later answers the same callback with "started", an
				// error or "stopped".
				if (mUsbReceiver == null)
				{
					if (debug) Toast.makeText(context, "new permissions required", Toast.LENGTH_LONG).show();
					mUsbReceiver = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (ACTION_USB_PERMISSION.equals(action)) {
								Boolean forceClaim = true;
								synchronized (this) {
									UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);						
									if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
										
										if (device != null) {
											try {
												if (debug) Toast.makeText(context, "Usb gem 2k HID device granted permission 1", Toast.LENGTH_SHORT).show();
												if (debug) Toast.makeText(context, "Usb gem 2k HID device granted permission 2", Toast.LENGTH_SHORT).show();
												// Endpoint 1 is written and endpoint 0 is read. A
												// device without interface 0 or two endpoints throws
												// here and is reported as an ERROR result.
												intf = device.getInterface(0);
												wrEp = intf.getEndpoint(1);
												rdEp = intf.getEndpoint(0);
												// A connection left from an earlier start is closed first.
												if (connection != null) connection.close();
												connection = manager.openDevice(device);						
												// Passing true lets Android disconnect a kernel
												// driver that holds the interface.
												connection.claimInterface(intf, forceClaim);	
												
												if (debug) Toast.makeText(context, "Usb gem 2k HID device granted permission", Toast.LENGTH_LONG).show();	
												PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "started");
												// Kept open so that a later detach can still send
												// "stopped" to this callback.
												pluginResult.setKeepCallback(true);
												callbackContext.sendPluginResult(pluginResult);
											}
											catch (Exception e)  {
												if (debug) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
												e.printStackTrace();
												PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
												callbackContext.sendPluginResult(pluginResult);
											}
										}
									}
									else
									{
										// Denied permission is reported as "stopped", not as an
										// error.
										PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "stopped");
										callbackContext.sendPluginResult(pluginResult);											
									}
								}
							}
							// The detached device is not compared with the one in use, so
							// detaching any USB device ends the session this way.
							if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
							{
								if (debug) Toast.makeText(context, "Usb gem 2k HID device detached", Toast.LENGTH_LONG).show();
								// Unregistering makes the next "start" take the first-time path
								// and request permission again.
								if (mUsbReceiver != null)
								{
									webView.getContext().unregisterReceiver(mUsbReceiver);
									mUsbReceiver = null;	
								}
								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "stopped");
								callbackContext.sendPluginResult(pluginResult);	
							}
							if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
							{
								if (debug) Toast.makeText(context, "Usb gem 2k HID device attached", Toast.LENGTH_LONG).show();
							}
						}
					};
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					webView.getContext().registerReceiver(mUsbReceiver, filter);	
					manager.requestPermission(device, mPermissionIntent);
					
				}
				else
				{
					if (debug) Toast.makeText(context, "permissions already granted", Toast.LENGTH_LONG).show();
					// Asked only when missing: a granted request is answered on the receiver, which
					// would open the device again. The permission dialog is not awaited, so if access
					// is not yet granted this call fails with "no permission".
					if (!manager.hasPermission(device))
						manager.requestPermission(device, mPermissionIntent);
					// Reopens the device the same way as the receiver, closing any earlier
					// connection first.
					if (manager.hasPermission(device)) {
						try {
							Boolean forceClaim = true;
							intf = device.getInterface(0);
							wrEp = intf.getEndpoint(1);
							rdEp = intf.getEndpoint(0);
							if (connection != null) connection.close();
							connection = manager.openDevice(device);						
							connection.claimInterface(intf, forceClaim);	
						}
						catch (Exception e) {
							if (debug) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
							callbackContext.error(e.getMessage());	
							return false;
						}		
					}
					else
					{
						callbackContext.error(action + " no permission");	
						return false;
					}
						
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "started");
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);									
				}
				return true;
			}
			else if (action.equals("listen"))
			{
				// listenTimer is null on the first "listen"; the resulting exception is swallowed on
				// purpose.
				try {
				// Cancelling an older timer keeps only one poll loop running per "listen".
				listenTimer.cancel();
				listenTimer.purge(); 
				}
				catch (Exception e2) { }
				
				listenTimer = new Timer();
				// Captured so the task cancels its own timer, even after a newer "listen" has
				// replaced listenTimer.
				final Timer timer = listenTimer;
				TimerTask callback = new TimerTask() {
						  
					@Override
					public void run() {			
						try {
							try {
								// Every tick reconnects and resets the reader before trying to
								// activate a card, so each poll is independent of the previous
								// one.
								xPadCmd.connect(connection, wrEp, rdEp);
								xPadCmd.pcdRfReset(25);
								CardInfosA cardinfo = xPadCmd.piccActivateIdle((byte) 0x00);				
								String val  = HexConversions.bytesToHex(cardinfo.getCardUID());
								// keep polling until a card UID is read
								if (val == null || val.length() <= 0)
								{
									return;
								}
								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, val);
								pluginResult.setKeepCallback(true);
								callbackContext.sendPluginResult(pluginResult);		
							}
							catch (InterfaceException e) {
								return;
							}
							catch (G2KException e) {
								return;
							}
							
							// After one UID is sent the timer cancels itself, so each "listen"
							// delivers at most one UID; a newer listen's timer is left running.
							try {
								timer.cancel();
								timer.purge();  
								// Clears the field only if no newer "listen" has replaced it.
								if (listenTimer == timer) listenTimer = null;
							}
							catch (Exception e2) { }	
						}	
						
						catch (Exception e2) { }	
					}
				};
				// First poll runs at once, then every 500 ms until a UID is sent or the timer is
				// cancelled.
				listenTimer.schedule(callback,0,500);
				
				// NO_RESULT with the callback kept open lets the UID arrive later on this
				// callback.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			else
			{
				// Unknown actions send an error yet return true.
				callbackContext.error(action + " unkown");	
				return true;
			}		


		} catch (Exception e) {
				if (debug) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				callbackContext.error(e.getMessage());	
				return false;
		}	
			
		return true;
	}

}
