/*
 * Holds app-wide state: the shared BluetoothService, the latest display values, and the settings
 * block stored as hex text, two characters per byte, with helpers to read and write 16-bit and
 * 8-bit values in that text.
 */
package jp.selnelio.sp_tdcv140_ig2;

import android.app.Application;

/**
 * アプリ全体で共有する値 (ECUの表示データ、設定データ、Bluetooth接続)
 */
public class Globals extends Application {
	//共有のBluetooth接続
	public BluetoothService BluetoothService;

	//表示データ
	public int Vol;
	public int Vac;
	public int Vlt;
	public int Rpm;
	public int Kak;
	public int InjectTime;
	public int PumpOnDuty;
	public int AutoWarmup;
	public int AtmValue;

	//設定データ 1280バイトを16進文字で格納
	public byte SDataWork[] = new byte[2560];
	//負荷計の範囲
	public int LoadRange[] = new int[12];

	//値を16進4文字でバッファに書き込む
	public void ShortToBuf(byte[] buf, int pos, int value) {
		// The value is masked to 16 bits first, so -1 is written as "ffff"; buf needs four bytes
		// free from pos.
		byte[] hex = String.format("%04x", value & 0xffff).getBytes();
		System.arraycopy(hex, 0, buf, pos, 4);
	}

	//16進4文字を読み込む
	public int BufToShort(byte[] buf, int pos) {
		return HexToInt(buf, pos, 4);
	}

	//16進2文字を読み込む
	public int BufToByte(byte[] buf, int pos) {
		return HexToInt(buf, pos, 2);
	}

	private int HexToInt(byte[] buf, int pos, int len) {
		int value = 0;
		for (int i = pos; i < pos + len; i++) {
			value = value * 16 + Character.digit(buf[i], 16);
		}
		return value;
	}

	//設定データから送信・表示用の値を取り出す
	public void GetSendSettingData() {
		for (int i = 0; i < LoadRange.length; i++) {
			// LoadRange[i] is read from the four characters at 4*i, that is settings bytes 2i and
			// 2i+1, high byte first. For example, bytes 22 and 23 holding 1 and 44 give "012c", so
			// LoadRange[11] = 300.
			LoadRange[i] = BufToShort(SDataWork, 4 * i);
		}
	}
}
