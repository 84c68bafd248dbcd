/*
 * Shows and saves three settings: the link with the wearable, and daily notifications at 12 and 20
 * o'clock. On creation, saved values are read from SettingDao into the toggles. Every toggle
 * change then goes through onCheckedChanged, which writes the new state back and starts or stops
 * the matching service on a background thread. Turning the wearable link on starts S2GearChecker,
 * which polls resultCode, the field dataHandler fills from incoming messages, and then applies the
 * outcome on the main thread. The options menu opens PrefSettingActivity.
 */
package jp.calderen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.service.SvcNotification;
import jp.calderen.service.SvcWalkCnt;
import jp.calderen.service.SvcWearableData;
import jp.calderen.util.DspMsgBase;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private static final String LOG_TAG = "NHI21.SettingActivity";

	/**
	 * Notification state is one int bitmask: bit value 1 for 12 o'clock and 2 for 20 o'clock, so 0
	 * means none and 3 means both.
	 */
	public static final int NOTIFICATION_STATUS_12 = 0x00000001;	//通知ステータス(12時)を設定
    public static final int NOTIFICATION_STATUS_20 = 0x00000002;	//通知ステータス(20時)を設定
    /**
     * AND masks that each clear one bit: with both on (3), turning 12 off gives 3 & 2 = 2 and
     * turning 20 off gives 3 & 1 = 1.
     */
    private static final int NOTIFICATION_STATUS_12_OFF = 2;	//12時のみoff
    private static final int NOTIFICATION_STATUS_20_OFF = 1;	//20時のみoff
    private static final int NOTIFICATION_STATUS_ALL = 3;		//12時・20時両方
	public static final int NOTIFICATION_12_TIME = 12;			//12時
	public static final int NOTIFICATION_20_TIME = 20;			//20時
    /**
     * Set when a link attempt starts; S2GearChecker passes it on when it stops the walk count
     * service.
     */
    public static Context context;

	private ToggleButton _btnS2GearOnOff;
	private ToggleButton _btnNotice12OnOff;
	private ToggleButton _btnNotice20OnOff;

	protected Button _btnSetting; // 設定メニューボタン

	/**
	 * Set in doSetDspData and cleared in onDestroy; the checker's posted result handler reads null
	 * as a destroyed screen and does nothing.
	 */
	private SettingDao _daoCfg;
	private SvcNotification _svcNotification;
	private SvcWearableData _svcWearableData;
	
	/**
	 * Link result, written by dataHandler on the main thread and read by S2GearChecker on its own
	 * thread, hence volatile; 0 means no answer yet and 1 means linked.
	 */
	volatile int resultCode = 0;
	private ProgressDialog progressDialog;
	
    /**
     * Mirrors the wearable toggle and NOTIFICATION_STATUS, so the service helpers decide without
     * reading the database again.
     */
    private boolean wearableDataFlg;
    private int noticeFlg;
    
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		// Only the RESULT_CODE int is taken from each message; a missing key reads as 0.
    		Bundle bundle = msg.getData();
    		resultCode = bundle.getInt("RESULT_CODE");
        }
    };
    
    private DspMsgBase.DialogListener listenOkOnly = new DspMsgBase.DialogListener() {
        @Override
        public void onOkClick() {
        	// Nothing
        }
        @Override
        public void onCancelClick() {
        	// Nothing
        }
    };

    /***********************************************************************
     * @see 画面作成 ・部品作成
     ***********************************************************************/
	@Override
    protected void onCreateDsp() {
    	setContentView(R.layout.setteing);

        _btnSetting = (Button)findViewById(R.id.btnSetting);
        // The settings button is drawn in its active state to mark the current screen.
        _btnSetting.setBackground(getResources().getDrawable(R.drawable.menu_setting_on));

        // ToggleButtonの切替リスナー設定
        _btnS2GearOnOff = (ToggleButton)findViewById(R.id.btnS2GearOnOff);
        _btnS2GearOnOff.setOnCheckedChangeListener(this);

        _btnNotice12OnOff = (ToggleButton)findViewById(R.id.btnNotice12OnOff);
        _btnNotice12OnOff.setOnCheckedChangeListener(this);

        _btnNotice20OnOff = (ToggleButton)findViewById(R.id.btnNotice20OnOff);
        _btnNotice20OnOff.setOnCheckedChangeListener(this);

		_svcNotification = new SvcNotification();
		_svcWearableData = new SvcWearableData();

		// TextViewサイズ設定
		setViewAllTextSize(findViewById(R.id.SettingLayout));

        // Runs after the listeners are attached, so each saved ON state that flips a toggle goes
        // through onCheckedChanged and starts the matching service again.
        doSetDspData(); // 設定情報 表示
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    /***********************************************************************
     * @see オプションメニュー作成
     ***********************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.option_menu, menu);
    	return true;
    }

    /***********************************************************************
     * @see オプションメニュー選択時の処理(アカウント設定画面表示)
     ***********************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.action_settings1) {
    		Intent intent = new Intent(this, PrefSettingActivity.class);
    		intent.setAction(Intent.ACTION_VIEW);
    		startActivity(intent);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    /***********************************************************************
     * @see 表示情報設定
     * @see NOTIFICATION_STATUSのビットで12時・20時の通知ON/OFFを判定する
     ***********************************************************************/
    private void doSetDspData() {
        // DBインスタンス生成
        _daoCfg = new SettingDao(this);

        // スマートハンズ連携状態
        _btnS2GearOnOff.setChecked(_daoCfg.getBooValue("S2GEAR_COOP_STATUS"));
        // If the toggle above changed, onCheckedChanged has already set this flag; reading the
        // database again makes the flag correct even when no change fired.
        wearableDataFlg = _daoCfg.getBooValue("S2GEAR_COOP_STATUS");
        // 通知ステータス取得
        noticeFlg = (_daoCfg.getIntValue("NOTIFICATION_STATUS"));

		// Toggles are only switched on here; a cleared bit leaves the toggle in its layout's
		// initial state.
		if ((noticeFlg & NOTIFICATION_STATUS_12) != 0) {
            _btnNotice12OnOff.setChecked(true);
		}

		if ((noticeFlg & NOTIFICATION_STATUS_20) != 0) {
            _btnNotice20OnOff.setChecked(true);
		}
    }

    /***********************************************************************
     * @see 画面終了時の処理
     ***********************************************************************/
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // DBインスタンス解放
        _daoCfg = null;
    }

    /***********************************************************************
     * @see ToggleButton切替時の処理
     * @see 通知ステータスが0の場合は通知なし
     ***********************************************************************/
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// A second SettingDao is used for writes here, while _daoCfg serves the reads.
    	SettingDao daoCfg = new SettingDao(this);
    	switch (buttonView.getId()) {
    	case R.id.btnS2GearOnOff:
    		// スマートハンズ連携
    		if (isChecked) {
    			wearableDataFlg = true;
    			// DB上まだ連携OFFの時
    			if (!_daoCfg.getBooValue("S2GEAR_COOP_STATUS")) {
    		        try {
                		// The handler is registered before the checker starts polling, so replies
                		// reach resultCode. Any exception undoes the attempt: the toggle is
                		// unchecked, the link and non-connect flags are saved as off, and the
                		// break skips the service start.
                		_svcWearableData.registerHandler(dataHandler);
                		context = this;
                		S2GearChecker s2gearThread = new S2GearChecker();	
            			showProgress();	
            			s2gearThread.start();	
    				} catch (Exception e) {
    					e.printStackTrace();
    					buttonView.setChecked(false);
    					// [連携状態OFF]で更新
    					daoCfg.setBooValue("S2GEAR_COOP_STATUS", false);
    					// 非接続通知フラグを0で更新
    					daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 0);
    					break;
    				}
    			}
                
    		}else{ /* ToggleButton(ON/OFF)字 : OFF */
    			// Turning the link off is saved at once, with no confirmation.
    			wearableDataFlg = false;
    			daoCfg.setBooValue("S2GEAR_COOP_STATUS", false);
    		}
    		
   	        // Starts the service when the flag is true, even while the checker is still waiting,
   	        // and stops it when the flag is false.
   	        setWearableDataService();
    		
    		break;

    	case R.id.btnNotice12OnOff:

    		if (isChecked) {
                // Notification 12:00のON
    			noticeFlg |= NOTIFICATION_STATUS_12;
       			try {
    				// If the save throws, the bit is cleared again and the toggle unchecked, which
    				// calls this method again with isChecked false.
    				daoCfg.setIntValue("NOTIFICATION_STATUS", noticeFlg);
    			} catch (Exception e) {
					noticeFlg = noticeFlg & NOTIFICATION_STATUS_12_OFF;
    				buttonView.setChecked(false);
    			}
    		}else{ /* ToggleButton(ON/OFF)字 : OFF */
    			// データベースの値更新
    			noticeFlg = noticeFlg & NOTIFICATION_STATUS_12_OFF;
    	   		try {
    				// A failed save while switching off is ignored; the flag in memory stays
    				// cleared.
    				daoCfg.setIntValue("NOTIFICATION_STATUS", noticeFlg);
    			} catch (Exception e) {}
    		}
    		
    		// Uses the updated noticeFlg, so the service keeps running while either time is on.
    		setNotificationService();
    		
    		break;

    	case R.id.btnNotice20OnOff:

    		if (isChecked) {
                // Notification 20:00のON
    			noticeFlg |= NOTIFICATION_STATUS_20;
    	   		try {
    				daoCfg.setIntValue("NOTIFICATION_STATUS", noticeFlg);
    			} catch (Exception e) {
					// Same undo as for 12 o'clock, with the mask that keeps only the 12 o'clock
					// bit.
					noticeFlg = noticeFlg & NOTIFICATION_STATUS_20_OFF;
   					buttonView.setChecked(false);
    			}
    		}else{ /* ToggleButton(ON/OFF)字 : OFF */
    			// データベースの値更新
    			noticeFlg = noticeFlg & NOTIFICATION_STATUS_20_OFF;
    		   	try {
    		    	daoCfg.setIntValue("NOTIFICATION_STATUS", noticeFlg);
    			} catch (Exception e) { }
    		}

    		setNotificationService();

    		break;
    	}
    }


    /******************************************************
     * to start service
     *****************************************************/
    private void setNotificationService() {

    	// Zero means no time is selected, so the service is stopped; any nonzero mask starts it on
    	// a new thread.
    	if (noticeFlg == 0) {
    		SvcNotification.stopResidentIfActive(this);
    	} else {
    		Thread th = new ThSvcNotificationOn();
    		th.start();
    	}
    }
    
    /******************************************************
     * to start service
     *****************************************************/
    private void setWearableDataService() {

    	if (!wearableDataFlg) {
    		SvcWearableData.stopResidentIfActive(this);
    	} else {
    		// The service is started off the main thread, one new thread per call.
    		Thread th = new ThSvcWearableDataOn();
    		th.start();
    	}
    }

    /******************************************************
     * ウェアラブルデータサービス起動スレッド
     *****************************************************/
    private class ThSvcWearableDataOn extends Thread {
		public ThSvcWearableDataOn() {
		}
		@Override
		public void run() {
			_svcWearableData.startResident(getApplicationContext());
		}
	}
    
    /******************************************************
     * 通知サービス起動スレッド
     *****************************************************/
    private class ThSvcNotificationOn extends Thread {
		public ThSvcNotificationOn() {
		}
		@Override
		public void run() {
			_svcNotification.startResident(SettingActivity.this);
		}
	}

    /***********************************************************************
     * @see プログレス表示
     ***********************************************************************/
    public void showProgress(){
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMessage(getString(R.string.progress_mes_get_deta));
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    }
    
    /***********************************************************************
     * @see プログレス非表示
     ***********************************************************************/
    public void dismissProgress(){
    	progressDialog.dismiss();
    }
    
    //スマートハンズ連携設定 非同期処理
    public class S2GearChecker extends Thread {
    	/**
    	 * Created when the activity builds the checker on the main thread, so the posted result
    	 * handling runs there and may touch views and dialogs.
    	 */
    	Handler handler = new Handler();
    	int result = 0;
    	
		public S2GearChecker(){
		}

		public void run() {
			try {
				// Polls every 100 ms until resultCode turns nonzero or after 100 reads, about 10
				// seconds; a timeout leaves result at 0, which is handled like a refusal.
				for ( int i =0; result == 0; i++) {
					Thread.sleep(100);
					if (i > 99) break;
					result = resultCode;	//スマートハンズからの接続可否
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			handler.post(new Runnable() {
				public void run() {
					if (_daoCfg == null) {
						return; // 画面破棄後(onDestroyで解放済み)は何もしない
					}
					_btnS2GearOnOff = (ToggleButton)findViewById(R.id.btnS2GearOnOff);
					// Result 1 means the link succeeded: if the walk count service was on, it is
					// stopped and its status cleared, and the link status, S2GEAR_COOP_EXP_FLG and
					// the non-connect flag are saved as set.
					if (result == 1) {
				        // ウォークカウントサービス停止
						if (_daoCfg.getBooValue("SERVICE_STATUS")) {//歩数サービスのONOFF
							SvcWalkCnt.stopResidentIfActive(context);
							_daoCfg.setBooValue("SERVICE_STATUS", false);
						}
						_btnS2GearOnOff.setChecked(true);
						_daoCfg.setBooValue("S2GEAR_COOP_STATUS", true);
						_daoCfg.setBooValue("S2GEAR_COOP_EXP_FLG", true);
		    			// 非接続通知フラグを1で更新
						_daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 1);
					} else {
						// Any other result shows E20001; unchecking the toggle calls
						// onCheckedChanged again, which saves the link as off and stops the
						// wearable service.
						SettingActivity.super.showMsg("E20001", listenOkOnly);
						_btnS2GearOnOff.setChecked(false);
						_daoCfg.setBooValue("S2GEAR_COOP_STATUS", false);
					}
					// resultCode is reset so the next attempt cannot read this answer; the spinner
					// opened in onCheckedChanged is closed last.
					resultCode = 0;
					dismissProgress();
				}
			});
		}
    }

}
