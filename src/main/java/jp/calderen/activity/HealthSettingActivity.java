package jp.calderen.activity;

import java.text.SimpleDateFormat;

import jp.calderen.R;

// 健康チェック入力画面
public class HealthSettingActivity extends BaseActivity {
	// 日付キー（年＋月＋日）
	public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat FMT_YYYY = new SimpleDateFormat("yyyy");
	public static final SimpleDateFormat FMT_M = new SimpleDateFormat("M");
	public static final SimpleDateFormat FMT_D = new SimpleDateFormat("d");

	@Override
	protected void onCreateDsp() {
		setContentView(R.layout.health_settiing);
	}
}
