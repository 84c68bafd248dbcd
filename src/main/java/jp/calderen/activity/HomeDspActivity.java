/*
 * Home screen that, on each resume, fetches the user's character point data and then a health
 * contents list from the server, and shows the points, today's steps, the login ID and the three
 * newest contents. The two requests run one after the other through Connect tasks whose results
 * arrive in onTaskComplete, where each XML reply is parsed with XmlPullParser into fields or into
 * a list sorted by pubDate. Point values are written to SettingDao after a good reply and read
 * back from it when a request fails or when setup() returns false. Two pending flags hold back
 * dspSettings until both tasks have reported. A broadcast receiver registered in onResume updates
 * the step label live from intents carrying a STEPS extra.
 */
package jp.calderen.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.calderen.Connect;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.util.DateUtil;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.NumberUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Plugs into BaseActivity through onCreateDsp for layout setup and onTaskComplete for Connect
 * results.
 */
public class HomeDspActivity extends BaseActivity {

	private final static String LOG_TAG = "NHI21.HomeDspActivity";

	/**
	 * The one progress dialog in use; showProgress replaces it and dismissProgress closes it.
	 */
	private ProgressDialog progressDialog;

	// 画面項目
	private TextView _stepCnt = null;
	/**
	 * These three buttons show dspHealthContents entries 0, 1 and 2, and their click handlers read
	 * the same indexes.
	 */
	private Button _btnHealthContent1 = null;
	private Button _btnHealthContent2 = null;
	private Button _btnHealthContent3 = null;

	// BroadcastReceiver
	private RcvStepsHome _rcvStepsHome = null;

	/**
	 * Hold the values last parsed from the server or restored from settings; dataSave and
	 * dataRecovery map each field to its own SettingDao key.
	 */
	private int alcoholPt = 0;
	private int exercisePt = 0;
	private int mealPt = 0;
	private int dentalPt = 0;
	private int ownPoint = 0;
	private String periodId = "";
	private String remainedWeight = "";
	private int smokingPt = 0;
	private int totalStepExp = 0;

	/**
	 * Both flags are set true in getData and cleared as each task reports, so the screen is drawn
	 * only once both are false.
	 */
	private boolean _isGetCharData = false;
	private boolean _isGetHealthContensData = false;

	/**
	 * Sent as the key query parameter of the getHealthContents request.
	 */
	private final String healthContentsKey = "YOUR_HEALTH_CONTENTS_KEY";
	/**
	 * Set when the character fetch or its parse fails or when statusCd is missing; onTaskComplete
	 * shows E02001 once per round and clears it.
	 */
	private boolean apiErrorFlg = false;

	/**
	 * Each tag name is used both to match XML elements (ignoring case) and as the key under which
	 * that element's text is stored in an item map.
	 */
	private final String tagHealthContents = "healthContents";
	private final String tagLink = "link";
	private final String tagUpdDate = "pubDate";
	private final String tagProvider = "siteName";
	private final String tagTitle = "title";
	private final String tagStatus = "statusCd";

	/**
	 * One bit per required child tag of an item; flgAll is 1|2|4|8 = 15, so an item counts as
	 * complete only when all four bits are set.
	 */
	private final int flgLink = 1;
	private final int flgUpdDate = 2;
	private final int flgProvider = 4;
	private final int flgTitle = 8;
	private final int flgAll = flgLink | flgUpdDate | flgProvider | flgTitle;

	/**
	 * healthContentsListData keeps items in document order; dspHealthContents is the newest-first
	 * copy the buttons read, and it starts empty so all three buttons are hidden until contents
	 * arrive.
	 */
	private List<Map> healthContentsListData = null;
	private List<Map> dspHealthContents = new ArrayList<Map>();
	/**
	 * xmlDateFmt reads the 14-digit pubDate text; dspDateFmt renders it as a Japanese-style year,
	 * month, day, hour and minute string for the buttons.
	 */
	private final SimpleDateFormat dspDateFmt = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
	private final SimpleDateFormat xmlDateFmt = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Listener for the E02001 dialog: OK reloads the point fields from stored settings, and Cancel
	 * does nothing.
	 */
	private DspMsgBase.DialogListener listenOkOnly = new DspMsgBase.DialogListener() {

		@Override
		public void onOkClick() {
			dataRecovery();
		}

		@Override
		public void onCancelClick() {
		}
	};

