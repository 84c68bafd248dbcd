/*
 * Backs a screen that shows today's steps, distance and calories, switches step counting on or
 * off, and lets the user tune sensitivity and register a step width. onResume registers a receiver
 * for "MY_ACTION" broadcasts, fills the screen from today's stored record and settings, then asks
 * the server for the stored step width. The toggle writes SERVICE_STATUS before starting or
 * stopping counting, and the step-width button validates, saves and sends the value on a
 * background thread. A shared _isInProcess flag pairs each progress dialog shown with one
 * dismissal, made on an error path or in onTaskComplete.
 */
package jp.calderen.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.List;

import jp.calderen.Connect;
import jp.calderen.Defn;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.service.SvcStepCounter;
import jp.calderen.service.SvcWalkCnt;
import jp.calderen.util.Calc;
import jp.calderen.util.DspMsgBase.DialogListener;
import jp.calderen.util.NetworkUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * 歩数表示画面
 * 歩数カウントサービスのON/OFF
 * 歩幅設定
 * @see BaseActivity
 */
public class StepCounterActivity extends BaseActivity implements OnCheckedChangeListener {
	/**
	 * Range 0 to 100, set in doSetDspData; the value is saved only when the finger is released.
	 */
	private SeekBar _barThreshold1;		// シークバーViewオブジェクト

	/**
	 * Created once in onCreateDsp and used by ThSvcOn and the seek bar listener.
	 */
	private SvcWalkCnt _svc;				// サービスオブジェクト
	private ToggleButton _btnSvcOnOff;		// ON/OFFスイッチ

	private TextView _lblCounter;		// 歩数表示ラベル
	private TextView _lblDistance;		// 距離表示ラベル
	private TextView _lblCaroly;		// kcal表示ラベル
	
	/**
	 * Non-null while registered; onResume registers only when it is null, so repeated resumes
	 * never register a second receiver.
	 */
	private RcvSteps _rsvSteps = null;	// 歩数通知レシーバオブジェクト
	private TextView _txtStepWidth;		// 歩幅Viewオブジェクト
	private Button _btnEditStepWith;	// 歩幅登録ボタン

	/**
	 * Rebuilt on every doSetDspData and nulled in onDestroy; background threads read it, so it
	 * must be set before they run.
	 */
	private SettingDao _daoCfg;			// 設定データアクセス用オブジェクト

	/**
	 * Set only in setHohabaApi on the offline path, just before ThSvcApiOn starts and reads it.
	 */
	private SvcStepCounter _svcApi;			// サービスオブジェクト

	/**
	 * Holds the latest UpdStepWidth thread so that onDestroy can reach it.
	 */
	private Thread _th = null;		// スレッドオブジェクト

	private ProgressDialog progressDialog;	// 進捗ダイアログオブジェクト
	/**
	 * True while a dialog from showProgress is up; every show and dismiss checks it, so the dialog
	 * opens once and closes once.
	 */
	private boolean _isInProcess = false;			// データ更新中フラグ

	/** リスナー(OKのみ) */
	private DialogListener listenOkOnly = new DialogListener() {
		public void onOkClick() {
			// 遷移しない
		}
		public void onCancelClick() {}
	};

	/**
	 * レイアウトセット
	 */
	public void onSetLayout() {
		super.setContentView(R.layout.step_counter);
	}

	/**
	 * 画面初期設定
	 */
	@Override
	public void onCreateDsp() {

		setContentView(R.layout.step_counter);

		this._btnSvcOnOff = (ToggleButton) this.findViewById(R.id.btnSvcOnOff);
		this._btnSvcOnOff.setOnCheckedChangeListener(this);
		this._svc = new SvcWalkCnt();				// ここ要検討

		this._lblCounter = (TextView) this.findViewById(R.id.lblStepCounts);
		this._lblDistance = (TextView) this.findViewById(R.id.lblDistance);
		this._lblCaroly = (TextView) this.findViewById(R.id.lblCalory);

		SensorManager manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// An empty list means no step counter sensor, and only then do the sensitivity label and
		// bar stay visible.
		List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_STEP_COUNTER);

