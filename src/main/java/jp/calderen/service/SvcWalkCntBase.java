/*
 * Runs the pedometer as a background service that only does work when the SERVICE_STATUS setting
 * is on. It keeps today's totals in the database and in a foreground notification, and once a day
 * sends the two previous days' step counts to a web API. onCreate must run first, because it
 * builds the settings DAO, the database access, the WalkCntMaster and the notification bar that
 * later calls rely on. Each start command resets the counter on a new day, then either syncs now,
 * arms a 10-minute retry or arms a next-midnight alarm. It then restarts the sensor from today's
 * stored row and calls execTask.
 */
package jp.calderen.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import jp.calderen.R;
import jp.calderen.activity.StepCounterActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.util.Calc;
import jp.calderen.util.DateUtil;
import jp.calderen.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * [ サービス ] 歩数計 ベース
 */
public abstract class SvcWalkCntBase extends Service {

	/** ログタグ */
	private static final String LOG_TAG = "NHI21.SvcWalkCntBase";

	/** 通知マネージャ */
	private static NotificationManager _ntfMgr;

	/** 通知ID（表示用バー） */
	private static int NOTIFICATION_ID = R.layout.step_counter;

	/** エラー通知ID（表示用バー） */
	private static int NOTIFICATION_ERROR_ID = R.string.serviceErrorMsg;

	/** 歩数計マスタ */
	protected static WalkCntMaster _wmToolCore;

	/** 距離（内部保持用） */
	protected static int intDistance = 0;

	/** 電力管理機能 */
	private static PowerManager powerMgr;

	/** WakeLockオブジェクト */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Returned from every onBind; its onTransact only delegates to Binder, so bound clients get no
	 * service-specific calls through it.
	 */
	protected final IBinder binder;

	/**
	 * Static and shared with the WalkCntMaster and the DAOs; created in onCreate and closed in
	 * onDestroy.
	 */
	protected static DbAccess _db;

	private StepDspBar _barStep;

	/**
	 * yyyyMMdd date captured at the last onStartCommand. It keys the row updSteps writes and
	 * becomes LAST_UPD_DATE after a full sync, so it keeps its value past midnight until the next
	 * start command.
	 */
	private String _strToday;

	/**
	 * Created in onCreate before any other use; onStartCommand and getDataTask read their flags
	 * and dates through it.
	 */
	private SettingDao _daoCfg;