	@Override
	protected void onCreateDsp() {
		Log.d(LOG_TAG, "onCreateDsp");

		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.home);

		Button _btnHome = (Button) findViewById(R.id.btnHome);
		// Shows the home tab of the menu bar as selected.
		_btnHome.setBackground(getResources().getDrawable(R.drawable.menu_home_on));

		Button _btnHealthCheck = (Button) findViewById(R.id.btnHomeHealthCheck);
		_btnHealthCheck.setOnClickListener(new OnBtnHealthCheck());

		Button _btnRecord = (Button) findViewById(R.id.btnRecord);
		_btnRecord.setOnClickListener(new OnBtnRecord());

		_btnHealthContent1 = (Button) findViewById(R.id.btnHealthContent1);
		_btnHealthContent1.setOnClickListener(new OnBtnHealthContent1());

		_btnHealthContent2 = (Button) findViewById(R.id.btnHealthContent2);
		_btnHealthContent2.setOnClickListener(new OnBtnHealthContent2());

		_btnHealthContent3 = (Button) findViewById(R.id.btnHealthContent3);
		_btnHealthContent3.setOnClickListener(new OnBtnHealthContent3());

		ImageButton _btnHealthContentMore = (ImageButton) findViewById(R.id.btnMore);
		_btnHealthContentMore.setOnClickListener(new OnBtnHealthContentMore());

		Button _btnEventOngoing = (Button) findViewById(R.id.btnEvent);
		_btnEventOngoing.setOnClickListener(new OnBtnEventOngoing());

		Button _btnPointExchange = (Button) findViewById(R.id.btnPoint);
		_btnPointExchange.setOnClickListener(new OnBtnPointExchange());

		_stepCnt = (TextView) findViewById(R.id.lblTodayStep);

		// Each time the activity is created, the current time is stored in preferences under
		// LAST_START_DATE.
		Date startTime = new Date();
		String timeStr = DateUtil.formatToString(startTime);
		setPrefFile(this, "LAST_START_DATE", timeStr);

		// 画面のフォントサイズ設定
		setViewAllTextSize(findViewById(R.id.HomeDspLayout));
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");

		super.onResume();

		//
		// 自作センサーアプリ連携受信
		//
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MY_ACTION");

		// The receiver is registered only once and released only in onDestroy, so repeated resumes
		// add no duplicates and step broadcasts keep arriving while the screen is in the
		// background.
		if (_rcvStepsHome == null) {
			_rcvStepsHome = new RcvStepsHome();
			registerReceiver(_rcvStepsHome, intentFilter);
		}

		//
		// [ファイルからSetting取得] S2ギアアプリ連携状態確認
		//
		boolean s2GearCoop = new SettingDao(this).getBooValue("S2GEAR_COOP_STATUS");
		// ステップカウンタボタン活性・非活性切り替え（S2ギア連携状態による）
		Button _btnStepCnt = (Button) findViewById(R.id.btnStepCounter);
		TextView _lblTodayStep = (TextView) findViewById(R.id.lblTodayStep);
		TextView _lblTodayStepCont1 = (TextView) findViewById(R.id.lblTodayStepCont1);
		TextView _lblTodayStepCont2 = (TextView) findViewById(R.id.lblTodayStepCont2);
		TextView _lblTodayStepCont3 = (TextView) findViewById(R.id.lblTodayStepCont3);

		// When the S2GEAR_COOP_STATUS setting is true, the step button opens StepHisActivity and
		// only the fourth label is shown; otherwise it opens StepCounterActivity and today's step
		// count with its two companion labels is shown.
		if (s2GearCoop) {
			// S2ギア連携状態による場合
			_btnStepCnt.setBackground(getResources().getDrawable(R.drawable.btn_step));
			_btnStepCnt.setOnClickListener(new OnBtnStep());
			_lblTodayStep.setVisibility(View.GONE);
			_lblTodayStepCont1.setVisibility(View.GONE);
			_lblTodayStepCont2.setVisibility(View.GONE);
			_lblTodayStepCont3.setVisibility(View.VISIBLE);
		} else {
			// 自作センサーアプリ連携状態による場合
			_btnStepCnt.setBackground(getResources().getDrawable(R.drawable.btn_pedometer));
			_btnStepCnt.setOnClickListener(new OnBtnStepCounter());
			_lblTodayStep.setVisibility(View.VISIBLE);
			_lblTodayStepCont1.setVisibility(View.VISIBLE);
			_lblTodayStepCont2.setVisibility(View.VISIBLE);
			_lblTodayStepCont3.setVisibility(View.GONE);
		}

