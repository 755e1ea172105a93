package jp.selnelio.sp_tdcv140_ig2;

/**
 * ファイル保存画面
 */
public class FileSaveActivity extends MenuResultActivity {
}
