/*
 * Lets the user enter one day's health record and move the shown day back or forward. The record
 * holds weight and body fat picked from number spinners, six three-step levels, a cigarette count
 * and a memo. _cldCurrent is the only state: the date buttons shift it and re-run doDispData,
 * which reloads the screen from the local database, and doSave writes the screen back under that
 * day's key. A save inserts the record flagged as unsent, stores the weight in the settings,
 * starts SvcHealthSetting and shows message I07001, in that order.
 */
package jp.calderen.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HealthSettingDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.HealthSettingDto;
import jp.calderen.parts.ExSpinner;
import jp.calderen.service.SvcHealthSetting;
import jp.calderen.util.DspMsgBase;

/**
 * 健康チェック入力画面Activity.
 * 1日分の健康記録をローカルDBに保存し、送信はSvcHealthSettingが行う。
 */
@SuppressLint("SimpleDateFormat")
public class HealthSettingActivity extends BaseActivity {

	/** 日付キー（年＋月＋日、半角数字8桁） */
	public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyyMMdd");
	/** 年 */
	public static final SimpleDateFormat FMT_YYYY = new SimpleDateFormat("yyyy");
	/** 月（0埋めなし） */
	public static final SimpleDateFormat FMT_M = new SimpleDateFormat("M");
	/** 日（0埋めなし） */
	public static final SimpleDateFormat FMT_D = new SimpleDateFormat("d");
	/** 表示用日付 */
	private static final SimpleDateFormat FMT_DSP = new SimpleDateFormat("yyyy年M月d日");

	private TextView _lblDate;			// 日付ラベル
	private ExSpinner _cboWeight;		// 体重（整数部）
	private ExSpinner _cboWeightD;		// 体重（小数部）
	private ExSpinner _cboFatRate;		// 体脂肪率（整数部）
	private ExSpinner _cboFatRateD;		// 体脂肪率（小数部）
	private EditText _txtTabaco;		// たばこ本数
	private EditText _txtMemo;			// メモ

	// 3段階の選択（Lv1-3 を 0/1/2 で保存）
	private RadioGroup _rdoHealth;
	private RadioGroup _rdoBalance;
	private RadioGroup _rdoExercise;
	private RadioGroup _rdoDental;
	private RadioGroup _rdoSmile;
	private RadioGroup _rdoAlcohl;

	/** 表示日 */
	private Calendar _cldCurrent;

	/** リスナー(OKのみ) */
	private DspMsgBase.DialogListener listenOkOnly = new DspMsgBase.DialogListener() {
		@Override
		public void onOkClick() {
			// 遷移しない
		}
		@Override
		public void onCancelClick() {}
	};

	/**
	 * 画面初期設定
	 */
	@Override
	protected void onCreateDsp() {

		setContentView(R.layout.health_settiing);

		_lblDate = (TextView) findViewById(R.id.lblHealthDate);
		_cboWeight = (ExSpinner) findViewById(R.id.cboWeight);
		_cboWeightD = (ExSpinner) findViewById(R.id.cboWeightD);
		_cboFatRate = (ExSpinner) findViewById(R.id.cboFatRate);
		_cboFatRateD = (ExSpinner) findViewById(R.id.cboFatRateD);
		_txtTabaco = (EditText) findViewById(R.id.txtTabaco);
		_txtMemo = (EditText) findViewById(R.id.txtHealthMemo);
		_rdoHealth = (RadioGroup) findViewById(R.id.rdoGrpHealthLv);
		_rdoBalance = (RadioGroup) findViewById(R.id.rdoGrpBalanceLv);
		_rdoExercise = (RadioGroup) findViewById(R.id.rdoGrpExerciseLv);
		_rdoDental = (RadioGroup) findViewById(R.id.rdoGrpDentalLv);
		_rdoSmile = (RadioGroup) findViewById(R.id.rdoGrpSmileLv);
		_rdoAlcohl = (RadioGroup) findViewById(R.id.rdoGrpAlcohlLv);

		// Weight lists whole kilograms 20 to 200 (181 entries) and body fat 0 to 99, each with a
		// separate 0-9 spinner for the first decimal, so a value such as 65.4 is held as "65" and
		// "4".
		_cboWeight.setData(numbers(20, 200));
		_cboWeightD.setData(numbers(0, 9));
		_cboFatRate.setData(numbers(0, 99));
		_cboFatRateD.setData(numbers(0, 9));

		((Button) findViewById(R.id.btnHealthDateRWD)).setOnClickListener(new ButtonEvent());
		((Button) findViewById(R.id.btnHealthDateFF)).setOnClickListener(new ButtonEvent());
		((Button) findViewById(R.id.btnHealthSave)).setOnClickListener(new ButtonEvent());

		// テキストサイズの設定
		setViewAllTextSize(findViewById(R.id.HealthSettingsLayout));

		// 本日分を表示
		_cldCurrent = Calendar.getInstance();
		// doDispData reads _cldCurrent, so the calendar must be set before the first load.
		doDispData();
	}