		// データ取得・画面表示
		getData();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");

		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the null check and the reset keep onDestroy from doing that.
		if (_rcvStepsHome != null) {
			unregisterReceiver(_rcvStepsHome);
			_rcvStepsHome = null;
		}

		super.onDestroy();
	}

	private void getData() {

		// When setup() returns false, no request is made: point fields come from stored settings
		// and the screen is drawn at once, with the health list left as it was (empty on first
		// display).
		if (!super.setup()) {
			dataRecovery();
			dspSettings();
		} else {
			showProgress();

			// アカウントIDをPreferenceファイルから取得
			String accountId = getPrefFile(this, "ACCOUNT_ID");

			// パラメータを設定
			String params = "getCharacterData?accountId=" + accountId;

			//
			// XML取得
			//
			Connect cnct = new Connect();
			// Only the character request starts here; the health contents request is started from
			// onTaskComplete after this one reports, so the two never overlap.
			cnct.prepare(this, TaskCode.TASK_TOP)
				.execute(new String[] { params });

			// Both requests are marked pending, and apiErrorFlg is cleared so an error from an
			// earlier round does not produce a second message.
			_isGetCharData = true;
			_isGetHealthContensData = true;
			apiErrorFlg = false;
		}
	}

	@Override
	public void onTaskComplete(Object result, TaskCode code) {

		// The TASK_TOP branch starts the health contents request whether or not the character
		// result was null, so a failed first fetch still lets the contents list load.
		switch (code) {
		case TASK_TOP:
			//
			// キャラクターデータ取得
			//
			if (result == null) {
				Log.e(LOG_TAG, "onTaskComplete TASK_TOP ERROR");
				apiErrorFlg = true;
				dataRecovery();
			} else {
				// XML解析処理
				XmlPullParser xml = (XmlPullParser)result;
				doAnalyze(xml);
			}
			_isGetCharData = false;

			//
			// ヘルスコンテンツデータ取得
			//
			String params2 = "getHealthContents?key=" + healthContentsKey;

			Connect cnct = new Connect();
			cnct.prepare(this, TaskCode.TASK_HEALTH_CONTENTS)
				.execute(new String[] { params2 });

			break;

		case TASK_HEALTH_CONTENTS:
			if (result == null) {
				Log.e(LOG_TAG, "onTaskComplete TASK_HEALTH_CONTENTS ERROR");
			} else {
				// XML解析処理
				XmlPullParser xml = (XmlPullParser)result;
				doAnalyzeHealthContents(xml);
			}
			_isGetHealthContensData = false;
			break;

		default:
			break;
		}

		// After TASK_TOP this returns, because the contents request is still pending; progress is
		// dismissed and the screen drawn only after TASK_HEALTH_CONTENTS reports.
		if (_isGetCharData || _isGetHealthContensData) {
			// 複数のデータ取得の場合は、全てのデータ取得が完了したら次へ進む
			return;
		}

		dismissProgress();

		// ホーム画面設定
		// データ取得ができなかった場合、Preferenceから復元
		if (apiErrorFlg) {
			// Shown at most once per round even if several steps set the flag, because the flag is
			// cleared right after.
			super.showMsg("E02001", listenOkOnly);
			apiErrorFlg = false;
		}

		// Runs even after an error, so the screen shows the values dataRecovery restored.
		dspSettings();
	}

	// キャラクターデータのXMLデータ分析
	private void doAnalyze(XmlPullParser xml) {
		boolean statusOk = true;
		boolean hasStatus = false;
		try {
			// Walks every parser event until END_DOCUMENT; element names are only compared for
			// START_TAG, where getName is not null.
			for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml
					.next()) {
				String elementName = xml.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Each match overwrites its field, so if a tag appears twice the last value
					// wins; nextText moves the parser to the matching end tag before the loop's
					// next() call.
					if (elementName.equals("alcoholPt")) {
						alcoholPt = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("exercisePt")) {
						exercisePt = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("mealPt")) {
						mealPt = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("dentalPt")) {
						dentalPt = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("ownPoint")) {
						ownPoint = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("periodId")) {
						periodId = xml.nextText();
					}
					if (elementName.equals("remainedWeight")) {
						remainedWeight = xml.nextText();
					}
					if (elementName.equals("smokingPt")) {
						smokingPt = NumberUtil.toNumeric(xml.nextText());
					}
					if (elementName.equals("totalStepExp")) {
						totalStepExp = NumberUtil.toNumeric(xml.nextText());
					}
					// A statusCd of "0" means success; any other value marks the reply as failed
					// and passes the code to putMessage.
					if (elementName.equals(tagStatus)) {
						hasStatus = true;
						String strValue = xml.nextText();
						// A non-zero statusCd does not set apiErrorFlg, so only putMessage's
						// dialog can appear: code "500", for example, restores stored values and
						// shows no message.
						if (!"0".equals(strValue)) {
							Log.e(LOG_TAG, "doAnalyze statusCd : " + strValue);
							statusOk = false;
							// サーバエラーメッセージ表示
							putMessage(strValue);
						}
					}
					break;
				}
			}
			// A reply without statusCd (a server error) is handled like no reply: E02001.
			if (!hasStatus) {
				apiErrorFlg = true;
				statusOk = false;
			}
			// Values are stored only after the whole document parses without an exception. On a
			// non-zero or missing statusCd or a parse error the stored values are shown instead.
			if (statusOk) {
				dataSave();
			} else {
				dataRecovery();
			}

		} catch (XmlPullParserException e) {
			// Parse failures are handled like a null result: the flag is set and dataRecovery
			// overwrites any fields already assigned from the partial document.
			e.printStackTrace();
			apiErrorFlg = true;
			dataRecovery();
		} catch (IOException e) {
			e.printStackTrace();
			apiErrorFlg = true;
			dataRecovery();
		} catch (Exception e) {
			System.out.println(e.toString());
			apiErrorFlg = true;
			dataRecovery();
		}
	}

	// ヘルスコンテンツのｘｍｌ解析
	private void doAnalyzeHealthContents(XmlPullParser xml) {
		try {
			// The list is rebuilt from scratch on each reply; if an exception is caught below, the
			// sort is skipped and dspHealthContents keeps its previous contents.
			healthContentsListData = new ArrayList<Map>();
			Map contData = null;
			// Records which of the four child tags the current item has supplied; cleared at each
			// healthContents start tag.
			int chkFlg = 0;
			for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml
					.next()) {
				String elementName = xml.getName();
				String st;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					Log.d(LOG_TAG, "xml Start ElementName : " + elementName);
					if (elementName.equalsIgnoreCase(tagHealthContents)) {
						Log.d(LOG_TAG, "xml healthContentsList Start");
						contData = new HashMap();
						chkFlg = 0;
					} else if (elementName.equalsIgnoreCase(tagLink)) {
						st = xml.nextText();
						// Child tags outside a healthContents element are still read, which moves
						// the parser past them, but their text is not stored.
						if (contData != null) {
							contData.put(tagLink, st);
							chkFlg |= flgLink;
						}
						Log.d(LOG_TAG, "xml Text : " + st);
					} else if (elementName.equalsIgnoreCase(tagUpdDate)) {
						st = xml.nextText();
						if (contData != null) {
							contData.put(tagUpdDate, st);
							chkFlg |= flgUpdDate;
						}
						Log.d(LOG_TAG, "xml Text : " + st);
					} else if (elementName.equalsIgnoreCase(tagProvider)) {
						st = xml.nextText();
						if (contData != null) {
							contData.put(tagProvider, st);
							chkFlg |= flgProvider;
						}
						Log.d(LOG_TAG, "xml Text : " + st);
					} else if (elementName.equalsIgnoreCase(tagTitle)) {
						st = xml.nextText();
						if (contData != null) {
							contData.put(tagTitle, st);
							chkFlg |= flgTitle;
						}
						Log.d(LOG_TAG, "xml Text : " + st);
					} else if (elementName.equalsIgnoreCase(tagStatus)) {
						st = xml.nextText();
						// Only a non-zero statusCd outside any item aborts; a "0" status, or one
						// inside an item, is just logged. On abort, the list is emptied and sorted
						// so all three buttons are hidden.
						if (contData == null && !st.equals("0")) {
							// エラー発生
							Log.d(LOG_TAG, "Error statusCd : " + st);
							// サーバエラーメッセージ表示
							putMessage(st);
							// データ格納無しでソート
							healthContentsListData = new ArrayList<Map>();
							dataSortHealthContents();
							// 終了
							return;
						} else
							Log.d(LOG_TAG, "xml Text : " + st);
					}
					break;
				case XmlPullParser.END_TAG:
					Log.d(LOG_TAG, "xml End ElementName : " + elementName);
					// Closing an item sets contData to null, so stray child tags between items
					// cannot attach to the item just finished.
					if (elementName.equalsIgnoreCase(tagHealthContents)) {
						Log.d(LOG_TAG, "xml healthContentsList End");
						if (contData != null) {
							// An item is kept only when all four child tags were seen; an item
							// without siteName, for example, is dropped.
							if(chkFlg == flgAll)
								healthContentsListData.add(contData);
						}
						contData = null;
					}
					break;
				}
			}
			// Sorting runs only after the whole document has parsed, so dspHealthContents always
			// reflects a complete reply.
			dataSortHealthContents();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * 
	 * サーバエラーメッセージ表示
	 * 
	 */
	private void putMessage(String strStatusCd) {
		// Codes 901, 101, 199 and 201 all show E02001 with the OK listener; any other code shows
		// nothing.
		if ("901".equals(strStatusCd)) {
			super.showMsg("E02001", listenOkOnly);
			return;
		}
		if ("101".equals(strStatusCd) || "199".equals(strStatusCd)
				|| "201".equals(strStatusCd)) {
			super.showMsg("E02001", listenOkOnly);
			return;
		}
	}

	/**
	 * データ復元
	 */
	private void dataRecovery() {
		// Reads the same keys dataSave writes; the numeric fields go through NumberUtil.toNumeric
		// and periodId and remainedWeight are taken as strings.
		SettingDao dao = new SettingDao(this);
		alcoholPt = NumberUtil.toNumeric(dao.getStrValue("ALCOHOL_PT"));
		exercisePt = NumberUtil.toNumeric(dao.getStrValue("EXERCISE_PT"));
		mealPt = NumberUtil.toNumeric(dao.getStrValue("MEAL_PT"));
		dentalPt = NumberUtil.toNumeric(dao.getStrValue("DENTAL_PT"));
		smokingPt = NumberUtil.toNumeric(dao.getStrValue("SMOKING_PT"));
		totalStepExp = NumberUtil.toNumeric(dao.getStrValue("TOTAL_STEP_EXP"));
		ownPoint = NumberUtil.toNumeric(dao.getStrValue("OWN_POINT"));
		periodId = dao.getStrValue("PERIOD_ID");
		remainedWeight = dao.getStrValue("REMAINED_WEIGHT");
	}

	/**
	 * データ保存
	 */
	private void dataSave() {
		// Mirror of dataRecovery; adding a persisted field means adding its key to both methods.
		SettingDao dao = new SettingDao(this);
		dao.setStrValue("ALCOHOL_PT", String.valueOf(alcoholPt));
		dao.setStrValue("EXERCISE_PT", String.valueOf(exercisePt));
		dao.setStrValue("MEAL_PT", String.valueOf(mealPt));
		dao.setStrValue("DENTAL_PT", String.valueOf(dentalPt));
		dao.setStrValue("SMOKING_PT", String.valueOf(smokingPt));
		dao.setStrValue("TOTAL_STEP_EXP", String.valueOf(totalStepExp));
		dao.setStrValue("OWN_POINT", String.valueOf(ownPoint));
		dao.setStrValue("PERIOD_ID", periodId);
		dao.setStrValue("REMAINED_WEIGHT", remainedWeight);
	}

	// ヘルスコンテンツデータをを更新日時でソート
	private void dataSortHealthContents() {
		// Insertion sort, newest first, comparing pubDate as a long, since the 14-digit
		// yyyyMMddHHmmss text sorts numerically in time order. Example: with 300, 100 already in
		// the list, 200 is not above 300 but is above 100, so it goes in at index 1, giving 300,
		// 200, 100.
		dspHealthContents = new ArrayList<Map>();
		long date;
		long date2;
		for (Map healthContents :healthContentsListData ) {
			date = Long.parseLong((String) healthContents.get(tagUpdDate));
			int cnt = dspHealthContents.size();
			int loop;
			// Because the test is a strict >, an item whose date equals an existing one goes after
			// it, keeping document order among ties; a non-numeric pubDate throws
			// NumberFormatException, which the catch in doAnalyzeHealthContents handles.
			for(loop=0; loop < cnt; loop++) {
				date2 = Long.parseLong((String) dspHealthContents.get(loop).get(tagUpdDate));
				if(date > date2) {
					dspHealthContents.add(loop, healthContents);
					break;
				}
			}
			// If no older entry was found, the loop ran to cnt and the item belongs at the end.
			if(loop == cnt) {
				dspHealthContents.add(healthContents);
			}
		}
	}

	/**
	 * 「戻る」ボタン処理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		int keycode = event.getKeyCode();
		int actioncode = event.getAction();

		// The Back key-down event still goes to super, but the key-up, where default Back handling
		// finishes the activity, is consumed here, so the task moves to the background instead.
		if (keycode == KeyEvent.KEYCODE_BACK && actioncode == KeyEvent.ACTION_UP) {

			// 「戻るボタン」でホーム画面に戻ろうとする場合、タスクバックで代替する
			moveTaskToBack(true);
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	public void showProgress() {
		// 表示中のダイアログは閉じてから作り直す(参照を失って閉じられなくならないように)
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Not cancelable, so the user waits until onTaskComplete dismisses it after both requests
		// have reported.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_mes_get_deta));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgress() {
		// Called only from onTaskComplete, after getData has created the dialog through
		// showProgress.
		progressDialog.dismiss();
	}

	// 画面項目設定値
	private void dspSettings() {

		// ポイント
		dspOwnPoint();

		// 歩数
		dspTodayWalkCnt();

		// ログインID
		dspLoginId();

		// ヘルスコンテンツ
		dspHealthContentsList();

	}

	// ポイント表示
	private void dspOwnPoint() {
		TextView ownPt = (TextView) findViewById(R.id.lblPosPoint);
		// Formats with the default locale's grouping; 12345, for example, becomes "12,345" where
		// commas group digits.
		NumberFormat nf = NumberFormat.getNumberInstance();
		ownPt.setText(nf.format(ownPoint));
	}

	// 本日の歩数表示
	private void dspTodayWalkCnt() {
		// Stays 0 when today's record is missing or its steps text does not parse, because any
		// exception is swallowed; the database is closed in every case.
		long lngSteps = 0;
		DbAccess db = new DbAccess(this);
		PedmetorDao dao = new PedmetorDao(db);
		try {
			// 本日作成データを検索
			PedmetorDto dto = dao.getDtoFromToday();
			// dtoから本日の歩数を取得
			lngSteps = Long.parseLong(dto.getSteps());
		} catch (Exception e) {
		} finally {
			db.close();
		}

		// TextViewに変換後の歩数を設定
		NumberFormat nf = NumberFormat.getNumberInstance();
		_stepCnt.setText(nf.format(lngSteps));
	}

	// ログインID表示
	private void dspLoginId() {
		String loginId = new SettingDao(this).getStrValue("LOGIN_ID");

		TextView lblLoginId = (TextView) findViewById(R.id.lblLoginId);
		lblLoginId.setText(loginId);
	}

	// ヘルスコンテンツリスト表示
	private void dspHealthContentsList() {
		// Only the three newest entries are shown; button N is visible only when the list has at
		// least N entries, and its text is the formatted date, the title, and an indented provider
		// line.
		int contSz = dspHealthContents.size();
		Map ct;
		String dt;
		String dspText;
		// Example: with two entries, buttons 1 and 2 show entries 0 and 1 and button 3 is hidden.
		if (contSz >= 1) {
			ct = dspHealthContents.get(0);
			dt = dspDateFmt.format(xmlDateFmt.parse((String) ct.get(tagUpdDate), new ParsePosition(0)));
			dspText = dt + "\n" + ct.get(tagTitle) + "\n    "
					+ getString(R.string.homeProvider) + ct.get(tagProvider);
			_btnHealthContent1.setText(dspText);
			_btnHealthContent1.setVisibility(View.VISIBLE);
		} else {
			_btnHealthContent1.setVisibility(View.GONE);
		}

		if (contSz >= 2) {
			ct = dspHealthContents.get(1);
			dt = dspDateFmt.format(xmlDateFmt.parse((String) ct.get(tagUpdDate), new ParsePosition(0)));
			dspText = dt + "\n" + ct.get(tagTitle) + "\n    "
					+ getString(R.string.homeProvider) + ct.get(tagProvider);
			_btnHealthContent2.setText(dspText);
			_btnHealthContent2.setVisibility(View.VISIBLE);
		} else {
			_btnHealthContent2.setVisibility(View.GONE);
		}

		if (contSz >= 3) {
			ct = dspHealthContents.get(2);
			dt = dspDateFmt.format(xmlDateFmt.parse((String) ct.get(tagUpdDate), new ParsePosition(0)));
			dspText = dt + "\n" + ct.get(tagTitle) + "\n    "
					+ getString(R.string.homeProvider) + ct.get(tagProvider);
			_btnHealthContent3.setText(dspText);
			_btnHealthContent3.setVisibility(View.VISIBLE);
		} else {
			_btnHealthContent3.setVisibility(View.GONE);
		}
	}

	//
	// 画面ボタン処理
	//

	// ポイント交換
	private class OnBtnPointExchange implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					PointExchangeActivity.class);

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}

	}

	// イベント中
	private class OnBtnEventOngoing implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					EventOngoingActivity.class);

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	// ヘルスコンテンツすべて見るボタン
	private class OnBtnHealthContentMore implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					HealthContentDspActivity.class);

			// Opens the full contents list page at a fixed address instead of a single item's
			// link.
			intent.putExtra(getString(R.string.intentUrlStr), "http://contents.example/fitness/showHealthContentsList.do");

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	/**
	 * Reads entry 2; the button is visible only when dspHealthContents had an entry at that index
	 * when the buttons were last drawn.
	 */
	private class OnBtnHealthContent3 implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Map contents = dspHealthContents.get(2);
			Intent intent = new Intent(HomeDspActivity.this,
					HealthContentDspActivity.class);

			intent.putExtra(getString(R.string.intentUrlStr), (String) contents.get(tagLink));

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	/**
	 * Reads entry 1 under the same visibility rule as the other content buttons.
	 */
	private class OnBtnHealthContent2 implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Map contents = dspHealthContents.get(1);
			Intent intent = new Intent(HomeDspActivity.this,
					HealthContentDspActivity.class);

			intent.putExtra(getString(R.string.intentUrlStr), (String) contents.get(tagLink));

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	/**
	 * Reads entry 0 and passes that item's link as the URL extra.
	 */
	private class OnBtnHealthContent1 implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Map contents = dspHealthContents.get(0);
			Intent intent = new Intent(HomeDspActivity.this,
					HealthContentDspActivity.class);

			intent.putExtra(getString(R.string.intentUrlStr), (String) contents.get(tagLink));

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	// 記録
	private class OnBtnRecord implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					HistoryOthActivity.class);

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	// ヘルスチェック
	private class OnBtnHealthCheck implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					HealthSettingActivity.class);

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	// 「ステップカウンタ」ボタン押下処理
	private class OnBtnStepCounter implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this,
					StepCounterActivity.class);

			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	// ステップカウンタ
	private class OnBtnStep implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeDspActivity.this, StepHisActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			HomeDspActivity.this.startActivity(intent);
		}
	}

	//
	// 以下、BroadcastReceiver関連処理
	//

	/**
	 *
	 * 歩数表示Thread
	 *
	 */
	public class ThStepDspHome extends Thread {

		/**
		 * The Handler is created in onReceive on the main thread, so it binds to the main looper;
		 * the worker thread only posts the label update back to that thread.
		 */
		Handler handler = new Handler();
		String _strSteps;

		public ThStepDspHome(String strSteps) {
			_strSteps = strSteps;
		}

		@Override
		public void run() {

			handler.post(new Runnable() {
				public void run() {
					// A STEPS value that is missing or non-numeric throws here and is ignored,
					// leaving the label unchanged.
					try {
						NumberFormat nf = NumberFormat.getNumberInstance();
						_stepCnt.setText(nf.format(Long
								.parseLong(_strSteps)));
					} catch (Exception e) {
					}
				}
			});
		}
	} // ThStepDspHome
	
	public class RcvStepsHome extends BroadcastReceiver {

		/**
		 * 受信した歩数の表示はThreadで行う。
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts without a STEPS extra are ignored; a STEPS value stored as a non-String
			// yields null here and is dropped by the display thread's catch.
			if (intent.getExtras() != null && intent.getExtras().containsKey("STEPS")) {

				try {
					String strSteps = intent.getExtras().getString("STEPS");
					Thread th = new ThStepDspHome(strSteps);
					th.start();
				} catch (Exception e) {
				}
			}
		}
	} // RcvStepsHome
}
