package jp.selnelio.sp_tdcv140_ig2;

/**
 * チェック画面
 */
public class InitActivity extends MenuResultActivity {
}
