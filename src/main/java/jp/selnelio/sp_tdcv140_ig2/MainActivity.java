/*
 * Shows a dashboard that polls a device over a Bluetooth link and draws two needle gauges and text
 * readouts from the replies. When mHandler reports a state change, a SettingDataRead task requests
 * 1280 positions of setting data in steps of 16 into Global.SDataWork. It then hands the service's
 * read events to ReadHandler and sends the first display request. ReadHandler parses each display
 * reply with DataRead into the shared Globals, redraws, optionally appends a CSV log row, and
 * sends the next request while DispFlg is set. ReadBuf is shared by the download and display
 * paths.
 */
package jp.selnelio.sp_tdcv140_ig2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * ベースとなるアクティビティ
 */
public class MainActivity
		extends AppCompatActivity
		implements View.OnClickListener {
	//ログファイル書き込み用
	private FileWriter LogFile;
	/**
	 * Wraps LogFile; opened by the START LOG branch of onClick and closed by the STOP branch, so
	 * it is only valid while LogFlg is true.
	 */
	private BufferedWriter LogFileBuf;
	/**
	 * Taken from byte 30 of each display reply; LogWrite skips the row when it is 0 and otherwise
	 * writes it as the CNT column.
	 */
	private int LogCnt;
	/**
	 * Kept so the stop branch can hand the finished file to the media scanner.
	 */
	private String LogFilePath;

	/**
	 * Set by SetupDirectry and used as the prefix of every log file path.
	 */
	private String FolderName;

	private Typeface typeface;
	private Paint paint;
	/**
	 * Reset and reused for both needles in setMeter.
	 */
	private Matrix matrix;

	//回転計オブジェクト用
	private Bitmap TachoPanel;
	private Bitmap TachoPanel_Off;
	private Bitmap Hari;
	private Bitmap Hari_Off;
	private Bitmap AutoWarmup;
	private Bitmap AutoWarmup_Off;
	/**
	 * Square backing bitmap of 450 dp that setMeter redraws in place and then sets on TachoMeter.
	 */
	private Bitmap bmpTacho;
	private Canvas cvTacho;
	private ImageView TachoMeter;

	//負荷計オブジェクト用
	private Bitmap LoadPanel;
	private Bitmap LoadPanel_Off;
	/**
	 * Same role as bmpTacho, for the load gauge.
	 */
	private Bitmap bmpLoad;
	private Canvas cvLoad;
	private ImageView LoadMeter;

	//ボタン用
	private Button btn01;

	/**
	 * Text readouts filled by setDisplay, or blanked when State is not 1.
	 */
	private TextView IT01;
	private TextView IT02;
	private TextView IT04;
	private TextView IT07;

	//設定データ読み込み用のプログレスバー
	private ProgressDialog pDialog;

	/**
	 * Multiplier from dp to pixels for all gauge sizes and offsets; at density 2.0 the 450 dp
	 * gauge bitmap is 900 px wide.
	 */
	private float DisplayDensity;    //解像度
	private int DisplayWidth;        //横幅のサイズ
	private int DisplayHeight;       //縦幅のサイズ

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	/**
	 * ReadHandler treats MESSAGE_WRITE, not MESSAGE_READ, as a reply ready to copy out of the
	 * service.
	 */
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Shared receive buffer: the download task reads indexes 2 to 37 on a background thread, and
	 * DataRead reads indexes 2 to 33 on the main thread.
	 */
	private byte ReadBuf[] = new byte[128];
	/**
	 * Frame of 'S', '1', a position written by ShortToBuf from index 2, and 'E' at index 6.
	 */
	private byte SendBuf1[] = new byte[7];
	/**
	 * Fixed display request frame 'S', '2', 'E'; it never changes.
	 */
	private byte SendBuf2[] = new byte[3];

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_ENABLEBLUETOOTH = 101;
	/**
	 * Matched in onRequestPermissionsResult; REQUEST_ENABLEBLUETOOTH results fall into the default
	 * branch of onActivityResult.
	 */
	private static final int REQUEST_MULTI_PERMISSIONS = 103;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	private BluetoothService mBluetoothService = null;

	//クラスでのグローバル変数
	private Globals Global;

	//スレッドからのフラグ受け取り用
	private volatile Boolean DispFlg = false;

	//5回読み込むごとに表示データを読み込む
	private int DispCnt = 0;

	//設定データの書き込み場所
	private int DataPos;

	//ログ取得中フラグ
	private boolean LogFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//回転計画像設定
		TachoMeter = findViewById(R.id.main_TachoMeter);
		//負荷計画像設定
		LoadMeter = findViewById(R.id.main_LoadMeter);

		//メーターのテキスト設定
		IT01 = findViewById(R.id.main_it01);
		IT02 = findViewById(R.id.main_it02);
		IT04 = findViewById(R.id.main_it04);
		IT07 = findViewById(R.id.main_it07);

		//ボタン設定
		btn01 = findViewById(R.id.main_btn01);
		// Clicks arrive in onClick, which toggles CSV logging.
		btn01.setOnClickListener(this);

		//グローバルインスタンス設定
		Global = (Globals)getApplication();

		//端末の大きさを取得
		DisplayWidth = getResources().getDisplayMetrics().widthPixels;
		DisplayHeight = getResources().getDisplayMetrics().heightPixels;
		DisplayDensity = getResources().getDisplayMetrics().density;

		//画像イメージをビットマップに読み込む
		TachoPanel = BitmapFactory.decodeResource(getResources(), R.drawable.tachopanel);
		TachoPanel_Off = BitmapFactory.decodeResource(getResources(), R.drawable.tachopanel_off);
		LoadPanel = BitmapFactory.decodeResource(getResources(), R.drawable.loadpanel);
		LoadPanel_Off = BitmapFactory.decodeResource(getResources(), R.drawable.loadpanel_off);
		Hari = BitmapFactory.decodeResource(getResources(), R.drawable.hari);
		Hari_Off = BitmapFactory.decodeResource(getResources(), R.drawable.hari_off);
		AutoWarmup = BitmapFactory.decodeResource(getResources(), R.drawable.autowarmup_on);
		AutoWarmup_Off = BitmapFactory.decodeResource(getResources(), R.drawable.autowarmup_off);

		//回転計
		bmpTacho = Bitmap.createBitmap((int)(450 * DisplayDensity), (int)(450 * DisplayDensity), Bitmap.Config.ARGB_8888);
		//負荷計
		bmpLoad = Bitmap.createBitmap((int)(450 * DisplayDensity), (int)(450 * DisplayDensity), Bitmap.Config.ARGB_8888);

		//回転計キャンバス
		cvTacho = new Canvas(bmpTacho);
		//負荷計キャンバス
		cvLoad = new Canvas(bmpLoad);

		//ペイント設定
		paint = new Paint();
		//マトリクス設定
		matrix = new Matrix();

		//タイポの設定
		typeface = Typeface.createFromAsset(getAssets(), "dfsoge9.ttf");

		//アンチエイリアスを設定
		paint.setAntiAlias(true);
		//ペイントにタイポを関連付け
		paint.setTypeface(typeface);
		paint.setColor(Color.WHITE);

		//文字設定の準備　右寄せに設定
		paint.setTextAlign(Paint.Align.RIGHT);

		//文字の大きさ設定
		paint.setTextSize(50 * DisplayDensity);
		//イタリック感を設定　Skewは歪める
		paint.setTextSkewX(-0.25f);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			// Calling finish() in onCreate skips onStart and onResume, which use the adapter and
			// the service; returning also skips the directory and dialog setup.
			finish();
			return;
		}

		// Runtime permissions exist from API 23; if every permission is granted, the result
		// callback runs SetupDirectry again.
		if (Build.VERSION.SDK_INT >= 23) {
			//パーミッション確認をする
			this.requestPermission();
		}

		//ディレクトリ設定
		this.SetupDirectry();

		//設定データ込み中のプログレスバー設定
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("ECUデータ読込中");
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Matches the 1280 bound of the download loop, which publishes progress in steps of 16.
		pDialog.setMax(1280);
		// Not cancelable, so the user cannot dismiss it while the background task still owns
		// ReadBuf.
		pDialog.setCancelable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is created once and survives stop/start cycles; onResume and the handlers
		// rely on it being non-null.
		if (mBluetoothService == null) {
			this.setupBluetooth();
		}
		//各メータの表示設定
		this.setDisplay();
		//メーターの表示設定
		this.setMeter();
	}

	@Override
	protected void onPause(){
		super.onPause();
		//ボタン処理をさせないためにフラグを見て制御
		DispFlg = false;
	}

	@Override
	protected void onDestroy() {
		//ログ取得中の場合はログを停止してファイルを閉じる
		if (LogFlg) {
			this.onClick(btn01);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Bluetoothを有効にするようリクエスト
		this.requestBluetoothFeature();

		//画面の表示フラグ設定　リストから画面を戻ってきたときなど
		DispFlg = true;

		// 接続中の場合は表示データ要求を再開
		if (mBluetoothService.State == 1) {
			//リードを一旦停止して変更
			mBluetoothService.stopReadEvents();
			// Re-registering ReadHandler before DataSend2 makes the reply arrive here, not at a
			// handler registered by another screen.
			mBluetoothService.setReadEvents(ReadHandler);
			this.DataSend2();
		}
	}

	//メニュー設定
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The item id goes to MenuSelect, which the child screen results also share.
		this.MenuSelect(item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE_SECURE:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Only RESULT_OK connects; a cancelled device list does nothing.
					this.connectDevice(data, true);
				}
				break;
			default:
				// Every other request code passes resultCode to MenuSelect as if it were a menu
				// id, so a child screen returning such an id triggers that menu action.
				this.MenuSelect(resultCode);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		super.onPrepareOptionsMenu(menu);
		// menu_01 is always hidden. Opening the menu also stops the display loop through DispFlg
		// until the menu closes or onResume.
		MenuItem item = menu.findItem(R.id.menu_01);
		item.setVisible(false);

		//ボタン処理をさせないためにフラグを見て制御
		DispFlg = false;
		return true;
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		// メニューを閉じたら、メニューで停止した表示データ要求を再開
		if (!DispFlg && mBluetoothService.State == 1
				&& getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
			DispFlg = true;
			this.DataSend2();
		}
	}

	private void requestBluetoothFeature() {
		if (this.mBluetoothAdapter.isEnabled()) {
			//既に有効の場合
			return;
		}
		//無効の場合
		//無効時にユーザで有効化を促すためのインテントの作成
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result returns to onActivityResult under REQUEST_ENABLEBLUETOOTH and reaches
		// MenuSelect through the default branch.
		startActivityForResult(enableBtIntent, REQUEST_ENABLEBLUETOOTH);
	}

	private void requestPermission() {
		// Collects only permissions not yet granted; if the list stays empty, no dialog is shown.
		ArrayList<String> list = new ArrayList<>();

		//パーミッションをチェックする
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			list.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		//許可をもらっていないパーミッションがある場合
		if (!list.isEmpty()) {
			//ダイアログなど表示
			requestPermissions(list.toArray(new String[list.size()]), REQUEST_MULTI_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_MULTI_PERMISSIONS: {
				//キャンセルの場合
				if (grantResults.length == 0) {
					// An empty result array means the request was interrupted, so the directory is
					// not set up again.
					break;
				}

				// Denial of either permission ends the activity.
				for (int i = 0; i < permissions.length; i++) {
					//位置情報許可を利用者が拒否した場合
					if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
							&& grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, R.string.location_is_not_working, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					//ストレージ書き込みを許可を利用者が拒否した場合
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, R.string.fileaccess_is_not_working, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				}

				//全て許可を取れた場合
				this.SetupDirectry();
			}
		}
	}

	//メニュー選択時処理
	private void MenuSelect(Integer menuno) {
		Intent intent;
		switch(menuno){
			case R.id.menu_connect:
				//デバイス一覧画面へ
				intent = new Intent(getApplicationContext(), DeviceListActivity.class);
				startActivityForResult(intent, MainActivity.REQUEST_CONNECT_DEVICE_SECURE);
				break;
			case R.id.menu_filesave:
				//ファイル保存画面へ
				intent = new Intent(getApplicationContext(), FileSaveActivity.class);
				// All sub-screens share request code 10, so their results reach MenuSelect through
				// the default branch of onActivityResult.
				startActivityForResult(intent, 10);
				break;
			case R.id.menu_disconnect:
				// ディスプレイフラグ 停止
				DispFlg = false;
				// 100ミリ秒間ディレイ
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mBluetoothService != null) {
					mBluetoothService.stopReadEvents();
				}
				if(mBluetoothService != null) {
					mBluetoothService.DisConnect();
				}
				// Passing null picks the CharSequence overload and clears the subtitle; the
				// redraws then follow whatever State DisConnect leaves.
				setStatus(null);
				setDisplay();
				setMeter();
				break;
			case R.id.menu_02:
				//追角設定画面へ
				intent = new Intent(getApplicationContext(), OnbeetActivity.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.menu_03:
				//チェック画面へ
				intent = new Intent(getApplicationContext(), InitActivity.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.menu_04:
				//点火設定画面へ
				intent = new Intent(getApplicationContext(), IgnitionActivity.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.menu_06:
				//ECU書き込み画面へ
				intent = new Intent(getApplicationContext(), ECUwriteActivity.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.menu_99:
				//切断して終了
				DispFlg = false;
				// 100ミリ秒間ディレイ
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mBluetoothService != null) {
					mBluetoothService.stopReadEvents();
					mBluetoothService.DisConnect();
				}
				finish();
				break;
		}
	}

	private void connectDevice(Intent data, boolean secure) {
		// Does nothing while State is 1, so picking a device while connected is ignored.
		if(this.mBluetoothService.State == 1){
			return;
		}
		this.setStatus(R.string.title_connecting);
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothService.Connect(device, mHandler);
	}

	//Bluetoothサービスを生成する
	private void setupBluetooth() {
		mBluetoothService = new BluetoothService(this);
		Global.BluetoothService = mBluetoothService;
		mOutStringBuffer = new StringBuffer("");
	}

	//サブタイトルに接続状態を表示
	private final void setStatus(int resId) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(resId);
	}

	private final void setStatus(CharSequence subTitle) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(subTitle);
	}

	private void setMeter() {
		//各メータの表示設定
		if (mBluetoothService.State == 1) {
			//rpm0-15000を表示用の角度に調整　0-300度の範囲
			final float r=(Global.Rpm/15000f)*300f;
			//マトリクスをリセット
			matrix.reset();
			// The needle is first placed at (207, 190) dp, then rotated about the gauge centre
			// (225, 225) dp, so the order of translate and rotate matters.
			matrix.postTranslate(207 * DisplayDensity, 190*DisplayDensity);
			matrix.postRotate(r,225 * DisplayDensity,225 * DisplayDensity);

			//回転計のキャンバスに描画
			cvTacho.drawBitmap(TachoPanel, 0, 0, paint);

			// AutoWarmup values 0 and 9 show the off lamp; any other value shows the on lamp.
			if (Global.AutoWarmup == 0 || Global.AutoWarmup == 9) {
				cvTacho.drawBitmap(AutoWarmup_Off, 120 * DisplayDensity, 280 * DisplayDensity, paint);
			}else{
				cvTacho.drawBitmap(AutoWarmup, 120 * DisplayDensity, 280 * DisplayDensity, paint);
			}
			cvTacho.drawBitmap(Hari, matrix, paint);

			//回転メーターを表示
			TachoMeter.setImageBitmap(bmpTacho);

			//負荷計算
			final float l = Global.LoadRange[11] - Global.LoadRange[1];
			// Maps Vac linearly from LoadRange[1]..LoadRange[11] onto 60..260 degrees. For
			// example, a range of 20..100 and Vac 60 give l = 80 and x = (40/80)*200+60 = 160.
			// Equal range ends make l zero and give a non-finite float angle.
			final float x = ((Global.Vac - Global.LoadRange[1]) / l) * 200 + 60;

			//マトリクスをリセット
			matrix.reset();
			matrix.postTranslate(207 * DisplayDensity, 190 * DisplayDensity);
			matrix.postRotate(x,225 * DisplayDensity,225 * DisplayDensity);

			//負荷計のキャンバスに描画
			cvLoad.drawBitmap(LoadPanel, 0, 0, paint);
			cvLoad.drawBitmap(Hari, matrix, paint);

			//負荷メーターを表示
			LoadMeter.setImageBitmap(bmpLoad);
		}else{
			//マトリクスをリセット
			matrix.reset();
			matrix.postTranslate(207 * DisplayDensity, 190 * DisplayDensity);
			// A zero rotation leaves the off needle at its resting position.
			matrix.postRotate(0,225 * DisplayDensity, 225 * DisplayDensity);

			//回転計のキャンバスに描画
			cvTacho.drawBitmap(TachoPanel_Off, 0, 0, paint);
			cvTacho.drawBitmap(AutoWarmup_Off, 120 * DisplayDensity, 280 * DisplayDensity, paint);
			cvTacho.drawBitmap(Hari_Off, matrix, paint);
			//回転メーターを表示
			TachoMeter.setImageBitmap(bmpTacho);

			//ペイント設定
			paint = new Paint();
			//負荷計のキャンバスに描画
			cvLoad.drawBitmap(LoadPanel_Off, 0, 0, paint);
			cvLoad.drawBitmap(Hari_Off, matrix, paint);

			//負荷メーターを表示
			LoadMeter.setImageBitmap(bmpLoad);
		}
	}

	//メインハンドラ
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Whatever the message type, handling ends with setMeter, so the gauges redraw on
			// every connection event.
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					setStatus(getString(R.string.title_connected_to, mBluetoothService.ConnectedDeviceName));
					//ECUに設定データを送信要求
					SettingDataRead task = new SettingDataRead();
					task.execute(0);
					break;
				case MESSAGE_READ:
					setStatus(null);
					break;
			}
			setMeter();
		}
	};

	// リードハンドラ
	private final Handler ReadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_WRITE) {
				//リードバッファに収納
				mBluetoothService.GetBuffer(ReadBuf);
				//まず受け取ったデータがCPU1から受け取ったものかを確認
				if (ReadBuf[1] == 0x32) {
					//表示更新データの取得 2-Z表示用のデータ格納、セットメーターを行う
					DataRead();

					//CPU2に表示要求送信
					if (mBluetoothService.State == 1) {
						// The next display request is sent only after a reply arrives, so this
						// flag alone stops the request/response loop. It is cleared on pause or
						// when the menu opens, and onResume or the menu closing sends DataSend2
						// again to restart it.
						if (DispFlg) {
							DataSend2();
						}
					}
				}
			}
		}
	};

	//データをCPU1に送るリクエスト 設定データ送信用
	//プログレスバーでCPU1からデータを受け取りながら表示
	private void DataSend1(int st) {
		SendBuf1[0] = 0x53;     //[0] S  Setting
		SendBuf1[1] = 0x31;     //[1] 0x30:リクエスト設定データ送信  0x31:ECU取得設定データ書き込み
		// The position occupies the bytes between the two markers; the device echoes it back, and
		// SettingDataRead reads it from ReadBuf index 2.
		Global.ShortToBuf(SendBuf1, 2, st);
		SendBuf1[6] = 0x45;     //[6] E
		//送信バッファセット
		mBluetoothService.Write(SendBuf1);
	}

	//データをCPU1に送るリクエスト 表示データ送信用
	private void DataSend2() {
		SendBuf2[0] = 0x53;  //S
		SendBuf2[1] = 0x32;  //2
		SendBuf2[2] = 0x45;  //E
		//送信バッファセット
		mBluetoothService.Write(SendBuf2);
	}

	//設定データ送信用 4Byteヘッダを除きデータ部分のみ格納
	private void SettingDataRead() {
		//格納位置取得
		int cnt = 2;
		// Uses the position echoed in the reply, not DataPos, so the data lands where the device
		// says it belongs.
		final int st = Global.BufToShort(ReadBuf, cnt);
		cnt += 4;
		// Each position step is two bytes. For example, an echoed 16 fills SDataWork[32..63] from
		// ReadBuf[6..37], so steps of 16 from 0 to 1264 fill SDataWork[0..2559] in order.
		int c = st * 2;
		// Negative or out-of-range positions drop the whole block silently instead of writing past
		// the array.
		if (c < 0 || c + 32 > Global.SDataWork.length) {
			return;
		}
		for (int i = c; i < c + 32; i++) {
			Global.SDataWork[i] = ReadBuf[cnt];
			cnt++;
		}
	}

	//表示データ取得用
	private void DataRead() {
		//エンジン関係を抜き出し
		Global.Vac = Global.BufToShort(ReadBuf, 6);
		Global.Rpm = Global.BufToShort(ReadBuf, 14);
		// Stored as 500 minus the raw value; a raw 380 gives Kak 120, which is shown and logged as
		// 12.0.
		Global.Kak = 500 - Global.BufToShort(ReadBuf, 18);
		Global.InjectTime = Global.BufToShort(ReadBuf, 22);
		LogCnt = Global.BufToByte(ReadBuf, 30);
		Global.AtmValue = Global.BufToShort(ReadBuf, 32);

		//メーター値を設定
		setMeter();

		//システム関係を抜きだし(5回に1回のみ)
		if (DispCnt == 0) {
			//VOL、VLT取得
			Global.Vol = Global.BufToShort(ReadBuf, 2);
			Global.Vlt = Global.BufToShort(ReadBuf, 10);

			//ポンプデューティ
			Global.PumpOnDuty = Global.BufToByte(ReadBuf, 26);
			//暖機運転スイッチ
			Global.AutoWarmup = Global.BufToByte(ReadBuf, 28);

			//各メータの表示設定
			setDisplay();
		}

		DispCnt++;
		// Cycles DispCnt through 0 to 4.
		if (DispCnt == 5) {
			DispCnt = 0;
		}

		//ログファイルを書き込む
		if (LogFlg) {
			// Logging adds one row per display reply while LogFlg is set.
			this.LogWrite();
		}
	}

	//ディレクトリ設定
	private void SetupDirectry() {
		// 文書・ドキュメントのトップディレクトリのパスを得る
		Context context = getApplicationContext();
		// App-specific external documents directory; the result of mkdir is not checked.
		File f = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"SP_TDCLOG");
		if(!f.exists()){
			f.mkdir();
		}
		FolderName = f.getPath();
	}

	//ログファイル作成
	private void LogWrite() {
		//ログカウントが0の場合は書き込まない
		if (LogCnt == 0) {
			return;
		}

		// Column order matches the header written in onClick: RPM, BTDC, InjectTime, VC, ATM, CNT.
		String buf = "";
		buf += String.valueOf(Global.Rpm);
		buf += ",";
		buf += String.valueOf(Global.Kak / 10f);
		buf += ",";
		buf += String.valueOf(Global.InjectTime);
		buf += ",";
		buf += String.valueOf(Global.Vac);
		buf += ",";
		buf += String.valueOf(Global.AtmValue);
		buf += ",";
		buf += String.valueOf(LogCnt);
		try {
			LogFileBuf.write(buf);
			LogFileBuf.newLine();
		} catch (IOException e) {
			// A failed write loses only this row; logging continues.
			e.printStackTrace();
		}
	}

	//各メータの表示設定
	private void setDisplay() {
		if (mBluetoothService.State == 1) {
			//エンジン関係
			IT01.setText(Global.Rpm + "rpm");
			IT02.setText("" + Global.Vac);
			IT04.setText("BTDC" + Global.Kak /10f);
			//VLTの表示
			IT07.setText(String.format("%.1f", Global.Vlt / 61f) + "V");
		}else{
			//エンジン関係
			IT01.setText("");
			IT02.setText("");
			IT04.setText("");
			IT07.setText("");
		}
	}

	//設定データの取得 プログレスバー設定
	private class SettingDataRead extends AsyncTask<Integer,Integer,Integer>{
		//事前処理
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// download.
			pDialog.show();
		}

		//実処理
		@Override
		protected Integer doInBackground(Integer... datas) {
			// Runs on a background thread: each of the 80 rounds sends one request, waits in Read
			// for the reply, and stores it.
			DataPos = 0;
			//1280バイト分くり返し
			while (DataPos < 1280) {
				//ECUにデータ送信
				DataSend1(DataPos);
				mBluetoothService.Read(ReadBuf);

				//データ格納
				SettingDataRead();

				//10m秒スリープ
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Published before the increment, so the last round reports 1280 and fills the
				// bar.
				publishProgress(DataPos + 16);
				DataPos = DataPos + 16;
			}
			return 0;
		}

		//受信中の表示
		@Override
		protected void onProgressUpdate(Integer... progress){
			pDialog.setProgress(progress[0]);
		}

		//受信後の処理
		@Override
		protected void onPostExecute(Integer result){
			//設定データを最新化
			Global.GetSendSettingData();
			pDialog.dismiss();

			// The read events switch to ReadHandler only after the download, so display replies
			// never reach the download path.
			mBluetoothService.setReadEvents(ReadHandler);
			//CPU2にデータ送信
			DataSend2();
		}
	}

	//ボタン押下時
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_btn01:
				// Toggles between starting and stopping; onDestroy reuses the stop branch.
				if (!LogFlg) {
					//ログ取得開始
					//停止ボタンに変更
					btn01.setText("STOP LOG");
					btn01.setTextColor(Color.RED);
					LogFlg = true;

					//ログ保存ファイルと保存先ディレクトリを取得
					String buf = "";
					buf += FolderName;
					buf += "/LOG";
					buf += DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
					// The name has minute resolution, and FileWriter truncates an existing file,
					// so two starts in the same minute overwrite the earlier log.
					buf += DateFormat.format("kkmm", Calendar.getInstance()).toString();
					buf += ".csv";
					LogFilePath = buf;

					try {
						LogFile = new FileWriter(LogFilePath);
					} catch (IOException e) {
						e.printStackTrace();
						//ファイルを作れない場合はログ取得を開始しない
						btn01.setText("START LOG");
						btn01.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
						LogFlg = false;
						// Resets the button and flag so DataRead never writes to a file that was
						// not opened.
						break;
					}
					LogFileBuf = new BufferedWriter(LogFile);
					//ログファイルのタイトルを作成
					buf = "";
					buf += "RPM";
					buf += ",";
					buf += "BTDC";
					buf += ",";
					buf += "InjectTime";
					buf += ",";
					buf += "VC";
					buf += ",";
					buf += "ATM";
					buf += ",";
					buf += "CNT";
					try {
						// The header row is written once per file, before any data rows.
						LogFileBuf.write(buf);
						LogFileBuf.newLine();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					//ログ取得停止
					btn01.setText("START LOG");
					btn01.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
					LogFlg = false;

					//ログファイルを閉じる
					try {
						// Flushing and closing writes the buffered rows to disk.
						LogFileBuf.flush();
						LogFileBuf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					//メディアスキャンにファイルを登録する
					String path[] = {LogFilePath};
					// Registers the finished file with the media scanner so other apps can see it.
					MediaScannerConnection.scanFile(getApplicationContext()
							, path
							, null
							, null);
				}
				break;
		}
	}
}