	/**
	 * 表示日の記録を表示する。記録がない場合、体重・体脂肪率は前回登録値。
	 */
	private void doDispData() {
		_lblDate.setText(FMT_DSP.format(_cldCurrent.getTime()));

		// If the query throws, the failure is only printed and this fresh DTO is shown instead.
		HealthSettingDto dto = new HealthSettingDto();
		DbAccess db = new DbAccess(this);
		try {
			dto = new HealthSettingDao(db).getWeightFatrate(FMT_DATE.format(_cldCurrent.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		// A null weight is taken as "no record for this day". Only the four spinner values fall
		// back to the LAST_* settings; the levels, count and memo keep what the DTO holds.
		if (dto.getWeight() == null) {
			// 前回登録値
			SettingDao daoCfg = new SettingDao(this);
			dto.setWeight(daoCfg.getStrValue(SettingDao.LAST_WEIGHT));
			dto.setWeightD(daoCfg.getStrValue(SettingDao.LAST_WEIGHT_D));
			dto.setFatrate(daoCfg.getStrValue(SettingDao.LAST_FATRATE));
			dto.setFatrateD(daoCfg.getStrValue(SettingDao.LAST_FATRATE_D));
		}

		// setSelection ignores values that are not in the list, so a missing or out-of-range value
		// leaves that spinner on its current entry, which can be the previous day's choice.
		setSelection(_cboWeight, dto.getWeight());
		setSelection(_cboWeightD, dto.getWeightD());
		setSelection(_cboFatRate, dto.getFatrate());
		setSelection(_cboFatRateD, dto.getFatrateD());
		// setLevel clears each group first, so levels checked for the previously shown day do not
		// carry over to a day without them.
		setLevel(_rdoHealth, dto.getHealth());
		setLevel(_rdoBalance, dto.getBalance());
		setLevel(_rdoExercise, dto.getExercise());
		setLevel(_rdoDental, dto.getDental());
		setLevel(_rdoSmile, dto.getSmile());
		setLevel(_rdoAlcohl, dto.getAlcohl());
		_txtTabaco.setText(dto.getTabaco());
		_txtMemo.setText(dto.getMemo());
	}

	/**
	 * 表示日の記録を保存し、送信サービスを起動する。
	 */
	private void doSave() {
		// 年・月・日は日付キーから切り出す（月・日は0埋め）
		String strDay = FMT_DATE.format(_cldCurrent.getTime());

		HealthSettingDto dto = new HealthSettingDto();
		// The key is always eight digits, so the fixed substrings give year (0-4), two-digit month
		// (4-6) and two-digit day (6-8); unlike FMT_M and FMT_D, these keep the leading zero.
		dto.setTargetYear(strDay.substring(0, 4));
		dto.setTargetMonth(strDay.substring(4, 6));
		dto.setTargetDate(strDay.substring(6, 8));
		// An unchecked group is stored as an empty string, not as a level.
		dto.setHealth(getLevel(_rdoHealth));
		dto.setWeight(_cboWeight.getSelectedItem().toString());
		dto.setWeightD(_cboWeightD.getSelectedItem().toString());
		dto.setFatrate(_cboFatRate.getSelectedItem().toString());
		dto.setFatrateD(_cboFatRateD.getSelectedItem().toString());
		dto.setBalance(getLevel(_rdoBalance));
		dto.setExercise(getLevel(_rdoExercise));
		dto.setDental(getLevel(_rdoDental));
		dto.setSmile(getLevel(_rdoSmile));
		dto.setAlcohl(getLevel(_rdoAlcohl));
		// The count is trimmed, but the memo is kept exactly as typed.
		dto.setTabaco(_txtTabaco.getText().toString().trim());
		dto.setMemo(_txtMemo.getText().toString());
		// 未送信
		dto.setSendFlg("1");

		DbAccess db = new DbAccess(this);
		try {
			new HealthSettingDao(db).ins(dto);
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed insert the method returns before the weight, the service start and the
			// message, so nothing is queued and no confirmation appears; the finally block still
			// closes the connection.
			return;
		} finally {
			db.close();
		}

		// 体重を保存
		new SettingDao(this).setWeight(strDay, dto.getWeight() + "." + dto.getWeightD());

		// 送信サービスの起動
		new SvcHealthSetting().prepare(this, TaskCode.TASK_SVC_SETTING).startResident(this);

		// 保存しました
		super.showMsg("I07001", listenOkOnly);
	}

	/** from～to の数字の配列 */
	private static String[] numbers(int from, int to) {
		// Builds the inclusive range from..to as strings; from greater than to gives an empty
		// array.
		List<String> lst = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			lst.add(String.valueOf(i));
		}
		return lst.toArray(new String[0]);
	}

	/** 値が一覧にあれば選択する */
	private void setSelection(ExSpinner cbo, String strValue) {
		// Looks the value up in the spinner's own adapter; only a non-negative position is
		// applied.
		int pos = ((ExSpinner.ExArrayAdapter) cbo.getAdapter()).getPosition(strValue);
		if (pos >= 0) {
			cbo.setSelection(pos);
		}
	}

	/** 選択中のレベル（Lv1-3 → "0"-"2"、未選択は ""） */
	private String getLevel(RadioGroup grp) {
		// The checked button's id is turned back into its child index, so the saved level depends
		// on the buttons being the group's children in Lv1, Lv2, Lv3 order: a checked third button
		// gives "2". With nothing checked, the id lookup finds no view and the index is -1, giving
		// "".
		int idx = grp.indexOfChild(grp.findViewById(grp.getCheckedRadioButtonId()));
		return idx < 0 ? "" : String.valueOf(idx);
	}

	/** レベル（"0"-"2"）を選択する。それ以外は未選択 */
	private void setLevel(RadioGroup grp, String strLevel) {
		grp.clearCheck();
		// Only the exact strings "0", "1" and "2" pass, so Integer.parseInt never sees anything
		// else; "1" checks the second child.
		if ("0".equals(strLevel) || "1".equals(strLevel) || "2".equals(strLevel)) {
			grp.check(grp.getChildAt(Integer.parseInt(strLevel)).getId());
		}
	}

	/**
	 * ボタン押下イベント
	 */
	private class ButtonEvent implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// 前日
			case R.id.btnHealthDateRWD:
				// Calendar.add rolls over month and year ends. The date is changed before
				// reloading, so the label and the record match the new day.
				_cldCurrent.add(Calendar.DATE, -1);
				doDispData();
				break;
			// 翌日
			case R.id.btnHealthDateFF:
				_cldCurrent.add(Calendar.DATE, 1);
				doDispData();
				break;
			// 保存
			case R.id.btnHealthSave:
				// Saving keeps the same day shown; the OK listener does nothing, so the screen
				// stays open after the message.
				doSave();
				break;
			default:
				break;
			}
		}
	}
}
