/*
 * Checks MainActivity without a connection: the meters and texts drawn at start, the permission
 * and Bluetooth-enable requests, and the shutdown when Bluetooth or a permission is missing. It
 * also covers the chain of settings screens whose menu results MainActivity acts on, and the
 * bounds check on settings replies. Pixel and Text are shared with EcuTest and AppStart.
 */
package jp.selnelio.sp_tdcv140_ig2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * The order matters: it is compared as a list with the activity's request, and the answer
	 * arrays below follow it.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Reads the meter's own image bitmap, so it sees what was last drawn into it. Coordinates are
	 * given in dp, multiplied by the display density, then cut to whole pixels.
	 */
	static int Pixel(MainActivity activity, int viewId, float xdp, float ydp) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
		float density = activity.getResources().getDisplayMetrics().density;
		return bitmap.getPixel((int) (xdp * density), (int) (ydp * density));
	}

	static String Text(MainActivity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	@Test
	public void startDrawsTheOffMetersAndAsksForPermissionsAndBluetooth() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.getApplication() instanceof Globals);
		// The grey colours at these points show the meters in their unconnected state.
		assertEquals(Color.rgb(56, 56, 64), Pixel(activity, R.id.main_TachoMeter, 60, 225));
		assertEquals(Color.rgb(80, 80, 80), Pixel(activity, R.id.main_TachoMeter, 140, 300));
		assertEquals(Color.rgb(144, 144, 144), Pixel(activity, R.id.main_TachoMeter, 225, 300));
		assertEquals(Color.rgb(64, 56, 56), Pixel(activity, R.id.main_LoadMeter, 60, 225));
		for (int id : new int[] {R.id.main_it01, R.id.main_it02, R.id.main_it04, R.id.main_it07}) {
			assertEquals("", Text(activity, id));
		}
		assertEquals("START LOG", Text(activity, R.id.main_btn01));
		assertNotNull(activity.getSupportActionBar());
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Before any connection, menu_01 is hidden and Connect is shown.
		assertFalse(menu.findItem(R.id.menu_01).isVisible());
		assertTrue(menu.findItem(R.id.menu_connect).isVisible());

		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		// Right after the permission request, the next activity started asks the user to turn
		// Bluetooth on.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutBluetoothTheScreenToastsAndCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create() runs, because the activity already shows the toast and finishes at that
		// step.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusingAPermissionClosesTheScreenAndGrantingSetsUpTheLogFolder() {
		// Each row answers the two permissions in PERMISSIONS order. Refusing the first gives the
		// location toast, refusing the second gives the file-access toast, and either one closes
		// the screen.
		int[][] answers = {{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}};
		int[] toasts = {R.string.location_is_not_working, R.string.fileaccess_is_not_working};
		for (int i = 0; i < 2; i++) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.onRequestPermissionsResult(103, PERMISSIONS, answers[i]);
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File folder = new File(activity.getExternalFilesDir("Documents"), "SP_TDCLOG");
		assertTrue(folder.delete());
		// Empty arrays, as Android sends when a request is cancelled, neither close the screen nor
		// create the folder. Only both grants recreate it.
		activity.onRequestPermissionsResult(103, new String[0], new int[0]);
		assertFalse(activity.isFinishing());
		assertFalse(folder.exists());
		activity.onRequestPermissionsResult(103, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(activity.isFinishing());
		assertTrue(folder.isDirectory());
	}

	@Test
	public void eachSettingsScreenOpensAndMainActivityCarriesOutItsMenuChoice() {
		// items[0] opens the first screen. Each screen then closes with items[i + 1] as its
		// result, which opens the next screen, until menu_99 from the last screen finishes
		// MainActivity.
		int[] items = {R.id.menu_02, R.id.menu_03, R.id.menu_04, R.id.menu_06, R.id.menu_filesave, R.id.menu_99};
		@SuppressWarnings("unchecked") Class<? extends MenuResultActivity>[] screens = new Class[] {OnbeetActivity.class, InitActivity.class, IgnitionActivity.class, ECUwriteActivity.class, FileSaveActivity.class};
		String[] titles = {"追角設定", "チェック", "点火設定", "ECU書き込み", "ファイル保存"};
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Removes the Bluetooth-enable request started at setup, so the next activity started for
		// a result is the first screen.
		shadowOf(main).getNextStartedActivity();

		main.onOptionsItemSelected(new RoboMenuItem(items[0]));
		for (int i = 0; i < screens.length; i++) {
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			MenuResultActivity screen = Robolectric.buildActivity(screens[i], started.intent).setup().get();
			assertEquals(titles[i], screen.getTitle().toString());

			screen.onOptionsItemSelected(new RoboMenuItem(items[i + 1]));
			assertTrue(screen.isFinishing());
			shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSettingsReplyPastTheBlockIsDropped() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field readBuf = MainActivity.class.getDeclaredField("ReadBuf");
		Method settingDataRead = MainActivity.class.getDeclaredMethod("SettingDataRead");
		readBuf.setAccessible(true);
		settingDataRead.setAccessible(true);
		String data = "0123456789abcdef0123456789abcdef";
		// 1264 is the last start that fits: it maps to hex position 2528, and 16 bytes fill the 32
		// characters up to 2560. A reply at 1265 would run past the block, so it is dropped.
		for (int pos : new int[] {1264, 1265}) {
			byte[] reply = String.format("S1%04x%sE", pos, data).getBytes();
			System.arraycopy(reply, 0, (byte[]) readBuf.get(activity), 0, reply.length);
			settingDataRead.invoke(activity);
		}
		byte[] work = ((Globals) activity.getApplication()).SDataWork;
		assertEquals(data, new String(work, 2528, 32));
		// Everything before 2528 stays zero, so the accepted reply was placed by its own position
		// and the dropped one wrote nothing.
		assertEquals(new String(new byte[2528]), new String(work, 0, 2528));
	}
}
