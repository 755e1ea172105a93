package jp.selnelio.sp_tdcv140_ig2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import ecu.EcuStandIn;

/** The user's path through the app with the ECU stand-in: start, Connect from the menu, pick the device. */
class UserPath {
	final EcuStandIn Ecu;
	final ActivityController<MainActivity> Controller;
	final MainActivity Main;
	final Globals Global;

	UserPath() throws Exception {
		Ecu = new EcuStandIn("ECU", "00:11:22:33:44:55");
		for (int i = 0; i < Ecu.Settings.length; i++) {
			Ecu.Settings[i] = (byte) (i * 7);
		}
		// LoadRange[1] = 100 and LoadRange[11] = 300
		Ecu.Settings[2] = 0;
		Ecu.Settings[3] = 100;
		Ecu.Settings[22] = 1;
		Ecu.Settings[23] = 44;
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Controller = Robolectric.buildActivity(MainActivity.class).setup();
		Main = Controller.get();
		Global = (Globals) application;
	}

	/** Menu Connect, then a tap on the first paired device; returns the device list. */
	ListView Connect() {
		Main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connect));
		ShadowActivity.IntentForResult started = shadowOf(Main).getNextStartedActivityForResult();
		// the device list covers the main screen until it returns
		Controller.pause();
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);
		Controller.resume();
		shadowOf(Main).receiveResult(started.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		return list;
	}

	/** Connects and waits until the settings are read and the display loop runs. */
	void ConnectAndRun() {
		Connect();
		IdleUntil(() -> Global.BluetoothService.ReadCnt > 0);
	}

	String Subtitle() {
		CharSequence subtitle = Main.getSupportActionBar().getSubtitle();
		return subtitle == null ? null : subtitle.toString();
	}

	/** Runs the main looper until done holds, for 10 seconds at most. */
	static void IdleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			boolean finished = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if (finished) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until no display reply is outstanding and the loop has stopped; fails if it goes on. */
	void Settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			int count = Global.BluetoothService.ReadCnt;
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			if (count == Global.BluetoothService.ReadCnt) {
				return;
			}
		}
		throw new AssertionError("the display loop goes on");
	}

	/** From a settled pause: one display request and its reply. */
	void OneFrame() {
		int count = Global.BluetoothService.ReadCnt;
		Controller.resume();
		Controller.pause();
		IdleUntil(() -> Global.BluetoothService.ReadCnt > count);
	}
}
