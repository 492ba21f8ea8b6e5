/*
 * Android activity that drives devices on a CAN bus through a USB accessory link: it scans for
 * devices, lets the user pick one, puts it in setup mode, reads or writes single memory bytes,
 * then sends save or abort. The button handlers fill the shared 13-byte cmd array and write it to
 * the accessory manager. Replies come back as READ messages to the handler, which sorts them by
 * frame type (byte 0) and request code (byte 5). Each sent request starts a Timeout thread that
 * shows an error unless the handler clears its waiting flag. Setup, read, write, save and abort
 * reuse the device bytes that selection copied into cmd, so a device must be selected after a scan
 * before they mean anything.
 */
package com.zentera.TexCApp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	private static final int APP_CONNECT = 0xFE;
	private static final int APP_DISCONNECT = 0xFF;
	private static final byte[] frameID = {0x00, 0x00, 0x07, (byte) 0xF1};
	private static final int USBAccessoryWhat = 0;
	// Commandes firmware
	private static final byte FRAME_CAN = (byte) 0xB0;
	private static final byte FRAME_UART = (byte) 0xB1;
	private static final byte FRAME_REQFW = (byte) 0xB2;
	private static final byte FRAME_FLT = (byte) 0xB3;
	private static final byte FRAME_REQAP = (byte) 0xB4;
	private static final byte REQ_IDENT = 0x10;
	private static final byte REQ_SETUPMODE = 0x20;
	private static final byte REQ_READ = 0x30;
	private static final byte REQ_WRITE = 0x40;
	private static final byte REQ_SAVE = 0x50;
	private static final byte REQ_ABORT = 0x60;
	private static final byte TX1H_AD = 0x04;
	private static final byte TX1L_AD = 0x05;
	private static final byte TX2H_AD = 0x06;
	private static final byte TX2L_AD = 0x07;
	/**
	 * Labels indexed by the last byte of a device record (reply byte 12). Index 0 is also the
	 * fallback when that byte is out of range.
	 */
	private static final String[] typeTransValues = {"UNKNOWN", "IRN8C", "Wireless_Master",
			"PDiff4x", "PDiff8x", "THN4x_THNF4xD\u00E9grad\u00E9",
			"ANAtoCAN4x_V1", "ANAtoCAN8x_V1", "ACANDGV2", "CANADGV2",
			"IRN4CF1", "VIRTUALXN4", "IB6CAN", "Wireless_Master_W3", "THNF4x",
			"THNF", "THNF8x", "PDiff16x", "Yaw_Pitot", "PDiff16x_",
			"IRNMx,XN4C"};
	private boolean deviceAttached = false;
	private int firmwareProtocol = 0;
	private String TAG = "tAST";
	private TextView txtMsg, txtTrans, txtVal, txtAd, etxtVal, etxtAd;
	private Button butScan, butSetup, butRead, butWrite, butSave, butAbort;
	private Spinner spinSerials;
	private ArrayAdapter adptSerials;
	/**
	 * Number of bytes pulled from the accessory for each READ message. butScan resets it to 13,
	 * which matches the cmd frame length.
	 */
	private int usbResponseSize = 13;
	/**
	 * cmd layout: [0] frame type, [1..4] frame ID, [5] request code, [6..11] selected device
	 * bytes, with [10] and [11] overwritten by address and value for read and write, and [12]
	 * zero.
	 */
	private byte[] cmd = new byte[13], cmdNoFC = new byte[12];
	private USBAccessoryManager accessoryManager;
	/**
	 * Each entry is the 7 bytes after the request code of an IDENT reply. Bytes 0-3 are the serial
	 * in big-endian order, byte 5 is shown as the key and byte 6 is the type index. Its order
	 * matches serials, so a spinner position indexes both lists.
	 */
	private List<byte[]> devices = new ArrayList<>();
	private byte deviceKey;
	private byte[] deviceSN = new byte[4];
	private byte[] tx1 = {0x00, 0x00}, tx2 = {0x00, 0x00};
	/**
	 * Backing list of adptSerials. It holds the serials as decimal strings in the same order as
	 * devices.
	 */
	private List serials = new ArrayList<>();
	private int selectedDevice;
	/**
	 * Volatile so a running Timeout thread sees when a newer Timeout replaces it.
	 */
	private volatile Timeout timeout;
	/**
	 * Receives USB accessory events on the thread whose looper it was built with. That is why it
	 * can touch views directly, while Timeout must post to the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d(MainActivity.this.TAG, "Handler : entering into");

			switch (msg.what) {
				case USBAccessoryWhat:
					Log.d(MainActivity.this.TAG, "Handler : What message");
					switch (((USBAccessoryManagerMessage) msg.obj).type) {
						case DISCONNECTED:
							MainActivity.this.disconnectAccessory();
							break;
						case READY:
							MainActivity.this.txtMsg.setText("");
							String version = ((USBAccessoryManagerMessage) msg.obj).accessory.getVersion();
							String manufacturer = ((USBAccessoryManagerMessage) msg.obj).accessory.getManufacturer();
							String model = ((USBAccessoryManagerMessage) msg.obj).accessory.getModel();
							Log.d(MainActivity.this.TAG, version);
							// The major part of the accessory version picks the protocol, for
							// example "2.1" gives 2.
							MainActivity.this.firmwareProtocol = MainActivity.this.getFirmwareProtocol(version);
							MainActivity.this.setTitle(manufacturer + " " + model + " " + version + "  connecté");

							// Protocol 1 only marks the device attached. Protocol 2 sends
							// APP_CONNECT once, on the first READY while not attached. Protocol 3
							// and any other value leave deviceAttached unchanged.
							switch (firmwareProtocol) {
								case 1:
									deviceAttached = true;
									break;
								case 2:
									if (!MainActivity.this.deviceAttached) {
										byte[] commandPacket = new byte[2];
										commandPacket[0] = (byte) APP_CONNECT;
										commandPacket[1] = 0;
										MainActivity.this.txtMsg.setText("tAST ready");
										accessoryManager.write(commandPacket);
										deviceAttached = true;
									}
									break;
								case 3:
									break;
							}
							break;
						case READ:
							Log.d(MainActivity.this.TAG, "Usb READ detected");
							// Reads exactly usbResponseSize bytes, so a reply is parsed as one
							// fixed-size frame.
							byte[] subBuffer, readBytes = new byte[usbResponseSize];
							int val;
							accessoryManager.read(readBytes);
							txtMsg.setText("Read : " + byte2hex(readBytes));

							switch (readBytes[0]) {
								case FRAME_CAN:
									switch (readBytes[5]) {
										// A scan can get several IDENT replies. Each one appends a
										// device, and the first one already clears the scan
										// timeout.
										case REQ_IDENT: // Scan: ident
											timeout.waiting = false;
											subBuffer = new byte[7];
											System.arraycopy(readBytes, 6, subBuffer, 0, 7);
											devices.add(subBuffer);
											// Serial from bytes 6-9 in big-endian order. For
											// example 00 00 01 02 gives 258. A first byte of 0x80
											// or more overflows into a negative int, so such
											// serials show as negative numbers.
											val = ((readBytes[6] & 0xFF) << 24) +
													((readBytes[7] & 0xFF) << 16) +
													((readBytes[8] & 0xFF) << 8) +
													(readBytes[9] & 0xFF);
											serials.add("" + val);
											// The adapter is set again on each reply so the
											// spinner picks up the new entry.
											spinSerials.setAdapter(adptSerials);
											spinSerials.setVisibility(View.VISIBLE);
											spinSerials.setEnabled(true);
											txtTrans.setVisibility(View.VISIBLE);
											butSetup.setVisibility(View.VISIBLE);
											txtMsg.setText("Response(s) obtained, select one then setup");
											break;
										case REQ_SETUPMODE: { // Setup mode
											timeout.waiting = false;
											txtMsg.setText("Setup mode activated");
											// Button display
											butScan.setVisibility(View.INVISIBLE);
											butSetup.setVisibility(View.INVISIBLE);
											butRead.setVisibility(View.VISIBLE);
											butWrite.setVisibility(View.VISIBLE);
											butSave.setVisibility(View.VISIBLE);
											butAbort.setVisibility(View.VISIBLE);
											// Edit text display
											etxtVal.setVisibility(View.VISIBLE);
											etxtAd.setVisibility(View.VISIBLE);
											etxtAd.requestFocus();
											// Textview display
											txtVal.setVisibility(View.VISIBLE);
											txtAd.setVisibility(View.VISIBLE);
											// Device selection lock
											spinSerials.setEnabled(false);
											break;
										} // End case setup mode

										case REQ_READ: { // Memory read
											timeout.waiting = false;
											byte[] data = new byte[1];
											// Read and write replies carry the value in byte 11
											// and the address in byte 10. Both are shown back in
											// the edit fields as two hex digits.
											data[0] = readBytes[11];
											etxtVal.setText(byte2hex(data));
											txtMsg.setText("Value read : " + byte2hex(data));
											data[0] = readBytes[10];
											etxtAd.setText(byte2hex(data));
											break;
										} // End case memory read

										case REQ_WRITE: { // Memory write
											timeout.waiting = false;
											byte[] data = new byte[1];
											data[0] = readBytes[11];
											etxtVal.setText(byte2hex(data));
											txtMsg.setText("Value written : " + byte2hex(data));
											data[0] = readBytes[10];
											etxtAd.setText(byte2hex(data));
											break;
										} // End case memory write

										// Save and abort replies only clear the timeout and
										// report. butSave and butAbort already switched the screen
										// back to scan mode.
										case REQ_SAVE:
											timeout.waiting = false;
											txtMsg.setText("SAVE commande written");
											break;
										case REQ_ABORT:
											timeout.waiting = false;
											txtMsg.setText("ABORT commande written");
											break;
									} // Event FRAME_CAN, switch cmd
									break;
								// Frames other than CAN are recognised but only reported. They do
								// not stop a pending timeout.
								case FRAME_UART:
									txtMsg.setText("B1 (UART) frame received, not managed");
									break;
								case FRAME_REQFW:
									txtMsg.setText("B2 (Firm. request) frame received, not managed");
									break;
								case FRAME_FLT:
									txtMsg.setText("B3 (Filter) frame received, not managed");
									break;
								case FRAME_REQAP:
									txtMsg.setText("B4 (App request) frame received, not managed");
									break;
								default:
									txtMsg.setText("Unknowned received frame");
									break;
							} // CMD switch, received messages
							break;

						default:
							break;
					} // type switch
					break;
			} // MSG.WHAT CASE
		} // HANDLEMESSAGE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		txtMsg = findViewById(R.id.txtMsg);
		txtTrans = findViewById(R.id.txtTrans);
		etxtVal = findViewById(R.id.etxtVal);
		etxtAd = findViewById(R.id.etxtAd);
		txtVal = findViewById(R.id.txtVal);
		txtAd = findViewById(R.id.txtAd);
		butScan = findViewById(R.id.butScan);
		butSetup = findViewById(R.id.butSetup);
		butRead = findViewById(R.id.butRead);
		butWrite = findViewById(R.id.butWrite);
		butSave = findViewById(R.id.butSave);
		butAbort = findViewById(R.id.butAbort);

		etxtVal.setVisibility(View.INVISIBLE);
		etxtAd.setVisibility(View.INVISIBLE);
		txtVal.setVisibility(View.INVISIBLE);
		txtAd.setVisibility(View.INVISIBLE);
		txtTrans.setVisibility(View.INVISIBLE);
		butSetup.setVisibility(View.INVISIBLE);
		butRead.setVisibility(View.INVISIBLE);
		butWrite.setVisibility(View.INVISIBLE);
		butSave.setVisibility(View.INVISIBLE);
		butAbort.setVisibility(View.INVISIBLE);
		// The manager posts its events to handler with what set to USBAccessoryWhat, which is the
		// only value handleMessage acts on.
		accessoryManager = new USBAccessoryManager(handler, USBAccessoryWhat);
		spinSerials = findViewById(R.id.spinDevices);

		adptSerials = new ArrayAdapter<>(this, R.layout.spinner_item, serials);
		adptSerials.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSerials.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Selecting a device makes it the target of all later commands by copying its
				// bytes into cmd.
				selectedDevice = spinSerials.getSelectedItemPosition();

				// The type byte is signed, so values 0x80-0xFF become negative and fall back to
				// the first label.
				int type = devices.get(selectedDevice)[6];
				if (type < typeTransValues.length && type >= 0)
					txtTrans.setText(typeTransValues[type]);
				else
					txtTrans.setText(typeTransValues[0]);

				int val = ((devices.get(selectedDevice)[0] & 0xFF) << 24) +
						((devices.get(selectedDevice)[1] & 0xFF) << 16) +
						((devices.get(selectedDevice)[2] & 0xFF) << 8) +
						(devices.get(selectedDevice)[3] & 0xFF);

				// Copies the first 6 of the 7 record bytes into cmd[6..11], so the type byte is
				// not sent.
				System.arraycopy(devices.get(selectedDevice), 0, cmd, 6, devices.get(selectedDevice).length - 1);
				cmd[12] = 0; // key is already copied;

				byte[] data = new byte[1];
				data[0] = devices.get(selectedDevice)[5];

				Toast.makeText(MainActivity.this, "SN : " + val + "\nKey : " + byte2hex(data), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enabled on every resume, while disable is only called from onDestroy.
		accessoryManager.enable(this);
		Log.d(TAG, "OnResume");
	}

	@Override
	public void onDestroy() {
		setTitle("OnDestroy");
		// Only protocol 2 tells the accessory the app is leaving, mirroring the APP_CONNECT sent
		// on READY.
		switch (firmwareProtocol) {
			case 2:
				byte[] commandPacket = new byte[2];
				commandPacket[0] = (byte) APP_DISCONNECT;
				commandPacket[1] = 0;
				accessoryManager.write(commandPacket);
				break;
		}
		try {
			// After APP_DISCONNECT, polls every two seconds on the calling thread until the accessory
			// reports closed. Only then is it disabled.
			while (firmwareProtocol == 2 && !accessoryManager.isClosed()) {
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Disabled only after the close wait above, and then disconnectAccessory resets the
		// attached flag and the title.
		accessoryManager.disable(this);
		disconnectAccessory();
		super.onDestroy();
		Log.d(TAG, "OnDestroy");
	}

	/**
	 * Starts a new scan. It builds a fresh IDENT frame, clears the previous results and hides the
	 * selection controls until replies arrive.
	 */
	public void butScan(View v) {
		// ///////////// Devices scan ////////////
		cmd[0] = FRAME_CAN; // Frame: CAN, then frame ID and command
		System.arraycopy(frameID, 0, cmd, 1, frameID.length);
		cmd[5] = REQ_IDENT;
		cmd[6] = 0x55;
		cmd[7] = cmd[8] = cmd[9] = cmd[10] = cmd[11] = cmd[12] = 0;

		usbResponseSize = 13;
		// Discards any unread bytes first so that a stale reply is not parsed as the scan answer.
		accessoryManager.ignore(accessoryManager.available());
		accessoryManager.write(cmd);
		txtMsg.setText("Check for devices on bus CAN");

		spinSerials.setVisibility(View.INVISIBLE);
		spinSerials.setEnabled(false);
		txtTrans.setVisibility(View.INVISIBLE);
		butSetup.setVisibility(View.INVISIBLE);
		serials.clear();
		devices.clear();

		// Waiting response --> if nothing, the timeout reports it.
		timeout = new Timeout(1000000000, "No device found");
		timeout.start();
	}

	/**
	 * Only changes the request code, so cmd must still hold the frame header from butScan and the
	 * device bytes from selection.
	 */
	public void butSetup(View v) {
		cmd[5] = REQ_SETUPMODE;
		accessoryManager.write(cmd);
		txtMsg.setText("Setup mode requested");

		timeout = new Timeout(1000000000, "Setup mode unavailable !");
		timeout.start();
	}

	public void butRead(View v) {
		// //////////// Memory read ///////////
		cmd[5] = REQ_READ; // read

		String s = etxtAd.getText().toString();
		if (isNumeric(s)) {
			// The address is parsed as hex and only its low 8 bits are kept. "1FF" becomes 0xFF,
			// and "-1" also becomes 0xFF.
			cmd[10] = new BigInteger(s, 16).byteValue();
			cmd[11] = cmd[12] = 0;
			accessoryManager.write(cmd);
			// The byte is concatenated as a signed decimal, so address 0xA0 shows as -96.
			txtMsg.setText("Reading Adresse " + cmd[10]);

			timeout = new Timeout(1000000000, "Value not read !");
			timeout.start();
		} else {
			txtMsg.setText("Set a valid address !");
		}
	} // End butRead

	public void butWrite(View v) {
		// //////////// Memory write ///////////
		cmd[5] = REQ_WRITE; // write

		String sAd = etxtAd.getText().toString();
		String sVal = etxtVal.getText().toString();
		if (isNumeric(sAd) && isNumeric(sVal)) {
			cmd[10] = new BigInteger(sAd, 16).byteValue();
			// The value is truncated to 8 bits in the same way as the address.
			cmd[11] = new BigInteger(sVal, 16).byteValue();
			cmd[12] = 0;
			accessoryManager.write(cmd);
			txtMsg.setText("Writing " + cmd[11] + " at adresse " + cmd[10]);

			timeout = new Timeout(1000000000, "Value not written !");
			timeout.start();
		} else {
			txtMsg.setText("Set a valid address / value !");
		}
	} // End butWrite

	/**
	 * Switches back to scan mode right away, without waiting for the reply. The save timeout still
	 * runs and reports a failure if no reply comes.
	 */
	public void butSave(View v) {
		// //////////// Save command ///////////
		cmd[5] = REQ_SAVE; // Save
		accessoryManager.write(cmd);
		txtMsg.setText("Writing Save command");
		timeout = new Timeout(1000000000, "Save command not written ! Restart the device manually !");
		timeout.start();

		// Return to "scan mode"
		butScan.setVisibility(View.VISIBLE);
		butSetup.setVisibility(View.INVISIBLE);
		butRead.setVisibility(View.INVISIBLE);
		butWrite.setVisibility(View.INVISIBLE);
		butSave.setVisibility(View.INVISIBLE);
		butAbort.setVisibility(View.INVISIBLE);
		// Edit text display
		etxtVal.setVisibility(View.INVISIBLE);
		etxtAd.setVisibility(View.INVISIBLE);
		// Textview display
		txtVal.setVisibility(View.INVISIBLE);
		txtAd.setVisibility(View.INVISIBLE);
		txtTrans.setVisibility(View.INVISIBLE);
		spinSerials.setVisibility(View.INVISIBLE);

	} // End butSave

	public void butAbort(View v) {
		// //////////// Abort command ///////////
		cmd[5] = REQ_ABORT; // Abort
		accessoryManager.write(cmd);
		txtMsg.setText("Writing Abort command");
		timeout = new Timeout(1000000000, "Abort command not written ! Restart the device manually !");
		timeout.start();

		// Return to "scan mode"
		butScan.setVisibility(View.VISIBLE);
		butSetup.setVisibility(View.INVISIBLE);
		butRead.setVisibility(View.INVISIBLE);
		butWrite.setVisibility(View.INVISIBLE);
		butSave.setVisibility(View.INVISIBLE);
		butAbort.setVisibility(View.INVISIBLE);
		// Edit text display
		etxtVal.setVisibility(View.INVISIBLE);
		etxtAd.setVisibility(View.INVISIBLE);
		// Textview display
		txtVal.setVisibility(View.INVISIBLE);
		txtAd.setVisibility(View.INVISIBLE);
		txtTrans.setVisibility(View.INVISIBLE);
		spinSerials.setVisibility(View.INVISIBLE);
	} // End butAbort

	/**
	 * Returns the integer before the first '.', for example "3.0.1" gives 3. A version with no dot
	 * gives 0. A non-numeric major part throws NumberFormatException.
	 */
	private int getFirmwareProtocol(String version) {
		String major = "0";
		int positionOfDot = version.indexOf('.');
		if (positionOfDot != -1) {
			major = version.substring(0, positionOfDot);
		}
		return Integer.parseInt(major);
	}

	/**
	 * Two uppercase hex digits per byte with no separator, for example {0x0A, (byte) 0xF1} gives
	 * "0AF1".
	 */
	String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X", b[i]));
		}
		return sb.toString();
	}

	// Accepts an optional leading '-' followed by hexadecimal digits
	private static boolean isNumeric(String cadena) {
		// Rejects an empty string, a first character that is neither '-' nor a hex digit, and a
		// lone "-". Every later character must be a hex digit.
		if (cadena.length() == 0 || (cadena.charAt(0) != '-' && Character.digit(cadena.charAt(0), 16) == -1)
				|| (cadena.length() == 1 && cadena.charAt(0) == '-')) {
			return false;
		}
		for (int i = 1; i < cadena.length(); i++) {
			if (Character.digit(cadena.charAt(i), 16) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Acts only while attached, so repeated DISCONNECTED events or the call from onDestroy change
	 * the title once.
	 */
	public void disconnectAccessory() {
		if (deviceAttached == true) {
			deviceAttached = false;
			setTitle("Pas d'accessoire Texys...");
		}
	}

	/**
	 * One-shot watchdog for a single request. It spins until the reply clears waiting, a newer
	 * Timeout replaces it, or the delay runs out.
	 */
	private class Timeout extends Thread {
		public volatile boolean waiting = true;
		private long delay;
		private String message;

		public Timeout(long delay, String message) {
			this.delay = delay;
			this.message = message;
		}

		@Override
		public void run() {
			long init = System.nanoTime();

			// The handler clears waiting when a reply matches the request. Each button press
			// starts a new Timeout, and the one it replaces stops waiting.
			while (waiting && MainActivity.this.timeout == this) {
				// Deadline is the start time plus delay. Once it is passed, the message is shown
				// and waiting is cleared, which ends the loop.
				if (System.nanoTime() > delay + init) {
					// This thread cannot touch views, so the message is posted to the UI thread.
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.this.txtMsg.setText(message);
						}
					});
					waiting = false;
				}
			}
		}
	}
}
