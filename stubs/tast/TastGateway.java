/*
 * Stand-in for the tAST gateway, a USB accessory on a CAN bus that isn't here. It is a Robolectric
 * shadow of UsbManager (install it with @Config(shadows = TastGateway.class)): the accessory file that
 * ShadowUsbManager opens is followed, and each frame the app writes is answered by appending the reply
 * at the end of the file, for the transmitters listed in its bus. The app reads and writes the file at
 * one shared offset, so a frame it writes before reading a reply lands on that reply.
 */
package tast;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbManager.class)
public class TastGateway extends ShadowUsbManager {
	/** A transmitter on the bus: record = serial (4 bytes big-endian), a byte, key, type; and its memory. */
	public static class Transmitter {
		public final byte[] record;
		public final byte[] memory = new byte[256];

		public Transmitter(int serial, int key, int type) {
			record = new byte[]{(byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial, 0, (byte) key, (byte) type};
		}
	}

	// Both lists are shared between the test thread and the follower thread.
	public final List<Transmitter> bus = new CopyOnWriteArrayList<>();
	/** Every frame the app wrote, in order. */
	public final List<byte[]> received = new CopyOnWriteArrayList<>();
	// What the gateway itself wrote, by position, so that the follower skips what the app left of it.
	private final Map<Long, byte[]> own = new HashMap<>();
	private ParcelFileDescriptor descriptor;
	private FileChannel in, out;
	private long pos;

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		descriptor = super.openAccessory(accessory);
		// Positional reads and writes leave the offset that the app shares untouched.
		in = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
		out = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
		Thread follower = new Thread(this::follow);
		follower.setDaemon(true);
		follower.start();
		return descriptor;
	}

	/** Sends a frame to the app, as the gateway would. */
	public synchronized void send(byte[] frame) throws IOException {
		long end = out.size();
		out.write(ByteBuffer.wrap(frame), end);
		own.put(end, frame.clone());
	}

	/** Closes the gateway's end. */
	public void close() throws IOException {
		descriptor.close();
	}

	private void follow() {
		ByteBuffer frame = ByteBuffer.allocate(64);
		try {
			while (true) {
				synchronized (this) {
					frame.clear();
					int n = in.read(frame, pos);
					byte[] f = Arrays.copyOf(frame.array(), Math.max(n, 0));
					byte[] mine = own.get(pos);
					// The app's offset only grows: once it passes a reply, the app has read it or written
					// a frame over it.
					if (mine != null && in.position() < pos + mine.length) {
						n = 0;
					} else if (mine != null && Arrays.equals(own.remove(pos), 0, mine.length, f, 0, mine.length)) {
						pos += mine.length;
						continue;
					}
					if (n >= 2 && (f[0] == (byte) 0xFE || f[0] == (byte) 0xFF)) {
						received.add(Arrays.copyOf(f, 2));
						pos += 2;
						if (f[0] == (byte) 0xFF) {
							close();
							return;
						}
						continue;
					}
					if (n >= 13) {
						f = Arrays.copyOf(f, 13);
						received.add(f);
						pos += 13;
						answer(f);
						continue;
					}
				}
				Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	private void answer(byte[] f) throws IOException {
		if (f[0] != (byte) 0xB0) {
			return;
		}
		for (Transmitter t : bus) {
			if (f[5] == 0x10) {
				byte[] reply = f.clone();
				System.arraycopy(t.record, 0, reply, 6, 7);
				send(reply);
			} else if (Arrays.equals(f, 6, 10, t.record, 0, 4)) {
				int address = f[10] & 0xFF;
				if (f[5] == 0x30) {
					f[11] = t.memory[address];
				} else if (f[5] == 0x40) {
					t.memory[address] = f[11];
				}
				send(f);
			}
		}
	}
}
