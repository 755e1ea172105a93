/*
 * Runs one background thread per connection that opens an RFCOMM socket to the chosen device and
 * splits the incoming bytes into frames, each ending at 'E' (0x45). While a read handler is set,
 * each frame replaces mBuffer and the handler gets MESSAGE_WRITE, after which it fetches the frame
 * with GetBuffer(); otherwise frames are queued and a caller blocks in Read() for the next one.
 * State and ReadCnt are written on the reader thread and read on others. DisConnect() clears State
 * before closing the socket, so the reader thread then ends without reporting a lost connection.
 */
package jp.selnelio.sp_tdcv140_ig2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ECUとのBluetooth(SPP)接続
 * 受信はひとつのスレッドが'E'までを1フレームとして読み、読み込みイベントの設定中はハンドラへ、
 * それ以外はRead()へ渡す
 */
public class BluetoothService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	//接続状態 1:接続中 0:未接続
	public volatile int State = 0;
	public String ConnectedDeviceName;
	//リードハンドラへ渡したフレーム数
	public volatile int ReadCnt = 0;

	private BluetoothSocket mSocket;
	private volatile Handler mReadHandler;
	private byte[] mBuffer = new byte[0];
	/**
	 * Frames received while no read handler is set; they wait here until Read() takes them.
	 */
	private final LinkedBlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<>();

	public BluetoothService(Context context) {
	}

	//接続 成功時はMESSAGE_STATE_CHANGE、失敗・切断時はMESSAGE_READをハンドラへ送る
	public void Connect(final BluetoothDevice device, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				InputStream in;
				try {
					mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					mSocket.connect();
					in = mSocket.getInputStream();
				} catch (IOException e) {
					handler.obtainMessage(MainActivity.MESSAGE_READ).sendToTarget();
					return;
				}
				// Drops frames left over from an earlier connection before any new frame can
				// arrive.
				mFrames.clear();
				ConnectedDeviceName = device.getName();
				State = 1;
				handler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE).sendToTarget();
				try {
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					int b;
					// read() returns -1 at end of stream; a partial frame still being collected at
					// that point is never delivered.
					while ((b = in.read()) >= 0) {
						frame.write(b);
						if (b == 0x45) {
							Received(frame.toByteArray());
							frame.reset();
						}
					}
				} catch (IOException e) {
					// the connection ends below
				}
				// State is still 1 only when the stream ended by itself; after DisConnect() it is
				// already 0, so no message is sent.
				if (State == 1) {
					//接続が切れた
					State = 0;
					handler.obtainMessage(MainActivity.MESSAGE_READ).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Synchronized with GetBuffer(), so a copy never sees mBuffer replaced halfway through. The
	 * handler is read once into a local, so a concurrent stopReadEvents() cannot null it between
	 * the check and the send. ReadCnt counts only frames sent to the handler, not queued ones.
	 */
	private synchronized void Received(byte[] frame) {
		Handler handler = mReadHandler;
		if (handler == null) {
			mFrames.add(frame);
			return;
		}
		mBuffer = frame;
		handler.obtainMessage(MainActivity.MESSAGE_WRITE).sendToTarget();
		ReadCnt++;
	}

	public synchronized void Write(byte[] buf) {
		try {
			mSocket.getOutputStream().write(buf);
			mSocket.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//次のフレームを待って読み込む (接続が切れた場合は何もしない)
	public void Read(byte[] buf) {
		try {
			while (State == 1) {
				byte[] frame = mFrames.poll(100, TimeUnit.MILLISECONDS);
				if (frame != null) {
					System.arraycopy(frame, 0, buf, 0, Math.min(frame.length, buf.length));
					return;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//以降の受信フレームをハンドラへMESSAGE_WRITEで渡す
	public void setReadEvents(Handler handler) {
		mReadHandler = handler;
	}

	public void stopReadEvents() {
		mReadHandler = null;
	}

	//最後に受信したフレームを取り出す
	public synchronized void GetBuffer(byte[] buf) {
		// Before any frame has been delivered, mBuffer is empty and buf is left unchanged.
		System.arraycopy(mBuffer, 0, buf, 0, Math.min(mBuffer.length, buf.length));
	}

	public void DisConnect() {
		State = 0;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
