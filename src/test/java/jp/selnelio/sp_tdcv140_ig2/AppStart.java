package jp.selnelio.sp_tdcv140_ig2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: brings MainActivity up under Robolectric with Bluetooth
 * on and the ECU stand-in paired, takes the user's path (menu Connect, the device, the settings
 * download, the live meters), prints what the screen shows and saves the meters in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		UserPath path = new UserPath();
		path.Ecu.Rpm = 7500;
		path.Ecu.Vac = 200;
		path.Ecu.KakRaw = 350;
		path.Ecu.Vlt = 854;
		path.Ecu.AutoWarmup = 1;
		System.out.println("started: " + path.Main.getTitle() + ", button " + MainActivityTest.Text(path.Main, R.id.main_btn01));
		path.Connect();
		System.out.println("subtitle: " + path.Subtitle());
		UserPath.IdleUntil(() -> path.Global.BluetoothService.ReadCnt > 5);
		System.out.println("subtitle: " + path.Subtitle() + ", LoadRange " + path.Global.LoadRange[1] + ".." + path.Global.LoadRange[11]);
		for (int id : new int[] {R.id.main_it01, R.id.main_it02, R.id.main_it04, R.id.main_it07}) {
			System.out.println("text: " + MainActivityTest.Text(path.Main, id));
		}
		for (int id : new int[] {R.id.main_TachoMeter, R.id.main_LoadMeter}) {
			String file = "target/" + path.Main.getResources().getResourceEntryName(id) + ".png";
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) path.Main.findViewById(id)).getDrawable()).getBitmap();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("meter: " + file);
		}
	}
}
