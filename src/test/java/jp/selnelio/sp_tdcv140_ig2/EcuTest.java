/*
 * Runs MainActivity through full connections to the EcuStandIn thread under Robolectric and checks
 * what reaches Globals and the screen. The checks cover the settings download, the decoded display
 * values, needle and lamp pixels, the refresh on every fifth reply, the loop stopping on pause or
 * open menu, disconnect, lost link, exit and the CSV log. setUp builds a new UserPath for each
 * test, so every test gets a new activity and a new ECU thread. Replies arrive on the service's
 * reader thread, so the waits poll ReadCnt or the subtitle while idling the main looper.
 */
package jp.selnelio.sp_tdcv140_ig2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcuTest {
	/**
	 * Needle colour checked at points on the tacho and load meters.
	 */
	private static final int RED = Color.rgb(232, 32, 32);
	private UserPath path;

	@Before
	public void setUp() throws Exception {
		path = new UserPath();
	}

	private int Pixel(int viewId, float xdp, float ydp) {
		return MainActivityTest.Pixel(path.Main, viewId, xdp, ydp);
	}

	private String Text(int viewId) {
		return MainActivityTest.Text(path.Main, viewId);
	}

	/**
	 * Sends a down event and then an up event, so the window sees one complete key press.
	 */
	private void Key(int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			path.Main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
		}
	}

	@Test
	public void connectPicksThePairedDeviceAndNamesItInTheSubtitle() {
		ListView list = path.Connect();
		assertEquals("ECU\n00:11:22:33:44:55", list.getAdapter().getItem(0));
		assertEquals("connecting…", path.Subtitle());
		// ReadCnt rises only once frames are passed to a read handler, so by then the connect
		// message has been handled.
		UserPath.IdleUntil(() -> path.Global.BluetoothService.ReadCnt > 0);
		assertEquals("connected to ECU", path.Subtitle());

		// a second request while connected is ignored
		path.Connect();
		assertEquals("connected to ECU", path.Subtitle());
	}

	@Test
	public void aFailedConnectClearsTheSubtitle() throws IOException {
		// The test gets the socket through the paired device and sets a connect exception on it;
		// the app's connect() then throws, and the failure message clears the subtitle.
		BluetoothSocket socket = path.Ecu.Device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		path.Connect();
		assertEquals("connecting…", path.Subtitle());
		UserPath.IdleUntil(() -> path.Subtitle() == null);
		assertEquals(0, path.Global.BluetoothService.State);
	}

	@Test
	public void theSettingsDownloadFillsSDataWorkAndLoadRange() {
		path.ConnectAndRun();

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog ends at 1280, the size of the settings block, and has closed by the time the
		// display loop runs.
		assertEquals(1280, dialog.getProgress());
		assertFalse(dialog.isShowing());
		StringBuilder hex = new StringBuilder();
		for (byte b : path.Ecu.Settings) {
			hex.append(String.format("%02x", b & 0xff));
		}
		// Each settings byte shows up as two lower-case hex characters, so the 1280 bytes fill all
		// 2560 characters of SDataWork.
		assertEquals(hex.toString(), new String(path.Global.SDataWork));
		assertEquals(100, path.Global.LoadRange[1]);
		assertEquals(300, path.Global.LoadRange[11]);
	}

	@Test
	public void displayRepliesTurnTheNeedlesAndFillTheTexts() {
		path.Ecu.Rpm = 7500;
		path.Ecu.Vac = 200;
		path.Ecu.KakRaw = 350;
		path.Ecu.Vlt = 854;
		path.Ecu.Vol = 3;
		path.Ecu.InjectTime = 1234;
		path.Ecu.PumpOnDuty = 64;
		path.Ecu.AutoWarmup = 1;
		path.Ecu.AtmValue = 1013;
		path.ConnectAndRun();
		// the warm-up lamp shows from the reply after the one that set AutoWarmup
		UserPath.IdleUntil(() -> path.Global.BluetoothService.ReadCnt > 1);

		Globals g = path.Global;
		assertEquals(7500, g.Rpm);
		assertEquals(200, g.Vac);
		// KakRaw 350 becomes Kak 150 and the text "BTDC15.0"; in the log test, 250 appears as
		// 25.0.
		assertEquals(150, g.Kak);
		assertEquals(1234, g.InjectTime);
		assertEquals(1013, g.AtmValue);
		assertEquals(3, g.Vol);
		assertEquals(854, g.Vlt);
		assertEquals(64, g.PumpOnDuty);
		assertEquals(1, g.AutoWarmup);
		assertEquals("7500rpm", Text(R.id.main_it01));
		assertEquals("200", Text(R.id.main_it02));
		assertEquals("BTDC15.0", Text(R.id.main_it04));
		// Vlt 854 is shown as "14.0V"; in the refresh test, 610 is shown as "10.0V".
		assertEquals("14.0V", Text(R.id.main_it07));
		// 7500rpm turns the needle 150 degrees, Vac 200 of 100..300 turns it 160: 100dp from the centre
		assertEquals(RED, Pixel(R.id.main_TachoMeter, 225 - 50, 225 - 86.6f));
		assertEquals(RED, Pixel(R.id.main_LoadMeter, 225 - 34.2f, 225 - 94));
		// At (60,225) the dial is now blue, where it was grey before connecting. The lamp at
		// (140,300) is lit amber by AutoWarmup 1; it is (80,80,80) when off.
		assertEquals(Color.rgb(16, 64, 144), Pixel(R.id.main_TachoMeter, 60, 225));
		assertEquals(Color.rgb(255, 176, 0), Pixel(R.id.main_TachoMeter, 140, 300));
	}

	@Test
	public void theTextsAndSystemValuesRefreshOnEveryFifthReply() throws InterruptedException {
		path.ConnectAndRun();
		// The pause stops the request loop, and Settle waits out any reply still due, so each
		// OneFrame then gives exactly one request and one reply.
		path.Controller.pause();
		path.Settle();
		path.Ecu.Rpm = 1000;
		path.Ecu.Vlt = 610;
		// After each of these replies, Globals.Rpm already holds 1000, while the rpm text and Vlt
		// keep their earlier values. The reply after the count reaches a multiple of five
		// refreshes both.
		while (path.Global.BluetoothService.ReadCnt % 5 != 0) {
			path.OneFrame();
			assertEquals(1000, path.Global.Rpm);
			assertEquals("0rpm", Text(R.id.main_it01));
			assertEquals(0, path.Global.Vlt);
		}
		path.OneFrame();
		assertEquals("1000rpm", Text(R.id.main_it01));
		assertEquals("10.0V", Text(R.id.main_it07));
	}

	@Test
	public void pausingOrOpeningTheMenuStopsTheLoopAndResumingOrClosingItRestartsIt() throws InterruptedException {
		path.ConnectAndRun();
		path.Controller.pause();
		path.Settle();

		// The count at the settled pause; resume must push it more than ten replies further.
		int count = path.Global.BluetoothService.ReadCnt;
		path.Controller.resume();
		UserPath.IdleUntil(() -> path.Global.BluetoothService.ReadCnt > count + 10);

		// the menu is prepared again from its second opening on
		Key(KeyEvent.KEYCODE_MENU);
		Key(KeyEvent.KEYCODE_BACK);
		// Pressing MENU, BACK and MENU again leaves the menu open, so Settle shows the loop has
		// stopped. The BACK that follows closes the menu, and the count must rise again.
		Key(KeyEvent.KEYCODE_MENU);
		path.Settle();

		int stopped = path.Global.BluetoothService.ReadCnt;
		Key(KeyEvent.KEYCODE_BACK);
		UserPath.IdleUntil(() -> path.Global.BluetoothService.ReadCnt > stopped + 10);
	}

	@Test
	public void disconnectStopsTheLoopBlanksTheScreenAndClosesTheSocket() throws InterruptedException {
		path.ConnectAndRun();
		// Choosing the menu item directly calls the same handler as choosing it from the open
		// menu.
		path.Main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_disconnect));

		assertNull(path.Subtitle());
		assertEquals(0, path.Global.BluetoothService.State);
		assertEquals("", Text(R.id.main_it01));
		assertEquals("", Text(R.id.main_it07));
		// The dials go back to the grey colours drawn at start.
		assertEquals(Color.rgb(56, 56, 64), Pixel(R.id.main_TachoMeter, 60, 225));
		assertEquals(Color.rgb(64, 56, 56), Pixel(R.id.main_LoadMeter, 60, 225));
		// The EcuStandIn thread stops once the app closes the socket, so its end shows the socket
		// was closed.
		path.Ecu.join(2000);
		assertFalse(path.Ecu.isAlive());
	}

	@Test
	public void aLostConnectionClearsTheSubtitle() throws Exception {
		path.ConnectAndRun();
		// Closing the feeder ends the app's input stream while State is still 1, so the reader
		// thread reports a lost connection.
		shadowOf(path.Ecu.Device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();
		UserPath.IdleUntil(() -> path.Subtitle() == null);
		assertEquals(0, path.Global.BluetoothService.State);
	}

	@Test
	public void exitDisconnectsAndClosesTheApp() throws InterruptedException {
		path.ConnectAndRun();
		// menu_99 disconnects and finishes the activity.
		path.Main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_99));

		assertTrue(path.Main.isFinishing());
		assertEquals(0, path.Global.BluetoothService.State);
		path.Ecu.join(2000);
		assertFalse(path.Ecu.isAlive());
	}

	@Test
	public void theLogHoldsEachReplyWithALogCount() throws Exception {
		path.Ecu.InjectTime = 5;
		path.Ecu.Vac = 6;
		path.Ecu.AtmValue = 7;
		path.ConnectAndRun();
		path.Controller.pause();
		path.Settle();
		Button button = path.Main.findViewById(R.id.main_btn01);
		button.performClick();
		assertEquals("STOP LOG", button.getText().toString());
		assertEquals(Color.RED, button.getCurrentTextColor());

		// Each row is Rpm, KakRaw and LogCnt. The reply with LogCnt 0 is left out of the log, so
		// only the first and third rows appear.
		int[][] frames = {{1000, 350, 1}, {2000, 300, 0}, {3000, 250, 2}};
		for (int[] frame : frames) {
			path.Ecu.Rpm = frame[0];
			path.Ecu.KakRaw = frame[1];
			path.Ecu.LogCnt = frame[2];
			path.OneFrame();
		}
		button.performClick();
		assertEquals("START LOG", button.getText().toString());

		File[] logs = new File(path.Main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SP_TDCLOG").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("LOG\\d{12}\\.csv"));
		// Columns are rpm, angle in degrees, InjectTime, Vac, AtmValue and LogCnt, under a fixed
		// header.
		assertEquals(Arrays.asList("RPM,BTDC,InjectTime,VC,ATM,CNT", "1000,15.0,5,6,7,1", "3000,25.0,5,6,7,2"),
				Files.readAllLines(logs[0].toPath()));
		// The closed log file is passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(logs[0].getPath()));
	}

	@Test
	public void aLogWithoutItsFolderStaysOffAndExitClosesTheLog() throws Exception {
		path.Ecu.LogCnt = 1;
		path.ConnectAndRun();
		path.Controller.pause();
		path.Settle();
		Button button = path.Main.findViewById(R.id.main_btn01);
		File folder = new File(path.Main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SP_TDCLOG");
		// With the folder gone, the button click does not start a log and the button keeps its
		// START LOG text.
		assertTrue(folder.delete());
		button.performClick();
		assertEquals("START LOG", button.getText().toString());
		path.OneFrame();

		assertTrue(folder.mkdir());
		button.performClick();
		path.OneFrame();
		path.Main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_99));
		path.Controller.stop().destroy();
		// The file holds a header plus the one reply taken while logging. Exit closes the log, so
		// the line is in the file before the activity is destroyed.
		assertEquals(2, Files.readAllLines(folder.listFiles()[0].toPath()).size());
	}
}
