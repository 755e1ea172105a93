package jp.selnelio.sp_tdcv140_ig2;

/**
 * ECU書き込み画面
 */
public class ECUwriteActivity extends MenuResultActivity {
}
