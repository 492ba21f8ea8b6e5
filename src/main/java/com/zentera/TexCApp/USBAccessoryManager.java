/*
 * Opens the first attached USB accessory, asking for permission first when needed, and turns its
 * byte stream into handler messages. enable registers a receiver for permission results and
 * detaches, opens the accessory, starts a thread that appends incoming bytes to a growable buffer,
 * and posts READY. The handler side pulls bytes with read, available and ignore, which share that
 * buffer and its count with the reading thread under the object's lock. A failed read or write, a
 * detach broadcast or disable leads to close, which posts DISCONNECTED.
 */
package com.zentera.TexCApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static com.zentera.TexCApp.USBAccessoryManagerMessage.MessageType;

/**
 * Link to the USB accessory: a read thread buffers what arrives and each event reaches the handler
 * as a Message of the given what, with a USBAccessoryManagerMessage as obj.
 */
public class USBAccessoryManager {
	private static final String ACTION_USB_PERMISSION = "com.zentera.TexCApp.USB_PERMISSION";
	private Handler handler;
	private int what;
	private UsbAccessory accessory;
	private ParcelFileDescriptor descriptor;
	private FileInputStream input;
	private FileOutputStream output;
	/**
	 * Starts true so the first enable opens the accessory; volatile because the read thread polls
	 * it while close sets it from other threads.
	 */
	private volatile boolean closed = true;
	private boolean registered, readPosted;
	private byte[] buffer = new byte[1024];
	private int count;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
				close();
			} else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				enable(context);
			}
		}
	};

	public USBAccessoryManager(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	public void enable(Context context) {
		if (!closed) {
			return;
		}
		if (!registered) {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			registered = true;
		}
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = manager.getAccessoryList();
		if (accessories == null) {
			return;
		}
		// Only the first listed accessory is used; without permission the answer comes back to the
		// receiver, and enable returns until then.
		if (!manager.hasPermission(accessories[0])) {
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			manager.requestPermission(accessories[0], PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
			return;
		}
		descriptor = manager.openAccessory(accessories[0]);
		if (descriptor == null) {
			return;
		}
		accessory = accessories[0];
		input = new FileInputStream(descriptor.getFileDescriptor());
		output = new FileOutputStream(descriptor.getFileDescriptor());
		closed = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}).start();
		post(MessageType.READY);
	}

	public void disable(Context context) {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
		close();
	}

	public boolean isClosed() {
		return closed;
	}

	public void write(byte[] data) {
		try {
			if (!closed) {
				output.write(data);
			}
		} catch (IOException e) {
			close();
		}
	}

	/** Takes up to data.length buffered bytes; posts READ again while bytes remain. */
	public synchronized int read(byte[] data) {
		int n = Math.min(data.length, count);
		System.arraycopy(buffer, 0, data, 0, n);
		ignore(n);
		// Clearing the flag before the check lets one new READ be posted for what is left: 100
		// bytes buffered and a 64-byte array leave 36 and one more READ.
		readPosted = false;
		if (count > 0) {
			postRead();
		}
		return n;
	}

	public synchronized int available() {
		return count;
	}

	public synchronized void ignore(int n) {
		// Shifts the bytes after the first n to the front: with count 5 and n 2, bytes 2 to 4 move
		// to 0 to 2 and count becomes 3.
		count -= n;
		System.arraycopy(buffer, n, buffer, 0, count);
	}

	// No bytes yet (-1 or 0) is nothing new: wait a little and read again. A failed read means closed.
	private void readLoop() {
		byte[] chunk = new byte[1024];
		try {
			while (!closed) {
				int n = input.read(chunk);
				if (n <= 0) {
					Thread.sleep(10);
					continue;
				}
				synchronized (this) {
					if (count + n > buffer.length) {
						// Grows to twice the needed size: with 1000 bytes held and 100 arriving,
						// 1100 exceeds 1024 and the buffer becomes 2200 bytes.
						buffer = Arrays.copyOf(buffer, 2 * (count + n));
					}
					System.arraycopy(chunk, 0, buffer, count, n);
					count += n;
					postRead();
				}
			}
		} catch (IOException | InterruptedException e) {
			close();
		}
	}

	// One READ waits in the queue at a time, so that no READ finds the buffer empty.
	private void postRead() {
		if (!readPosted) {
			readPosted = true;
			post(MessageType.READ);
		}
	}

	/**
	 * Synchronized and guarded by closed, so a read failure and a detach or disable arriving
	 * together post DISCONNECTED only once.
	 */
	private synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			input.close();
			output.close();
			descriptor.close();
		} catch (IOException e) {
			// already closed by the other end
		}
		post(MessageType.DISCONNECTED);
	}

	private void post(MessageType type) {
		handler.obtainMessage(what, new USBAccessoryManagerMessage(type, accessory)).sendToTarget();
	}
}