	/**
	 * コンストラクタ
	 */
	public SvcWalkCntBase() {

		binder = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				return super.onTransact(code, data, reply, flags);
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {

		return this.binder;
	}

	/**
	 * Sends the values as string extras on a MY_ACTION broadcast. Any exception is ignored, so a
	 * failed broadcast cannot stop updSteps before its database write.
	 */
	protected void sendBroadcast(long lngSteps, String strCalory, String strDistance) {
		Intent broadcastIntent = new Intent();
		try {
			broadcastIntent.setAction("MY_ACTION");
			broadcastIntent.putExtra("STEPS", String.valueOf(lngSteps));
			broadcastIntent.putExtra("CALORY", strCalory);
			broadcastIntent.putExtra("DISTANCE", strDistance);
			this.getBaseContext().sendBroadcast(broadcastIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * 歩数計サービスを起動します。
	 * @param context コンテキスト
	 * @return 歩数計サービスIF
	 */
	public SvcWalkCntBase startResident(Context context) {

		// Starts SvcWalkCnt with a type extra that onStartCommand never reads; it returns the
		// calling instance, not the started service.
		Intent intent = new Intent(context, SvcWalkCnt.class);
		intent.putExtra("type", "start");
		context.startService(intent);

		return this;
	}

	/**
	 * サービス生成時処理
	 */
	public void onCreate() {
		super.onCreate();

		// WakeLock生成
		powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
		_daoCfg = new SettingDao(this);

		// The partial wake lock is taken only while the service is enabled; it keeps the CPU
		// running while the screen is off.
		if (_daoCfg.getBooValue("SERVICE_STATUS")) {
			// WakeLock取得
			wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"NHI21_SvcWalkCntBase");
			wakeLock.acquire();
		}

		// The database must exist before WalkCntMaster, which receives it. The cast makes creation
		// throw ClassCastException for any subclass other than SvcWalkCnt.
		_db = new DbAccess(this);
		// 必要なオブジェクトを生成
		_wmToolCore = new WalkCntMaster(_db, (SvcWalkCnt) this);
		_ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		_barStep = new StepDspBar();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed. A disabled
		// service returns START_NOT_STICKY and skips all the work below, including the sensor.
		int result = Service.START_STICKY;
		if (!_daoCfg.getBooValue("SERVICE_STATUS")) {
			result = Service.START_NOT_STICKY;
		} else {

			// 変数初期化
			Calendar cldToday = Calendar.getInstance();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			String strToday = fmt.format(cldToday.getTime());
			String strSvcDay = _daoCfg.getStrValue("TODAY");
			_strToday = strToday;
			String strLastUpdDay = _daoCfg.getStrValue("LAST_UPD_DATE");

			// 日付が変わっていれば歩数計をリセット
			if (!strSvcDay.equals(strToday)) {
				if (_wmToolCore != null) {
					_wmToolCore.resetCounter();
					_daoCfg.setStrValue("TODAY", strToday);
				}

			}
			// When this flag is set, today's sync is marked done without calling the API, the
			// midnight alarm is armed and the flag is cleared, so it affects one start only.
			if (_daoCfg.getBooValue("S2GEAR_COOP_EXP_FLG")) {
				_daoCfg.setStrValue("LAST_UPD_DATE", strToday);
				scheduleNextTime();
				_daoCfg.setBooValue("S2GEAR_COOP_EXP_FLG", false);
			} else {
				// Fixed-width yyyyMMdd strings compare in date order, so this is true only when no
				// sync has completed today. setup returns false with no connectivity, which arms
				// the 10-minute retry instead.
				if (strToday.compareTo(strLastUpdDay) > 0) {

					if (setup()) {
						this.upStepsDate();
					} else {
						scheduleRetry();
					}
				} else {
					scheduleNextTime();
				}
			}

			// センサー関連の処理
			SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			long lngDistance;
			long lngSteps;
			// Only the walk time needs a default here. It is parsed last, so a missing row or any
			// non-numeric field leaves all three totals at zero.
			long lngWlkTime = 0;
			try {
				PedmetorDao daoStep = new PedmetorDao(_db);
				PedmetorDto dto = daoStep.getDtoFromToday();
				lngDistance = Long.parseLong(dto.getDistance());
				lngSteps = Long.parseLong(dto.getSteps());
				lngWlkTime = Long.parseLong(dto.getWlkTime());
			} catch (Exception e) {
				lngSteps = 0;
				lngDistance = 0;
			}
			// The threshold is reloaded from SENSITIVITY on every start; doUpdThresLvl changes it
			// while the service runs.
			_wmToolCore.setThresLvl(_daoCfg.getIntValue("SENSITIVITY"));

			// Restarting from today's stored totals lets counting continue across service restarts
			// instead of starting again at zero.
			_wmToolCore.startSensor(manager, lngSteps, lngDistance, lngWlkTime, this);

			// Reached only on the enabled path, so the subclass registers itself as active only
			// after the sensor is running.
			execTask();

		}
		return result;
	}

	/**
	 * サービス停止時処理
	 */
	public void onDestroy() {
		super.onDestroy();

		// WakeLock解除(前回の生成で解放済みのものは除く)
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		// センサー解除
		if (_wmToolCore != null)
			_wmToolCore.stopSensor();
		// Only the step bar is removed; the error notification uses its own ID and stays until the
		// user taps it.
		if (_ntfMgr != null) {
			_ntfMgr.cancel(NOTIFICATION_ID);
		}
		// Closed last, after the sensor has stopped, because the static _db was opened in
		// onCreate.
		_db.close();
	}

	/**
	 * 歩数カウントの閾値レベルを変更します。
	 * @param intLvl 新しい閾値
	 */
	public void doUpdThresLvl(int intLvl) {
		// Does nothing until onCreate has built the master.
		if (_wmToolCore != null)
			_wmToolCore.setThresLvl(intLvl);
	}

	/**
	 * 次の実行時刻を発行します。<br>
	 * 翌日 0時台のランダムな分・秒にセットします。
	 */
	public void scheduleNextTime() {
		// The same component and request code 0 are used in scheduleRetry and stopResident, so
		// these calls refer to one PendingIntent. Cancel and set here replace a pending retry,
		// leaving at most one alarm pending.
		Intent intent = new Intent(getApplicationContext(), SvcWalkCnt.class);
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		// A random minute and second spread the wake-up across the first hour of the next day; for
		// example min 17 and sec 42 fire at 00:17:42.
		Random rdm = new Random();
		int min = rdm.nextInt(60);
		int sec = rdm.nextInt(60);
		// Calendarオブジェクトの生成
		Calendar cld = Calendar.getInstance();
		// Calendarに時刻を設定
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, min);
		cld.set(Calendar.SECOND, sec);
		cld.set(Calendar.MILLISECOND, 0);
		// The day is added after the time fields are set, so the alarm lands on the next day even
		// when this runs just after midnight.
		cld.add(Calendar.DATE, 1);

		// スケジューラの取得
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// アラームの登録
		am.cancel(pintent);
		// RTC_WAKEUP wakes the device; the alarm restarts the service, and onStartCommand decides
		// again whether to sync.
		am.set(AlarmManager.RTC_WAKEUP, cld.getTimeInMillis(), pintent);
	}

	/**
	 * APIリカバリーを行う為の10分後実行を設定します。
	 */
	public void scheduleRetry() {
		PendingIntent pintent = PendingIntent.getService(this, 0, new Intent(getApplicationContext(),
				SvcWalkCnt.class), 0);
		Calendar cld = Calendar.getInstance();
		// Fires 10 minutes from now and replaces a pending midnight alarm, because it shares the
		// same PendingIntent.
		cld.add(Calendar.MINUTE, 10);// 10分後
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// アラームの登録
		am.cancel(pintent);
		am.set(AlarmManager.RTC_WAKEUP, cld.getTimeInMillis(), pintent);
	}

	/**
	 * 歩数集計サービスを停止します。<br>
	 * 次回以降の起動も停止します。
	 * @param context アプリケーションコンテキスト
	 */
	public void stopResident(Context context) {
		// FLAG_UPDATE_CURRENT does not change which PendingIntent matches, so the cancel removes
		// the midnight or retry alarm before the service stops itself.
		Intent intent = new Intent(context, SvcWalkCnt.class);
		PendingIntent pintent = PendingIntent
				.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager m = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		m.cancel(pintent);// アラームをキャンセルする
		this.stopSelf();
	}

	/**
	 * 歩数カウントの結果を、DBに加算します。<br>
	 * また、画面上の歩数も更新します。
	 * @param lngSteps DBに登録されている歩数 + WalkCounterが保持する歩数
	 * @param lngDistance
	 * @param lngWlkTime
	 * @throws Exception
	 */
	public void updSteps(long lngSteps, long lngDistance, long lngWlkTime) throws Exception {
		// Writes the given totals to today's row as they are, without adding to them. The
		// notification and broadcast go out before the write, so they show the new values even
		// when updDto throws and the exception is rethrown.
		PedmetorDao dao = new PedmetorDao(_db);
		PedmetorDto dto = new PedmetorDto();
		dto.setDay(_strToday);
		dto.setSteps(String.valueOf(lngSteps));
		dto.setWlkTime(String.valueOf(lngWlkTime));
		dto.setDistance(String.valueOf(lngDistance));
		// The same display strings for distance and calories feed both the notification bar and
		// the broadcast.
		Calc calSteps = new Calc(this, lngSteps, lngDistance, lngWlkTime);

		_barStep.run(lngSteps, calSteps.getDistanceForDsp(), calSteps.getKCaloryForDsp());
		this.sendBroadcast(lngSteps, calSteps.getKCaloryForDsp(), calSteps.getDistanceForDsp());

		try {
			dao.updDto(dto);
		} catch (Exception ex) {
			throw ex;
		} finally {
			// 廃棄処理無し
		}
	}

	/**
	 * 歩数登録日付を更新します。
	 */
	private void upStepsDate() {
		try {
			// The network calls run in doInBackground; these catches only see errors from starting
			// the task, not from the task itself.
			new getDataTask().execute();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "upStepsDate");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG, "upStepsDate");
			e.printStackTrace();
		} finally {
			// 廃棄処理無し
		}
	}

