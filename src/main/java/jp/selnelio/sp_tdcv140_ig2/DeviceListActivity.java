/*
 * Lists every bonded Bluetooth device as its name and address in a plain ListView. When one is
 * tapped, it finishes with RESULT_OK and that device's address under EXTRA_DEVICE_ADDRESS.
 */
package jp.selnelio.sp_tdcv140_ig2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * ペアリング済みデバイスの一覧 選択したデバイスのアドレスを返す
 */
public class DeviceListActivity
		extends AppCompatActivity
		implements AdapterView.OnItemClickListener {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Filled in the same order as the adapter, so a tapped list position indexes both. The address
	 * is kept separately because the displayed text also holds the name.
	 */
	private final ArrayList<String> Addresses = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			adapter.add(device.getName() + "\n" + device.getAddress());
			Addresses.add(device.getAddress());
		}
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, Addresses.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
