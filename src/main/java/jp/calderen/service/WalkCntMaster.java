/*
 * Counts steps and adds up walking distance and time. It prefers the hardware step counter and
 * falls back to a heuristic over accelerometer samples. The constructor seeds the totals from
 * today's stored record; startSensor then overwrites them with the caller's values and registers
 * this object as listener, and stopSensor unregisters it. Each counted step adds the STEPWIDTH
 * setting to the distance and pushes the totals to the service through updSteps. The wake lock
 * fields are static, so all instances share them.
 */
package jp.calderen.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.Date;
import java.util.List;

import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;

public class WalkCntMaster  implements SensorEventListener {

	private static final String LOG_TAG = "NHI21.WalkCntMaster";
    private static PowerManager pm;
    private static PowerManager.WakeLock wl ;

    // カウント中フラグ
	boolean _isCount = true;

	// 歩数カウンター
    long _lngSteps = 0;

    // 前回のセンサ値
	private float _oldx = 0;
	private float _oldy = 0;
	private float _oldz = 0;

    // 変化量
 	private float _dx = 0;
 	private float _dy = 0;
 	private float _dz = 0;

	/** センサーマネージャー */
	private SensorManager manager;

	/** ベクトルの閾値 */
	private final long DBL_THRES_INIT = 12;

	/** 前回の本カウント時間と比較する要注意時間 */
	private final long DBL_THRES_TIME = 1000;

	boolean _isVectorUp = true;

	/** 旧ベクトルのサイズ */
	double oldVectorSize = 0;

	/** ベクトル合計の保管用 */
	double vectorSize = 0;
	double picupVectorSize = 0;

	/** 変化時刻の保管 */
	long changeTime = 0;

	/** 歩行時間 */
	long _lngWlkTime = 0;

	/** 歩行距離保管 */
	long _lngDistance = 0;

	/** 閾値 */
	double threshold = DBL_THRES_INIT;
	/**
	 * An axis change must be larger than this for its sign reversal to count.
	 */
	double thresholdMin = 1.0;

	/** 前回時刻との差 */
	long thresholdTime = DBL_THRES_TIME;

	/**
	 * Sign of each axis's previous change; a new change of the opposite sign is a reversal.
	 */
	boolean _isVectX = true;
	boolean _isVectY = true;
	boolean _isVecz = true;
	/**
	 * Qualifying reversals since the last step; reaching two sets _isCount to false, which lets
	 * the next large sample count a step.
	 */
	int _intVecChgDirectCnt = 0;
	/** DB **/
	DbAccess _db;

	/**
	 * Any failure reading or parsing today's record leaves both totals at zero; walk time is not
	 * restored here.
	 */
	public WalkCntMaster(DbAccess db, SvcWalkCnt svc) {
		_db = db;
		PedmetorDao daoStep = new PedmetorDao(_db);
		long lngDistance = 0;
		long lngCounter = 0;
		try {
			PedmetorDto dto = daoStep.getDtoFromToday();
			lngDistance = Long.parseLong(dto.getDistance());
			lngCounter = Long.parseLong(dto.getSteps());
		} catch (Exception e) {
			lngDistance = 0;
		}
		_lngSteps = lngCounter;
		_lngDistance = lngDistance;
		manager =null;

		_svc = svc;
	}

	public  float getDx(){
		return _dx;
	}

	public  float getDy(){
		return _dy;
	}

	public  float getDz(){
		return _dz;
	}

	public  double getVectorSize(){
		return vectorSize;
	}

	public  long getCounter(){
		return _lngSteps;
	}

	public  long getWlkTime(){
		return _lngWlkTime;
	}

	public  long getDistance(){
		return _lngDistance;
	}

	@SuppressLint("Wakelock")
	public void startSensor(SensorManager manager,long lngStartSteps,long lngStartDistance,long lngStartWlkTime ,Context context) {
		// Repeated calls while started do nothing; if neither sensor exists it returns with
		// _isStart still false.
		if(!_isStart){
			List<Sensor> sensors = manager.getSensorList(
					Sensor.TYPE_STEP_COUNTER);
			if (sensors.size() <= 0) {
				Log.d(LOG_TAG, "ステップカウンターなし");
				sensors = manager.getSensorList(
						Sensor.TYPE_ACCELEROMETER);
				if (sensors.size() <= 0) {
					Log.d(LOG_TAG, "加速度センサーなし");
					return;
				}else{
					Log.d(LOG_TAG, "加速度センサーあり");

					  // The partial wake lock keeps the CPU running so accelerometer samples keep
					  // arriving with the screen off; only this fallback path takes it.
					  pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					  wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NHI21_WalkCntMaster");
					  wl.acquire();

				}
			}else{
				Log.d(LOG_TAG, "ステップカウンターあり");
				wl=null;
			}

			Sensor sensor = sensors.get(0);
			manager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
			_isStart=true;
			changeTime = new Date().getTime();
			this.manager = manager;

			_lngSteps = lngStartSteps;
			_lngDistance = lngStartDistance;
			_lngWlkTime = lngStartWlkTime;
			// Resetting to -1 makes the first step-counter event only a baseline.
			_stepLastCnt = -1;
		}
	}

