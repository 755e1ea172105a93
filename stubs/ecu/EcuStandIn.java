package ecu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the engine ECU: the device at the far end of the app's Bluetooth socket under
 * Robolectric. It holds a 1280-byte settings block and the engine values that its caller sets,
 * reads the app's request frames and answers each from those values, all numbers as lower-case
 * hex: "S1ppppE" with the 16 settings bytes at pppp, "S2E" with a display frame. It stops, closing
 * its side, once the app closes the socket or its side of the link is closed.
 */
public class EcuStandIn extends Thread {
	public final byte[] Settings = new byte[1280];
	public volatile int Vol, Vac, Vlt, Rpm, KakRaw, InjectTime, PumpOnDuty, AutoWarmup, LogCnt, AtmValue;
	public final BluetoothDevice Device;
	private final BluetoothSocket socket;

	/** Turns Bluetooth on, pairs a device of this name and address and serves its socket. */
	public EcuStandIn(String name, String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Device = adapter.getRemoteDevice(address);
		shadowOf(Device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(Device));
		socket = Device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		try (OutputStream out = shadowOf(socket).getInputStreamFeeder()) {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			boolean connected = false;
			while (!connected || socket.isConnected()) {
				connected |= socket.isConnected();
				if (in.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				int b = in.read();
				request.write(b);
				if (b == 'E') {
					out.write(Answer(request.toString()).getBytes());
					out.flush();
					request.reset();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private String Answer(String request) {
		if (request.startsWith("S1")) {
			int pos = Integer.parseInt(request.substring(2, 6), 16);
			StringBuilder frame = new StringBuilder(request.substring(0, 6));
			for (int i = pos; i < pos + 16; i++) {
				frame.append(String.format("%02x", Settings[i] & 0xff));
			}
			return frame.append('E').toString();
		}
		return String.format("S2%04x%04x%04x%04x%04x%04x%02x%02x%02x%04xE", Vol, Vac, Vlt, Rpm, KakRaw,
				InjectTime, PumpOnDuty, AutoWarmup, LogCnt, AtmValue);
	}
}
