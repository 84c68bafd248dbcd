/*
 * Shows a full-screen, non-cancelable dialog for the wearable-not-connected notice, with one
 * button and a checkbox. Pressing the button finishes the activity; if the checkbox is ticked at
 * that moment, it first writes 0 to the WEARABLE_NOCONNECT_NOTIFY_FLG setting. On destroy it reads
 * the redisplay flag and date that NotificationDispActivity writes. If they mark today, it starts
 * that activity again; otherwise it resets both values. This way a health-check dialog left
 * pending earlier the same day comes back after this notice closes.
 */
package jp.calderen.activity;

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
import android.widget.CheckBox;

import java.util.Date;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;

public class NotificationNoConnectDispActivity extends Activity 
{
	
	/** ログ用定数 */
    private static final String LOG_TAG = "NHI21.NotificationNoConnectDispActivity";

    private SettingDao _daoCfg;
	
    // WakeLock Object
    private PowerManager.WakeLock wl = null;
    // KeyguardLock Object
    private KeyguardManager.KeyguardLock klock = null;   

    private Dialog dialog = null;
    
    //Displayフラグ
    private int dspFlg = -1;
    //Dialog表示種別
    private final int DSP_HEALTH_CHECK = 1;				//未測定
    private final int DSP_WEARABLE_NOCONNECT = 2;		//Wearable未接続
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "Dialog Disp(NotificationNoconnect)");
        
        //-- Dialog情報Set Start -- 
        dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        						    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.wearable_noconnect_dialog);

        dialog.findViewById(R.id.btnWearableNoConnectDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read when the button is pressed, so its state at that moment
                // decides whether the notice setting is written.
                CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.checkBox);
                if (checkBox.isChecked()) {
                	stopActivity(true);
                } else {
                	stopActivity(false);
                }
        		// finish does not destroy the activity at once, so the dialog is still attached
        		// when it is dismissed here.
        		dialog.dismiss();
            }
        });

        // Cancel on touch and cancel by back key are both off, so the button is the only way to
        // close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        //-- Dialog情報Set End --
        
        dialog.show();
    }

    // アクティビティが破棄される時
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:NotificationNoConnectDispAcyivity");
        super.onDestroy();
        if(wl != null) wl.release();
        // 画面ロック解除
        if(klock != null) klock.reenableKeyguard();
        
        SettingDao sDao = new SettingDao(this);
        boolean flg = sDao.getBooValue("NOTIFICATION_REDISP_FLG");
        String setDate = sDao.getStrValue("NOTIFICATION_REDISP_DATE");
        // Uses the same yyyyMMdd formatter as the writer, so the stored and current dates compare
        // as plain strings.
        String toDay = NotificationDispActivity.FMT_DATE.format(new Date());

        // A true flag with today's date relaunches the health-check dialog; a true flag with
        // yesterday's date goes to the else branch, and the stale record is cleared instead.
        if (flg && setDate.equals(toDay)) {
        	//再表示は、その日しか有効でないため
        	Intent dspIntent = new Intent(this, NotificationDispActivity.class);
        	// CLEAR_TOP reuses an existing instance in the task, and EXCLUDE_FROM_RECENTS keeps
        	// the relaunched dialog out of the recents list.
        	dspIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        	startActivity(dspIntent);
        } else {
        	sDao.setBooValue("NOTIFICATION_REDISP_FLG", false);
        	sDao.setStrValue("NOTIFICATION_REDISP_DATE", "");
        }
    }
    
	/**
	 * アクティビティ停止
	 * 
	 * @param flg trueなら未接続通知を停止する
	 */
    public void stopActivity(boolean flg){
        Log.d(LOG_TAG, "stopSctivity:NotificationNoConnectDispAcyivity");

    	if(flg) {
    		_daoCfg = new SettingDao(this);
    		// 0 is the value this dialog stores when the user asks for the not-connected notice to
    		// be stopped.
    		_daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 0);
	    }
        finish();
        
    }
    
 
    //UserLeaveHint(Homeボタン押下,recent)
	@Override
	protected void onUserLeaveHint() {
        // Unlike NotificationDispActivity, leaving with Home or recents does not finish this
        // activity, so the dialog stays until its button is pressed.
        Log.d(LOG_TAG, "onUserLeaveHint:NotificationNoConnectDispAcyivity");
		super.onUserLeaveHint();
	}

	@Override
	protected void onPause() {
        Log.d(LOG_TAG, "onPause:NotificationNoConnectDispAcyivity");
		super.onPause();
	}
	
	@Override
	public void onAttachedToWindow(){
		getWindow().addFlags(
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
}