	public void stopSensor() {
		if(manager!=null){
			manager.unregisterListener(this);
			_isStart = false;
		}
	    // wl is null after the step-counter path, so only the fallback path releases a lock here.
	    if ( wl != null )
	        wl.release();
		manager = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	SvcWalkCnt _svc;
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {

            // 加速度センサーの変化
			_dx = event.values[0] - _oldx;
			_dy = event.values[1] - _oldy;
			_dz = event.values[2] - _oldz;

            // ベクトルのサイズ
			vectorSize = (_dx * _dx) + (_dy * _dy) + (_dz * _dz);

            // 前回のカウントからの時刻
 			long dt = new Date().getTime() - changeTime;

            // 各軸の向きの比較
			boolean dxx = false;
			boolean dxy = false;
			boolean dxz = false;

			if (Math.abs(_dx) > thresholdMin && _isVectX != (_dx >= 0)) {
				dxx = true;
			}
			if (Math.abs(_dy) > thresholdMin&& _isVectY != (_dy >= 0)) {
				dxy = true;
			}
			if (Math.abs(_dz) > thresholdMin && _isVecz != (_dz >= 0)) {
				dxz = true;
			}

			// 歩測チェック(ベクトルサイズ、歩測時間の閾値を元にカウント)
			if (vectorSize > threshold && dt > thresholdTime) {
				if (dxx || dxy || dxz) {
					_intVecChgDirectCnt++;
					changeTime = new Date().getTime();
				}
			}


			// Two reversals, or a near-still sample below 0.3, arm the next step.
			if (_intVecChgDirectCnt > 1 || vectorSize < 0.3) {
				_isCount = false; // 上昇・下降の変化時以外カウントON
				_intVecChgDirectCnt = 0;
			}

			// A step needs the armed state plus a large sample; counting disarms it, so one swing
			// yields at most one step.
			if (_isCount==false && vectorSize > threshold) {
				// dt is time since the last counted reversal, not since the last step.
				_lngWlkTime += dt;
				_lngSteps = _lngSteps + 1;
				_isCount = true;
				_intVecChgDirectCnt = 0;
				SettingDao daoSetting = new SettingDao(_svc.getContext());
				_lngDistance += daoSetting.getIntValue("STEPWIDTH");
				try{
					_svc.updSteps(_lngSteps,_lngDistance,_lngWlkTime);
				}
				catch(Exception e){
					// Returning here skips saving this sample's direction and values, so the next
					// sample is compared with the older reading.
					return;
				}
			}

            // 各方向の上昇・下降の状況判定
			_isVectX = (_dx >= 0);
			_isVectY = (_dy >= 0);
			_isVecz = (_dz >= 0);

			// 旧ベクトルに保存
			oldVectorSize = vectorSize;

			// 旧加速度センサーに保存
			_oldx = event.values[0];
			_oldy = event.values[1];
			_oldz = event.values[2];
		}

 		// TYPE_STEP_COUNTERの場合
		if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER){
             // 歩数のカウントは、前回のイベントから差ぶんとして取得
			 // 端末起動後と思われる
			 long stepCnt = (long) event.values[0];

			// 条件
			// 1.前回のイベントが一度も来ていない場合、取得してるだけ
			// 2.新たに歩いた場合のみ、カウンタを上げ、距離を計算する

			if (_stepLastCnt < 0 || _stepLastCnt >= stepCnt){
 			 		_stepLastCnt = stepCnt;
			}else{
				// Example: last 500, now 503 and STEPWIDTH 70 add 3 steps and 210 to the distance;
				// walk time does not change on this path.
				_lngSteps += stepCnt - _stepLastCnt;

				SettingDao daoSetting = new SettingDao(_svc.getContext());
				_lngDistance += daoSetting.getIntValue("STEPWIDTH") * (stepCnt - _stepLastCnt);

				_stepLastCnt = stepCnt;
				// The baseline has already moved, so a failed update does not re-add these steps;
				// the next update carries them.
				try{
					_svc.updSteps(_lngSteps,_lngDistance,_lngWlkTime);
				}
				catch(Exception e){
				}
			}
		}
	}

	private long _stepLastCnt = -1;
	private boolean _isStart = false;

   public void setThresLvl(int intThresLvl){
	   threshold = DBL_THRES_INIT;
	   // Each level takes 12 ms off the 1000 ms reversal interval, so level 10 gives 880 ms;
	   // threshold always goes back to 12.
	   thresholdTime = DBL_THRES_TIME - (intThresLvl * 12);
   }

   /**
    * Clears the totals but not the step baseline or the accelerometer state.
    */
   public void resetCounter(){
	   _lngSteps = 0;
	   _lngWlkTime = 0;
	   _lngDistance = 0;
   }
}
