package jp.selnelio.sp_tdcv140_ig2;

/**
 * 追角設定画面
 */
public class OnbeetActivity extends MenuResultActivity {
}
