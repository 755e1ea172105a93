/*
 * Base class for the screens opened from the menu: each shows the main menu and, on any item,
 * closes with that item's ID as the result code.
 */
package jp.selnelio.sp_tdcv140_ig2;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * メニューから開く画面の共通部分
 * 画面のメニューで選んだ項目はそのIDを結果コードとして閉じ、MainActivityがその処理を行う
 */
public class MenuResultActivity extends AppCompatActivity {
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setResult(item.getItemId());
		finish();
		return true;
	}
}
