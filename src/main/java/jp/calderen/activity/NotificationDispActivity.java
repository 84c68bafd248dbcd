/*
 * Shows a full-screen, untitled dialog from the notification layout over the lock screen, and
 * records in settings storage whether that dialog is still pending so it can be shown again.
 * onCreate builds and shows the dialog, then stores the redisplay flag as true together with
 * today's date. Either button clears that record and finishes; the health-check button also
 * launches HealthSettingActivity first. Leaving with Home or recents finishes without clearing it,
 * and NotificationNoConnectDispActivity reads the flag and date in its onDestroy to decide whether
 * to relaunch this activity.
 */
package jp.calderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;

public class NotificationDispActivity extends Activity 
{
	
	/** ログ用定数 */
    private static final String LOG_TAG = "NHI21.NotificationDispActivity";

    /**
     * 日付フォーマット_年月日(半角数字8桁) 
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyyMMdd");

    private SettingDao _daoCfg;
	
    // WakeLock Object
    private PowerManager.WakeLock wl = null;
    // KeyguardLock Object
    private KeyguardManager.KeyguardLock klock = null;   

    private Dialog dialog;
    
    //Displayフラグ
    private int dspFlg = -1;
    //Dialog表示種別
    private final int DSP_HEALTH_CHECK = 1;				//未測定
    private final int DSP_WEARABLE_NOCONNECT = 2;		//Wearable未接続
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "Dialog Disp(Notification)");
        
        //-- Dialog情報Set Start -- 
        dialog = new Dialog(this);
        // requestFeature has to run before setContentView below, because the framework rejects
        // window features requested after content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        						    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background means only what the layout itself draws is visible
        // around the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.notification_dialog);
        dialog.findViewById(R.id.btnHealthCheckDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The health-check button opens HealthSettingActivity and then clears the stored
            	// record, so this dialog is not shown again.
            	stopActivity(true);
            	setNoftifiationRedisp(false);
        		dialog.dismiss();
            }
        });
        
        dialog.findViewById(R.id.btnCancelDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The cancel button only finishes, but it clears the record too, so a user choice
            	// on either button ends any redisplay.
            	stopActivity(false);
            	setNoftifiationRedisp(false);
        		dialog.dismiss();
            }
        });

        // With both settings off, the back key and taps outside cannot close the dialog, so only
        // the two buttons or leaving the app end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        //-- Dialog情報Set End --
        
        dialog.show();
        // Written after show so the stored record marks a dialog that is currently open; it holds
        // the flag true and today's date as an eight-digit year, month and day string.
        setNoftifiationRedisp(true);
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart:NotificationDispAcyivity");
        super.onStart();
    }

	@Override
	protected void onResume() {
        Log.d(LOG_TAG, "onResume:NotificationDispAcyivity");
        super.onResume();
    }

    // アクティビティが破棄される時
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:NotificationDispAcyivity");
        super.onDestroy();
        if(wl != null) wl.release();
        // 画面ロック解除
        if(klock != null) klock.reenableKeyguard();
    }
    
	/**
	 * アクティビティ停止
	 * 
	 * @param flg trueならHealthSettingActivityを表示する
	 */
    public void stopActivity(boolean flg){
        Log.d(LOG_TAG, "stopActivity:NotificationDispAcyivity");

        if(flg) {
        	//HealthSettingActivityの起動
	    	Intent helthIt = new Intent(this, HealthSettingActivity.class);
	
	    	helthIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(helthIt);
        }
        // finish runs in both branches, while each caller dismisses the dialog itself afterwards.
        finish();
        
    }
    
    /**
     * 通知画面の再表示フラグをlocalDBに設定する
     *
     * @param flg 再表示フラグ
     */
    private void setNoftifiationRedisp(boolean flg) {
    	SettingDao sDao = new SettingDao(this);
    	sDao.setBooValue("NOTIFICATION_REDISP_FLG", flg);
    	String toDay = "";
    	// When the flag is false, the date is stored as an empty string, so a later comparison
    	// with today's date cannot match.
    	if (flg) {
    		toDay = FMT_DATE.format(new Date());
    	}
    	sDao.setStrValue("NOTIFICATION_REDISP_DATE", toDay);

    }

    //UserLeaveHint(Homeボタン押下,recent)
	@Override
	protected void onUserLeaveHint() {
        Log.d(LOG_TAG, "onUserLeaveHint:NotificationDispAcyivity");
		super.onUserLeaveHint();
		
		// Home or recents finishes the activity but leaves the redisplay record from onCreate in
		// place, so the dialog can be brought back later the same day.
		stopActivity(false);

		// Dismissing here keeps the dialog window from outliving the activity that is finishing.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
        Log.d(LOG_TAG, "onPause:NotificationDispAcyivity");
		super.onPause();
	}
	
	@Override
	public void onAttachedToWindow(){
		// The flags are added once the window is attached; they show it over the lock screen,
		// dismiss the keyguard and turn the screen on, so the notice appears on a locked or
		// sleeping device.
		getWindow().addFlags(
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
}
