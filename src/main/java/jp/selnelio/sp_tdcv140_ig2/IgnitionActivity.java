package jp.selnelio.sp_tdcv140_ig2;

/**
 * 点火設定画面
 */
public class IgnitionActivity extends MenuResultActivity {
}