		// 歩数センサーがある場合は以下の箇所は無用
		if (sensors.size() > 0) {
			findViewById(R.id.lblDsp307).setVisibility(View.INVISIBLE);

			findViewById(R.id.sensibility).setVisibility(View.INVISIBLE);
		}

		// テキストサイズの設定
		setViewAllTextSize(findViewById(R.id.StepCounterLayout));
	}

	/**
	 * 再開
	 */
	@Override
	public void onResume(){
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MY_ACTION");

		// The receiver is registered here rather than in onCreateDsp, so it is live only between a
		// resume and onDestroy.
		if (this._rsvSteps == null) {
			this._rsvSteps = new RcvSteps();
			registerReceiver(this._rsvSteps,intentFilter);
		}
		// doSetDspData opens the progress dialog and the reply to getHohabaApi closes it in
		// onTaskComplete. With no connectivity, getHohabaApi closes it at once.
		doSetDspData();
		getHohabaApi();
	}

	/**
	 * 終了
	 */
	@Override
	public void onDestroy() {

		// 歩数通知を受け取るレシーバクラスを削除する
		if (this._rsvSteps != null) {
			// Cleared so that the null check in onResume can register a fresh receiver.
			unregisterReceiver(this._rsvSteps);
			this._rsvSteps = null;
		}

		super.onDestroy();

		// スレッド停止
		if( (_th != null) && (_th.isAlive() == true) ){
			// UpdStepWidth overrides interrupt with an empty body, so a running update still
			// finishes.
			_th.interrupt();
		}

		this._daoCfg = null;

	}

	/**
	 * 画面項目にデータをセットするメソッド
	 */
	private void doSetDspData() {

		// プログレスバーを起動する
		if (!_isInProcess) {
			// Only the first caller opens a dialog; the flag stops a second one from being stacked
			// on top.
			showProgress();
			_isInProcess = true;
		}

		// データベースオブジェクト生成
		DbAccess db =  new DbAccess(this);
		this._daoCfg = new SettingDao(this);
		PedmetorDao dao = new PedmetorDao(db);

		String strSteps = "0" ;		// 歩数
		long lngWlkTime = 0L;		// 歩行時間
		long lngDistance = 0L;		// 歩行距離
		long lngSteps = 0L;			// 歩数
		try {
			// Any exception while reading or parsing leaves unparsed values at 0 and resets
			// strSteps, which may already hold the record's text. If steps parse but walk time
			// fails, lngSteps keeps its value while the label shows "0".
			PedmetorDto dto =  dao.getDtoFromToday();

			// データがあれば、取出
			strSteps = dto.getSteps();
			String strDistance = dto.getDistance();
			String strWlkTime = dto.getWlkTime();

			lngSteps = Long.parseLong(strSteps);
			lngWlkTime = Long.parseLong(strWlkTime);
			lngDistance = Long.parseLong(strDistance);

		}catch(Exception e) {
			strSteps = "0";
		}finally {
			// Runs in finally so the database closes even when the read fails.
			db.close();
		}

		//取出データから歩行距離とkcalを算出
		Calc cal = new Calc(this,lngSteps,lngDistance,lngWlkTime);

		// 歩数、距離、kcalを画面にセット
		this._lblCounter.setText(strSteps);
		this._lblDistance.setText(cal.getDistanceForDsp());
		this._lblCaroly.setText(cal.getKCaloryForDsp());

		// 歩数検出スイッチのセットアップ
		this._btnSvcOnOff = (ToggleButton) this.findViewById(R.id.btnSvcOnOff);
		// The listener is attached before setChecked, so checking a toggle that was not yet
		// checked fires onCheckedChanged. That restarts counting after a resume when
		// SERVICE_STATUS is true.
		this._btnSvcOnOff.setOnCheckedChangeListener(this);

		// DBから設定値を取得
		if (this._daoCfg.getBooValue("SERVICE_STATUS")) {
			this._btnSvcOnOff.setChecked(true);
		}

		// 感度設定シークバーのセットアップ
		this._barThreshold1 = (SeekBar) findViewById(R.id.barThreshold);
		this._barThreshold1.setMax(100);

		// 感度設定シークバーに設定値をセットします
		this._barThreshold1.setProgress(this._daoCfg.getIntValue("SENSITIVITY"));
		// The secondary progress marks the default sensitivity behind the user's current value.
		this._barThreshold1.setSecondaryProgress(this._daoCfg.getIntValue("SENSITIVITY_DEFAULT"));

		this._barThreshold1.setOnSeekBarChangeListener(new TrackingEventListner());

		// 歩幅フォームにセットアップ
		this._txtStepWidth = (TextView) findViewById(R.id.txtStepWidth);
		InputFilter[] fil = new InputFilter[1];
		// Three characters are enough for the 30 to 300 range enforced in chkInput.
		fil[0] = new LengthFilter(3);
		this._txtStepWidth.setFilters(fil);

		// 設定値を歩幅に表示します
		this._txtStepWidth.setText(this._daoCfg.getStrValue("STEPWIDTH"));

		// 歩数履歴ボタンのセットアップ
		Button btnStepHis = (Button) findViewById(R.id.btnStepHistory);
		btnStepHis.setOnClickListener(new OnBtnStepHis());

		// 歩幅登録ボタンのセットアップ
		this._btnEditStepWith = (Button) findViewById(R.id.btnEditStepWidth);
		this._btnEditStepWith.setOnClickListener(new OnBtnEditStepWith());
	}

	/**
	 * スイッチトグル時の処理
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// 設定データアクセスオブジェクトの生成
		SettingDao daoCfg =  new SettingDao(this);
		// Writes go through this local DAO, while the weight check below reads the shared _daoCfg.
		if (isChecked) {

			// 体重が入力されていない場合
			if (this._daoCfg.getWeight() <= 0) {

				DialogListener Listener = new DialogListener() {
					public void onOkClick() {
						// 再表示時STARTするので、ここでは何もしません
					}
					public void onCancelClick() {}
				};
				super.showMsg("E03003", Listener);
			} else {		// 体重が入力されている場合、データベースへ処理状態ステータスを「開始中」にします

				try {
					// The status is stored before the thread starts, so a later resume re-checks
					// the toggle from it.
					daoCfg.setBooValue("SERVICE_STATUS", true);
				} catch (Exception e) {
					// Unchecking here calls this method again with false, which stores the stopped
					// status and stops the service; the service is then not started.
					buttonView.setChecked(false);
					return;
				}

				// 歩カウントサービス開始スレッド起動
				Thread th = new ThSvcOn();
				// ThSvcOn checks the weight again on its own thread before it starts the service.
				th.start();
			}
		} else {

			// A failed write is ignored, and the service is stopped whatever the outcome.
			try {
				// データベースへ処理状態ステータスを「停止中」にします
				daoCfg.setBooValue("SERVICE_STATUS", false);

			} catch (Exception e) {
			}

			// サービスの停止
			SvcWalkCnt.stopResidentIfActive(this);
		}
	}

	/**
	 * 歩幅登録APIサービス起動スレッド
	 */
	private class ThSvcApiOn extends Thread{

		private DialogListener Listener = new DialogListener() {
			public void onOkClick() {}
			public void onCancelClick() {}
		};

		public ThSvcApiOn() {}
		/**
		 * Runs the start off the UI thread; _svcApi is assigned by setHohabaApi before this thread
		 * is started.
		 */
		public void run() {

			// 歩カウントAPIサービスを起動する
			_svcApi.startResident(StepCounterActivity.this);
		}
	}

	/**
	 * 歩カウントサービス起動スレッド
	 */
	private class ThSvcOn extends Thread{

		private DialogListener Listener = new DialogListener() {
			public void onOkClick() {}
			public void onCancelClick() {}
		};

		public ThSvcOn() {}
		public void run() {

			// Re-reads the weight at run time, since the settings may have changed after the
			// toggle was pressed.
			if (chkSetting()) {

				// 歩カウントサービスを起動する
				_svc.startResident(StepCounterActivity.this);
			}
		}

		/**
		 * データベース登録されている設定値情報を取得
		 */
		public boolean chkSetting() {
			boolean booRtn = false;

			// 体重を確認
			if (_daoCfg.getWeight() > 0) {
				booRtn = true;
			} else {
				StepCounterActivity.super.showMsg("E03003", Listener);
			}
			return booRtn;
		}
	}

	/**
	 * 画面表示するスレッド
	 */
	public class ThStepDsp extends Thread {

		String _strSteps;
		String _strDistance;
		String _strCaroly;
		/**
		 * Built in the constructor, which runs inside onReceive on the main thread, so the posted
		 * Runnable updates the labels on the main thread.
		 */
		Handler handler = new Handler();
		public ThStepDsp(String strSteps,String strDistance,String strCaroly) {
			this._strSteps    = strSteps;
			this._strDistance = strDistance;
			this._strCaroly   = strCaroly;
		}

		@Override
		public void run() {

			handler.post(new Runnable() {

				@Override
				public void run() {

					// Failures while setting the labels are swallowed, and a broadcast that fails
					// to display is dropped.
					try {
						_lblCounter.setText(_strSteps);
						_lblDistance.setText(_strDistance);
						_lblCaroly.setText(_strCaroly);
					}catch(Exception e) {
					}
				}
			});
		}
	}

	/**
	 * ブロードキャストのレシーバクラス
	 * 歩数、距離、カロリー値を画面に表示する
	 */
	public class RcvSteps extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only broadcasts carrying STEPS are shown, and CALORY and DISTANCE are read from the
			// same bundle.
			if (intent.getExtras().containsKey("STEPS")) {
				try {
					// レシーバのbundle取得
					Bundle bundle = intent.getExtras();
					// 歩数、距離、カロリーを変数にセット
					String strSteps = bundle.getString("STEPS");
					String strCalory = bundle.getString("CALORY");
					String strDistance = bundle.getString("DISTANCE");
					// 変数を画面表示スレッドに渡し表示させる
					Thread th = new ThStepDsp(strSteps,strDistance,strCalory);
					th.start();
				}catch(Exception e) {
				}
			}
		}
	}

	/**
	 * 歩幅登録ボタン
	 */
	public class OnBtnEditStepWith implements OnClickListener {

		/**
		 * 歩数登録メソッド
		 */
		@Override
		public void onClick(View v) {
			if (!_isInProcess) {
				showProgress();
				_isInProcess = true;
			}
			// 更新用のスレッドクラスを実行
			_th = new UpdStepWidth();
			// The reference is kept in _th so that onDestroy can reach the running update.
			_th.start();
		}

		/**
		 * 歩幅登録スレッド
		 */
		public class UpdStepWidth extends Thread {

			@Override
			public void interrupt () {}

			@Override
			public void run () {

				// An empty result means chkInput has already shown a message, so only the dialog
				// is closed here.
				String strStepWidth = chkInput();
				if (strStepWidth.length() <= 0) {
					if (_isInProcess) {
						dismissProgress();
						_isInProcess = false;
					}
				} else {
					if (!update(strStepWidth)) {
						if (_isInProcess) {
							dismissProgress();
							_isInProcess = false;
						}
						return;
					}

					// True means the request was sent and onTaskComplete closes the dialog. False
					// means offline or a ParseException, and the dialog is closed here unless
					// setHohabaApi already closed it.
					boolean isFlg = setHohabaApi();
					if (!isFlg) {
						if (_isInProcess) {
							dismissProgress();
							_isInProcess = false;
						}
					}
				}
			}

			/**
			 * データ更新処理
			 */
			public boolean update(String strStepWidth) {
				boolean booRtn = true;

				// update always returns true, so a saved value always goes on to setHohabaApi.
				_daoCfg.setStrValue("STEPWIDTH", strStepWidth);

				return booRtn;
			}

			/**
			 * 入力値チェック
			 */
			private String chkInput () {
				String strStepWidth  = _txtStepWidth.getText().toString().trim();

				// NULLチェック
				if (strStepWidth.length() == 0) {

					DialogListener listener = new DialogListener() {
						public void onOkClick() {}
						public void onCancelClick() {}
					};
					showMsg("E03001", listener);
					return "";
				}
				// 歩幅が範囲外の場合
				else {

					int intStepWidth = Integer.parseInt(strStepWidth);
					// Accepts 30 to 300 inclusive: "29" shows E03002 and "30" passes, and a
					// three-digit entry such as "999" is also rejected.
					if ((intStepWidth > 300) || (intStepWidth < 30)) {

						DialogListener listener = new DialogListener() {
							public void onOkClick() {}
							public void onCancelClick() {}
						};
						showMsg("E03002", listener);
						return "";
					}
				}
				return strStepWidth;
			}
		}
	}

	/**
	 * 歩数履歴ボタン
	 */
	public class OnBtnStepHis implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(StepCounterActivity.this, StepHisActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
	}

	/**
	 * 歩幅登録APIの呼び出し
	 */
	private boolean setHohabaApi() {

		boolean isChk = false;
		try {

			boolean isConnectivity = NetworkUtil.hasConnectivity(this);
			// SEND_FLG is "0" when the phone is online and "1" when offline.
			_daoCfg.setStrValue("SEND_FLG", (isConnectivity) ? "0" : "1");
			if (!isConnectivity) {

				// Offline, the value is not sent here; SvcStepCounter is started on a background
				// thread, E0Z003 is shown and false is returned.
				_svcApi = new SvcStepCounter();

				// スレッドを立てて、サービスを起動する
				ThSvcApiOn th = new ThSvcApiOn();
				th.start();

				super.showMsg("E0Z003", listenOkOnly);

			} else {
				SettingDao daoCfg = new SettingDao(this);
				String strId = daoCfg.getStrValue("ACCOUNT_ID");
				String strHohaba = _txtStepWidth.getText().toString().trim();

				Connect con = new Connect();
				// Sends the account id and the trimmed field text; the server's reply is handled
				// as TASK_HOHABA_SET in onTaskComplete.
				con.prepare(this,TaskCode.TASK_HOHABA_SET).execute("regiStepWidth?accountId="+strId+"&stepWidth="+strHohaba);
				isChk = true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
			if (_isInProcess) {
				dismissProgress();
				_isInProcess = false;
			}
		}
		return isChk;
	}

	/**
	 * 歩幅想起
	 */
	private void getHohabaApi() {

		try {

			// Offline, ERR_CONNECT goes to putMessage, which shows E0Z002, and the dialog is
			// closed at once.
			if (!NetworkUtil.hasConnectivity(this)) {

				// エラーメッセージ表示
				this.putMessage(Defn.ERR_CONNECT);
				if (_isInProcess){
					dismissProgress();
					_isInProcess = false;
				}
			} else {

				SettingDao daoCfg = new SettingDao(this);
				String strId = daoCfg.getStrValue("ACCOUNT_ID");

				Connect con = new Connect();
				// The reply arrives as TASK_HOHABA_GET and fills the step width field through
				// setDispHohaba.
				con.prepare(this, TaskCode.TASK_HOHABA_GET).execute("getStepWidth?accountId="+strId);
			}
		} catch (ParseException e) {

			if (_isInProcess) {
				dismissProgress();
				_isInProcess = false;
			}
			e.printStackTrace();
		}
	}

	/**
	 * APIから返ってきたXMLを解析して画面表示させる
	 */
	@Override
	public void onTaskComplete(Object result, TaskCode code) {

		// A null result skips parsing, but the dialog below is still closed in every case.
		if(result != null) {
			// XML解析オブジェクト
			XmlPullParser xml = null;

			// XML解析のタグ名を判断する
			switch (code) {
				case TASK_HOHABA_SET:

					xml = (XmlPullParser)result;
					setHohaba(xml);
					break;

				case TASK_HOHABA_GET:

					xml = (XmlPullParser)result;
					setDispHohaba(xml);
					break;
				default:
					break;
			}
		}
		if (_isInProcess) {
			dismissProgress();
			_isInProcess = false;
		}
	}

	/**
	 * 歩幅更新処理（XML解析 タグ名「statusCd」）
	 */
	private boolean setHohaba(XmlPullParser xml) {

		boolean isChk = false;
		try {
			int eventType = xml.getEventType();

			// A reply without a statusCd tag (a server error) shows E0Z001.
			String strStatusCd = "";
			// Walks every parser event and keeps the text of the last statusCd start tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String elementName = xml.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (elementName.equals("statusCd")) 	{ strStatusCd = xml.nextText(); }
						break;
				}
				eventType = xml.next();
			}
			// The code picks the message: "0" shows I00001, "102" shows E03004 and any other code
			// shows E0Z001.
			putMessage(strStatusCd);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return isChk;
	}

	/**
	 * 歩幅想起処理　（XML解析 タグ名「statusCd」「stepWidth」）
	 */
	private void setDispHohaba(XmlPullParser xml) {

		try {
			int eventType = xml.getEventType();

			// Defaults to "0", so a reply that has no statusCd shows no message.
			String strStatusCd = "0";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String elementName = xml.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (elementName.equals("statusCd")) 	{ strStatusCd = xml.nextText(); }
						else if (elementName.equals("stepWidth")) { _txtStepWidth.setText(xml.nextText()); }
						break;
				}
				eventType = xml.next();
			}

			// Success is silent; for example a statusCd of "102" shows E03004.
			if (!"0".equals(strStatusCd)) {
				putMessage(strStatusCd);
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * 取得したステータスコードに応じたメッセージを表示させる
	 */
	private void putMessage(String strStatusCd) {
		// ERR_CONNECT is not a server code. getHohabaApi passes it when there is no connectivity.
		if ("0".equals(strStatusCd)) {
			super.showMsg("I00001", listenOkOnly);
		} else if ("102".equals(strStatusCd)) {
			super.showMsg("E03004", listenOkOnly);
		} else if (Defn.ERR_CONNECT.equals(strStatusCd)) {
			super.showMsg("E0Z002", listenOkOnly);
		} else {
			super.showMsg("E0Z001", listenOkOnly);
		}
	}

	/**
	 * プログレスダイアログの表示
	 */
	public void showProgress() {

		// Creates a new dialog on each call and replaces the reference; callers guard with
		// _isInProcess so that none is left open.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_mes_get_deta));
		// The dialog cannot be cancelled, so it stays until dismissProgress runs.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * プログレスダイアログの表示解除
	 */
	public void dismissProgress() {
		// Closes only the dialog that progressDialog currently refers to.
		progressDialog.dismiss();
	}

	/**
	 * シークバーの値をリスナーで取得して保存
	 */
	private class TrackingEventListner implements OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}

		/**
		 * タッチが離された場合
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			// Read only when the finger lifts, so dragging the bar causes no writes.
			int intThresLvl = seekBar.getProgress();

			new SettingDao(StepCounterActivity.this).setIntValue("SENSITIVITY",intThresLvl);

			// Passes the new level to the running counter as well as saving it, so it takes effect
			// without a restart.
			_svc.setThresLvl(intThresLvl);
		}

	}
}
