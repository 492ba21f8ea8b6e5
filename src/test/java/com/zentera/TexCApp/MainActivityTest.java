/*
 * Drives MainActivity under Robolectric with TastGateway as the UsbManager shadow, so the
 * accessory, its permission and the transmitters answering on its bus are set per test. attach
 * puts two transmitters on the bus before each test; start attaches an accessory of the given
 * version, optionally grants permission and builds the activity. Helpers poll for up to 300 rounds
 * of 10 ms, running the main looper each round, because replies arrive on other threads and reach
 * the UI through looper messages. Tests then check what the screen shows and which frames the
 * gateway received, compared by their hex form.
 */
package com.zentera.TexCApp;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import tast.TastGateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TastGateway.class)
public class MainActivityTest {
	private Context context = RuntimeEnvironment.getApplication();
	private TastGateway gateway;
	private UsbAccessory accessory;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void attach() {
		gateway = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		// Two transmitters answer scans: serials 258 and 0x80000000, with keys 0x5A and 0x11 and
		// types 3 and 40.
		gateway.bus.add(new TastGateway.Transmitter(258, 0x5A, 3));
		gateway.bus.add(new TastGateway.Transmitter(0x80000000, 0x11, 40));
	}

	private void start(String version, boolean permission) {
		accessory = new UsbAccessory("Texys", "tAST", "gateway", version, "uri", "1");
		gateway.setAttachedUsbAccessory(accessory);
		if (permission) {
			gateway.grantPermission(accessory);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Delivers the messages queued on the main looper while the activity started up.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 3 s, 300 rounds of 10 ms, and then fails on the final check.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private String msg() {
		return view(R.id.txtMsg).getText().toString();
	}

	private void waitForMsg(String text) throws InterruptedException {
		waitFor(() -> msg().equals(text));
	}

	private int received(String hex) {
		int n = 0;
		for (byte[] f : gateway.received) {
			// Counts frames equal to the given hex, so each repeat of the same frame adds one.
			n += activity.byte2hex(f).equals(hex) ? 1 : 0;
		}
		return n;
	}

	private Spinner spinner() {
		return activity.findViewById(R.id.spinDevices);
	}

	private void scan() throws InterruptedException {
		activity.butScan(null);
		// Waits until every transmitter on the bus is listed and the first is selected.
		waitFor(() -> spinner().getCount() == gateway.bus.size() && spinner().getSelectedItemPosition() == 0);
	}

	private void setup() throws InterruptedException {
		scan();
		activity.butSetup(null);
		waitForMsg("Setup mode activated");
	}

	private void enter(String address, String value) {
		view(R.id.etxtAd).setText(address);
		view(R.id.etxtVal).setText(value);
	}

	@Test
	public void startShowsOnlyScan() {
		start("2.1", true);
		assertEquals(View.VISIBLE, view(R.id.butScan).getVisibility());
		for (int id : new int[]{R.id.spinDevices, R.id.txtTrans, R.id.butSetup, R.id.butRead, R.id.butWrite,
				R.id.butSave, R.id.butAbort, R.id.etxtAd, R.id.etxtVal, R.id.txtAd, R.id.txtVal}) {
			assertNotEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertTrue(view(R.id.butScan).performClick());
	}

	@Test
	public void connectWithProtocol2SendsAppConnectOnce() throws InterruptedException {
		start("2.1", true);
		assertEquals("Texys tAST 2.1  connecté", activity.getTitle().toString());
		assertEquals("tAST ready", msg());
		// Pausing and resuming must not send the app-connect frame FE00 a second time.
		controller.pause().resume();
		idle();
		waitFor(() -> gateway.received.size() == 1);
		assertEquals(1, received("FE00"));
	}

	@Test
	public void connectWithProtocol1OnlyMarksAttachedUntilDetached() throws InterruptedException {
		start("1.0", true);
		assertEquals("Texys tAST 1.0  connecté", activity.getTitle().toString());
		assertEquals("", msg());
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		waitFor(() -> activity.getTitle().toString().equals("Pas d'accessoire Texys..."));
		// A protocol 1 accessory gets no frames at all, not even FE00.
		assertTrue(gateway.received.isEmpty());
	}

	@Test
	public void connectAsksPermissionFirst() throws InterruptedException {
		start("2.1", false);
		// Without permission the accessory is not opened, so the ready message waits for the
		// permission broadcast.
		assertNotEquals("tAST ready", msg());
		gateway.grantPermission(accessory);
		// The broadcast is sent by hand with the granted extra, which is what makes the app's
		// receiver enable again.
		context.sendBroadcast(new Intent("com.zentera.TexCApp.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		waitForMsg("tAST ready");
	}

	@Test
	public void scanListsEachTransmitter() throws Exception {
		start("2.1", true);
		// An older reply still buffered when scan is pressed is dropped, not listed.
		byte[] old = new byte[13];
		old[0] = (byte) 0xB0;
		old[5] = 0x10;
		gateway.send(old);
		Thread.sleep(300);
		scan();
		// The scan request reached the gateway exactly once.
		assertEquals(1, received("B0000007F11055000000000000"));
		assertEquals("258", spinner().getItemAtPosition(0));
		// Both transmitters are listed in bus order; serial 0x80000000 shows as a negative int.
		assertEquals("-2147483648", spinner().getItemAtPosition(1));
		for (int id : new int[]{R.id.spinDevices, R.id.txtTrans, R.id.butSetup}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void scanWithoutReplyTimesOut() throws InterruptedException {
		gateway.bus.clear();
		start("2.1", true);
		activity.butScan(null);
		waitForMsg("No device found");
	}

	@Test
	public void selectShowsTypeAndAddressesCommands() throws InterruptedException {
		gateway.bus.add(new TastGateway.Transmitter(7, 1, 0x90));
		start("2.1", true);
		scan();
		assertEquals("PDiff4x", view(R.id.txtTrans).getText().toString());
		// Selecting the first transmitter toasts its serial and its key in hex.
		assertEquals("SN : 258\nKey : 5A", ShadowToast.getTextOfLatestToast());
		// The second and third transmitters, types 0x11 and 0x90, are both shown as UNKNOWN.
		for (int i : new int[]{1, 2}) {
			spinner().setSelection(i);
			idle();
			assertEquals("UNKNOWN", view(R.id.txtTrans).getText().toString());
		}
		activity.butSetup(null);
		// FE00 on connect, the scan frame, then the setup frame, addressed to the last selected
		// transmitter with serial 7.
		waitFor(() -> gateway.received.size() == 3);
		assertEquals("B0000007F12000000007000100", activity.byte2hex(gateway.received.get(2)));
	}

	@Test
	public void setupShowsMemoryControls() throws InterruptedException {
		start("2.1", true);
		setup();
		for (int id : new int[]{R.id.butRead, R.id.butWrite, R.id.butSave, R.id.butAbort, R.id.etxtAd, R.id.etxtVal}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// The answered request's timeout stays silent.
		Thread.sleep(1300);
		idle();
		assertEquals("Setup mode activated", msg());
	}

	@Test
	public void readShowsMemoryByte() throws InterruptedException {
		gateway.bus.get(0).memory[0xC3] = 0x4D;
		start("2.1", true);
		setup();
		enter("c3", "");
		activity.butRead(null);
		waitForMsg("Value read : 4D");
		// The address is written back in upper case and the value read is filled in.
		assertEquals("C3", view(R.id.etxtAd).getText().toString());
		assertEquals("4D", view(R.id.etxtVal).getText().toString());
		// An address too long for an int is cut to its low byte too.
		enter("1FFFFFFFFc3", "");
		activity.butRead(null);
		waitForMsg("Value read : 4D");
		// With no transmitter left to answer, the read times out.
		gateway.bus.clear();
		activity.butRead(null);
		waitForMsg("Value not read !");
	}

	@Test
	public void readRejectsInvalidAddress() throws InterruptedException {
		start("2.1", true);
		setup();
		int sent = gateway.received.size();
		// Empty, a lone sign, non-hex digits and a leading space are each refused before any frame
		// is sent.
		for (String address : new String[]{"", "-", "G1", "1G", " 1"}) {
			enter(address, "");
			activity.butRead(null);
			assertEquals(address, "Set a valid address !", msg());
		}
		assertEquals(sent, gateway.received.size());
		// A signed address passes: -1 is cut to its low byte, FF, which reads 00 from untouched
		// memory.
		enter("-1", "");
		activity.butRead(null);
		waitForMsg("Value read : 00");
		assertEquals("FF", view(R.id.etxtAd).getText().toString());
	}

	@Test
	public void writeStoresMemoryByte() throws InterruptedException {
		start("2.1", true);
		setup();
		enter("10", "A5");
		activity.butWrite(null);
		waitForMsg("Value written : A5");
		assertEquals((byte) 0xA5, gateway.bus.get(0).memory[0x10]);
		// Both fields are hex and cut to their low byte: the address keeps 0x20, and -0x1234567890
		// ends in 0x70, since 0x100 - 0x90 = 0x70.
		enter("FFFFFFFF20", "-1234567890");
		activity.butWrite(null);
		waitForMsg("Value written : 70");
		assertEquals(0x70, gateway.bus.get(0).memory[0x20]);
		enter("10", "");
		activity.butRead(null);
		waitForMsg("Value read : A5");
		int sent = gateway.received.size();
		// An empty value, an empty address and a non-hex value are each refused without sending a
		// frame.
		for (String[] fields : new String[][]{{"10", ""}, {"", "1"}, {"10", "X"}}) {
			enter(fields[0], fields[1]);
			activity.butWrite(null);
			assertEquals("Set a valid address / value !", msg());
		}
		assertEquals(sent, gateway.received.size());
	}

	/**
	 * Shared by Save and Abort: the button must leave setup at once, showing only Scan, then
	 * report success, and with an empty bus report the timeout.
	 */
	private void endsSetup(Runnable button, String done, String timeout) throws InterruptedException {
		start("2.1", true);
		setup();
		button.run();
		for (int id : new int[]{R.id.butRead, R.id.butSave, R.id.etxtAd, R.id.txtTrans, R.id.spinDevices}) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, view(R.id.butScan).getVisibility());
		waitForMsg(done);
		gateway.bus.clear();
		button.run();
		waitForMsg(timeout);
	}

	@Test
	public void saveReturnsToScanMode() throws InterruptedException {
		endsSetup(() -> activity.butSave(null), "SAVE commande written", "Save command not written ! Restart the device manually !");
		// Scan pressed before Save's reply: Save's timeout stops and shows nothing later.
		gateway.bus.add(new TastGateway.Transmitter(258, 0x5A, 3));
		activity.butSave(null);
		activity.butScan(null);
		waitForMsg("Response(s) obtained, select one then setup");
		Thread.sleep(1300);
		idle();
		assertEquals("Response(s) obtained, select one then setup", msg());
	}

	@Test
	public void abortReturnsToScanMode() throws InterruptedException {
		endsSetup(() -> activity.butAbort(null), "ABORT commande written", "Abort command not written ! Restart the device manually !");
	}

	@Test
	public void otherFramesShowTheirMessage() throws Exception {
		start("2.1", true);
		String[][] frames = {{"B1", "B1 (UART) frame received, not managed"}, {"B2", "B2 (Firm. request) frame received, not managed"},
				{"B3", "B3 (Filter) frame received, not managed"}, {"B4", "B4 (App request) frame received, not managed"},
				{"42", "Unknowned received frame"}};
		for (String[] frame : frames) {
			// Each 13-byte frame has only its first byte set.
			byte[] f = new byte[13];
			f[0] = (byte) Integer.parseInt(frame[0], 16);
			gateway.send(f);
			waitForMsg(frame[1]);
		}
	}

	@Test
	public void twoFramesInOneReadAreBothDecoded() throws Exception {
		start("2.1", true);
		scan();
		byte[] frames = new byte[26];
		for (int i = 0; i < 26; i += 13) {
			frames[i] = (byte) 0xB0;
			frames[i + 5] = 0x10;
			// Byte 9 is the serial's low byte, so the two frames add serials 1 and 14 after the
			// two from the scan.
			frames[i + 9] = (byte) (i + 1);
		}
		gateway.send(frames);
		waitFor(() -> spinner().getCount() == 4);
		assertEquals("14", spinner().getItemAtPosition(3));
	}

	@Test
	public void disconnectWhenAccessoryCloses() throws Exception {
		start("2.1", true);
		// Closing the gateway's end makes the app's read fail, which must bring back the
		// no-accessory title.
		gateway.close();
		waitFor(() -> activity.getTitle().toString().equals("Pas d'accessoire Texys..."));
	}

	@Test
	public void closeSendsAppDisconnectAndDisables() {
		start("2.1", true);
		// Destroying the activity must send FF00, show the no-accessory title and leave no
		// receiver registered.
		controller.pause().stop().destroy();
		assertEquals(1, received("FF00"));
		assertEquals("Pas d'accessoire Texys...", activity.getTitle().toString());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void closeWithProtocol1DoesNotWaitForTheAccessory() throws InterruptedException {
		start("1.0", true);
		// Nothing closes a protocol 1 accessory: a helper does it after 3 s, lest the test hang.
		Thread helper = new Thread(() -> {
			try {
				Thread.sleep(3000);
				gateway.close();
			} catch (Exception e) {
				// destroy came back first
			}
		});
		helper.start();
		long begin = System.nanoTime();
		controller.pause().stop().destroy();
		helper.interrupt();
		// destroy must return within a second, although the accessory only closes after 3 s.
		assertTrue(System.nanoTime() - begin < 1000000000L);
		assertEquals("Pas d'accessoire Texys...", activity.getTitle().toString());
		assertTrue(gateway.received.isEmpty());
	}
}