	/**
	 * エラー通知します
	 */
	private void noticeError() {
		// The fixed NOTIFICATION_ERROR_ID makes repeated failures replace one notification instead
		// of stacking, and FLAG_AUTO_CANCEL removes it on tap.
		NotificationManager ntfMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String strShowText = getResources().getString(R.string.serviceErrorMsg);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		NotificationCompat.Builder bldNotify = new NotificationCompat.Builder(this);
		bldNotify.setTicker("歩数計");
		bldNotify.setContentTitle("歩数計");
		bldNotify.setContentText(strShowText);
		bldNotify.setSmallIcon(R.drawable.icon);
		bldNotify.setWhen(System.currentTimeMillis());
		bldNotify.setContentIntent(contentIntent);
		bldNotify.build();
		Notification ntf = bldNotify.build();
		ntf.flags = Notification.FLAG_AUTO_CANCEL;
		ntfMgr.notify(NOTIFICATION_ERROR_ID, ntf);
	}

	/**
	 * 歩数APIを実行します
	 * @param dateStr yyyyMMdd形式の日付文字列
	 * @param accountId アカウントID
	 * @param year 歩数を取得したい登録年
	 * @param month 歩数を取得したい登録月
	 * @param day 歩数を取得したい登録日
	 * @return 成功：true, 失敗:false
	 */
	private boolean connectApi(String dateStr, String accountId, int year, int month, int day) {
		boolean result;
		try {
			PedmetorDao dao = new PedmetorDao(_db);
			PedmetorDto dto = dao.getDtoFromDay(dateStr);
			String dbDay = dto.getDay();
			// A day with no stored row counts as success, so it cannot block the sync; rows
			// already carrying upd flag 1 are skipped the same way.
			if (dbDay == null || dbDay.length() == 0) {
				Log.i(LOG_TAG, dateStr + " : no data");
				result = true;
			} else {
				if (1 != dto.getUpdFlg()) {
					String step = dto.getSteps();
					// Step strings longer than five characters are capped before sending; for
					// example 123456 is sent as 99999.
					if (step != null && step.length() > 5) {
						step = "99999";
					}
					// クエリに埋め込むためエンコードする
					String encAccountId = accountId == null ? null : URLEncoder.encode(accountId, "UTF-8");
					// Only the account ID is URL-encoded, and a null ID becomes the text null.
					// Year, month and day are sent unpadded, for example month=3.
					String params = "regiSteps?accountId=" + encAccountId + "&year=" + year + "&month="
							+ month + "&day=" + day + "&steps=" + step + "&autoFlg=1";
					URI uri = new URI("https://fitness.example/services/WebService/"
							+ params);
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					get.setURI(uri);
					HttpResponse res = client.execute(get);
					BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity()
							.getContent(), "UTF-8"));
					StringBuffer xmlBuffer = new StringBuffer();
					String strLine = "";

					// Each line is trimmed and joined without separators, which drops the
					// whitespace between tags before parsing.
					while ((strLine = reader.readLine()) != null) {
						xmlBuffer.append(strLine.trim());
					}
					client.getConnectionManager().shutdown();

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = Xml.newPullParser();
					xpp.setInput(new StringReader(xmlBuffer.toString()));
					// Only a response that passes doAnalyze sets upd flag 1, so a failed day is
					// sent again on the next sync. The early return skips the database update.
					if (!this.doAnalyze(xpp)) {
						Log.e(LOG_TAG, dateStr + " : doAnalyze false");
						return false;
					} else {
						// update DB
						dto.setUpdFlg(1L);
						dao.updDto(dto);
						result = true;
						Log.i(LOG_TAG, dateStr + " : update success");
					}
				} else {
					result = true;
					Log.i(LOG_TAG, dateStr + " : already update");
				}
			}
		} catch (URISyntaxException e) {
			result = false;
			Log.e(LOG_TAG, "connectApi");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			result = false;
			Log.e(LOG_TAG, "connectApi");
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			Log.e(LOG_TAG, "connectApi");
			e.printStackTrace();
		} catch (SQLException e) {
			result = false;
			Log.e(LOG_TAG, "connectApi");
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			Log.e(LOG_TAG, "connectApi");
			e.printStackTrace();
		}

		// Any exception, including database or encoding errors, becomes false, which getDataTask
		// handles the same way as a rejected request.
		return result;
	}

	/**
	 * 歩数API、レスポンスXMLを解析します。
	 * @param xml 歩数APIレスポンス
	 * @return 成功：true, 失敗:false
	 */
	private boolean doAnalyze(XmlPullParser xml) {
		int eventType;
		String elementName;
		String strValue;
		boolean result = false;
		try {
			eventType = xml.getEventType();

			// Walks every event to the end of the document; only statusCd start tags are
			// inspected, and all other tags and text are passed over.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				elementName = xml.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.equals("statusCd")) {
						strValue = xml.nextText();
						// True only when a statusCd element is "0". Another statusCd, a response
						// without statusCd and parse errors yield false.
						if (!"0".equals(strValue)) {
							Log.e(LOG_TAG, "doAnalyze statusCd : " + strValue);
							return false;
						}
						result = true;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
				}

				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
			result = false;
			Log.e(LOG_TAG, "doAnalyze");
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			Log.e(LOG_TAG, "doAnalyze");
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			Log.e(LOG_TAG, "doAnalyze");
			System.out.println(e.toString());
		}
		return result;
	}

	/**
	 * With no connectivity this sleeps two seconds on the calling thread. onStartCommand calls it
	 * on the main thread, so the start is delayed by that much.
	 */
	protected boolean setup() {
		boolean res = true;
		if (!NetworkUtil.hasConnectivity(this)) {
			res = false;
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException ex) {
				Log.e(LOG_TAG, "setup");
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Empty hooks, called from getDataTask's completion and cancellation callbacks.
	 */
	public void onTaskComplete() {}

	private void onTaskCancel() {}

	public class getDataTask extends AsyncTask<String, Integer, Object> {
		@Override
		protected Object doInBackground(String... params) {
			// params is ignored; both days come from the current clock. MONTH is zero-based, hence
			// the +1, and adding -1 day rolls back across months and years, for example from the
			// 1st to the previous month's last day.
			String accountId = _daoCfg.getStrValue("ACCOUNT_ID");
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, -1);
			String yesterDay = DateUtil.formatToStringHosu(cal.getTime());
			int yYear = cal.get(Calendar.YEAR);
			int yMonth = cal.get(Calendar.MONTH) + 1;
			int yDay = cal.get(Calendar.DAY_OF_MONTH);
			cal.add(Calendar.DATE, -1);
			String dayBeforeYesterday = DateUtil.formatToStringHosu(cal.getTime());
			int dbyYear = cal.get(Calendar.YEAR);
			int dbyMonth = cal.get(Calendar.MONTH) + 1;
			int dbyDay = cal.get(Calendar.DAY_OF_MONTH);

			// Yesterday is tried first, and the day before only if that succeeds. Either failure
			// shows the error notification and arms a retry, and LAST_UPD_DATE advances only when
			// both succeed. A day missed once is retried as the day before on the next date.
			if (!connectApi(yesterDay, accountId, yYear, yMonth, yDay)) {
				Log.e(LOG_TAG, yesterDay + " : update false");
				noticeError();
				scheduleRetry();
			} else if (!connectApi(dayBeforeYesterday, accountId, dbyYear, dbyMonth, dbyDay)) {
				Log.e(LOG_TAG, dayBeforeYesterday + ":update false");
				noticeError();
				scheduleRetry();
			} else {
				_daoCfg.setStrValue("LAST_UPD_DATE", _strToday);
				scheduleNextTime();
			}

			return null;
		}

		/**
		 * [API] 終了に行う処理をオーバライドします。
		 * @param result 処理結果
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Wrap-up processing
			onTaskComplete();
		}

		/**
		 * [API] 中止時に行う処理をオーバライドします。
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Wrap-up processing for cancellation
			onTaskCancel();
		}

	}

	/**
	 * [ サービス実行 ] 歩数計実行
	 */
	private class StepDspBar {

		/** フォーマッタ */
		final MessageFormat fmtMsg = new MessageFormat("{0}歩\u3000 {1}Km\u3000{2}kcal");

		/** 画面遷移先記述用 */
		PendingIntent contentIntent;

		/** 歩数 */
		private long lngSteps;

		private String strDistance;

		private String strCalory;

		private Notification ntf;

		/**
		 * コンストラクタ<br>
		 * 通知タップ時に歩数計画面を起動するインテントの設定を行います。
		 */
		public StepDspBar() {
			Intent intent = new Intent(SvcWalkCntBase.this, StepCounterActivity.class);
			contentIntent = PendingIntent.getActivity(SvcWalkCntBase.this, 0, intent, 0);

		}

		/**
		 * [API] ステップバー表示を開始します。
		 * @param lngSteps1 歩数
		 */
		public void run(long lngSteps1, String strDistance1, String strCalory1) {

			// These fields hold the values from the last call. The posted Runnable reads them
			// later, so a quick second call can replace them before an earlier post runs.
			lngSteps = lngSteps1;
			strDistance = strDistance1;
			strCalory = strCalory1;
			// ThNotify's Handler is created in its field initializer on the calling thread, so the
			// notification work runs on that thread's Looper. The new thread only posts it, and
			// the caller must therefore have a Looper.
			Thread th = new ThNotify();
			th.start();
		}

		/**
		 * スレッド制御
		 */
		private class ThNotify extends Thread {

			/** ハンドラー */
			Handler handle = new Handler();

			/**
			 * コンストラクタ
			 */
			public ThNotify() {

			}

			/**
			 * [API] スレッド実行
			 */
			@Override
			public void run() {
				handle.post(new Runnable() {
					@Override
					public void run() {
						// MessageFormat formats the long with locale grouping; for example 12345
						// steps show as 12,345 in an English locale.
						String strShowText = fmtMsg.format(new Object[] { lngSteps, strDistance,
								strCalory });

						NotificationCompat.Builder bldNotify = new NotificationCompat.Builder(
								SvcWalkCntBase.this);
						bldNotify.setTicker("歩数計");
						bldNotify.setContentTitle("歩数計");
						bldNotify.setContentText(strShowText);
						bldNotify.setSmallIcon(R.drawable.icon);
						bldNotify.setWhen(System.currentTimeMillis());
						bldNotify.setContentIntent(contentIntent);
						bldNotify.build();
						ntf = bldNotify.build();
						// With a fixed NOTIFICATION_ID and FLAG_NO_CLEAR, each update replaces one
						// persistent foreground step bar, which onDestroy cancels by the same ID.
						ntf.flags = Notification.FLAG_NO_CLEAR;
						SvcWalkCntBase.this.startForeground(NOTIFICATION_ID, ntf);
					}
				});
			}
		}

	}

	/**
	 * [ API ] サービス開始後の処理を実装します。
	 */
	protected abstract void execTask();

}
