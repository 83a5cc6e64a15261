/*
 * Runs the gemtaghid, qbic and siboLED plugins through CordovaHost with the reader attached,
 * checking callback lines, registered receivers, reader frames and GPIO files. exec idles the main
 * looper after each call, so posted work such as permission answers has run before the asserts.
 * listen's later results come from background polling, which polling() detects as new frames at
 * the reader.
 */
package com.jaldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderDevice;
import standin.ReaderStandIn;

/**
 * The three plugins called through Cordova's PluginManager, as a page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/**
	 * start reads debug from these arguments and fails without it.
	 */
	static final String ARGS = "[{\"debug\":false}]";

	CordovaHost host;
	final ReaderStandIn reader = new ReaderStandIn();
	UsbDevice device;

	@Before
	public void setUp() throws Exception {
		host = new CordovaHost();
	}

	@After
	public void tearDown() {
		// Destroying the plugins stops any polling still running, so it sends no frames into the
		// next test.
		host.pluginManager.onDestroy();
	}

	void exec(String service, String action) {
		host.exec(service, action, ARGS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(boolean granted) {
		device = ReaderDevice.attach(reader, granted);
		exec("gemtaghid", "start");
	}

	int receivers() {
		// Counts broadcast receivers registered on the application; a gemtaghid start registers
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}

	/** Whether polling goes on: new frames reach the reader within 1.2 s. */
	boolean polling() throws InterruptedException {
		int frames = reader.frames.size();
		Thread.sleep(1200);
		return reader.frames.size() > frames;
	}

	@Test
	public void startAsksPermissionOnceThenAnswersAtOnce() {
		start(true);
		// With permission granted, start answers started, and a second start gives the same
		// answer.
		assertEquals(Arrays.asList("gemtaghid start -> OK \"started\""), host.results);
		exec("gemtaghid", "start");
		assertEquals(Arrays.asList("gemtaghid start -> OK \"started\"", "gemtaghid start -> OK \"started\""), host.results);

		shadowOf((UsbManager) host.activity.getSystemService(Context.USB_SERVICE))
				.revokePermission(device, host.activity.getPackageName());
		exec("gemtaghid", "start");
		// After the permission is revoked, start fails with an error.
		assertTrue(host.results.contains("gemtaghid start -> ERROR \"start no permission\""));
	}

	@Test
	public void startDeniedGivesStopped() {
		start(false);
		// A denied permission gives OK stopped, not an error.
		assertEquals(Arrays.asList("gemtaghid start -> OK \"stopped\""), host.results);
	}

	@Test
	public void listenSendsTheUidOnceThenStopsPolling() throws Exception {
		start(true);
		exec("gemtaghid", "listen");
		assertTrue(polling());
		// listen keeps its callback: it answers NO_RESULT at once and sends the UID later.
		assertEquals("gemtaghid listen -> NO_RESULT \"No result\"", host.results.get(1));
		// RF reset 25 ms, then activate idle
		assertEquals(0x20, reader.frames.get(0)[2]);
		// The first polling frame is an RF reset with 25 in its first payload byte; the next is an
		// activate idle.
		assertEquals(25, reader.frames.get(0)[5]);
		assertEquals(0x43, reader.frames.get(1)[2]);

		reader.uid = new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
		// Waits up to 3 s, in 100 ms steps, for the UID result.
		for (int i = 0; i < 30 && host.results.size() < 3; i++)
			Thread.sleep(100);
		assertEquals("gemtaghid listen -> OK \"04A1B2C3\"", host.results.get(2));
		// After one UID, polling stops and no further result comes.
		assertTrue(!polling());
		assertEquals(3, host.results.size());
	}

	@Test
	public void stopAndDetachDropTheReceiver() {
		start(true);
		assertEquals(1, receivers());
		exec("gemtaghid", "stop");
		assertEquals("gemtaghid stop -> OK \"stopped\"", host.results.get(1));
		assertEquals(0, receivers());

		start(true);
		host.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		// A detach reports stopped through the latest start's callback and unregisters the
		// receiver.
		assertEquals("gemtaghid start -> OK \"stopped\"", host.results.get(3));
		assertEquals(0, receivers());
	}

	@Test
	public void resetAndDestroyStopPolling() throws Exception {
		start(true);
		exec("gemtaghid", "listen");
		host.pluginManager.onReset();
		Thread.sleep(100);
		assertTrue(!polling());
		assertEquals(0, receivers());

		start(true);
		exec("gemtaghid", "listen");
		host.pluginManager.onDestroy();
		Thread.sleep(100);
		assertTrue(!polling());
		assertEquals(0, receivers());
	}

	@Test
	public void mistakesGiveErrors() {
		exec("gemtaghid", "frob");
		// "[{}]" lacks debug, so start fails with the JSON error.
		host.exec("gemtaghid", "start", "[{}]");
		assertEquals(Arrays.asList("gemtaghid frob -> ERROR \"frob unkown\"",
				"gemtaghid start -> ERROR \"No value for debug\""), host.results);
	}

	@Test
	public void qbicHideAnswersOk() {
		int flags = host.activity.getWindow().getAttributes().privateFlags;
		exec("qbic", "hide");
		assertEquals(Arrays.asList("qbic hide -> OK \"\""), host.results);
		// hide answers OK and leaves the window's private flags as they were.
		assertEquals(flags, host.activity.getWindow().getAttributes().privateFlags);
	}

	@Test
	public void siboLedSetsTheGpioLines() throws Exception {
		// Each colour with the values its PI14 and PI15 data files must hold.
		String[][] colours = {{"red", "1", "0"}, {"green", "0", "1"}, {"amber", "0", "0"}, {"off", "1", "1"}};
		for (String[] colour : colours) {
			exec("siboLED", colour[0]);
			assertEquals("siboLED " + colour[0] + " -> OK \"\"", host.results.get(host.results.size() - 1));
			// GPIO_SW names the directory holding the PI14 and PI15 files, each a digit and a
			// newline.
			assertEquals(colour[1] + "\n", new String(Files.readAllBytes(Paths.get(System.getenv("GPIO_SW"), "PI14", "data"))));
			assertEquals(colour[2] + "\n", new String(Files.readAllBytes(Paths.get(System.getenv("GPIO_SW"), "PI15", "data"))));
		}
	}
}
