/*
 * Base for the app's screens: it sets the title, lets each subclass build its layout through
 * onCreateDsp, then wires four menu buttons that open the home, health check, my page and setting
 * screens. On each resume it reads two stored settings and brings NotificationDispActivity forward
 * when a re-display is flagged for today, otherwise clearing the flag. Settings go through a new
 * SettingDao on each call. Shared helpers show a message dialog, wait briefly when offline, and
 * undo the system font scale across a view tree.
 */
package jp.calderen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.NetworkUtil;

// 各Activityクラスの基底クラス
public abstract class BaseActivity extends FragmentActivity {

	protected Button _btnHome;
	protected Button _btnHealthCheck;
	protected Button _btnMyPage; 
	protected Button _btnSetting;
	
	// 全てのActivityでのOn時画面描画を担う
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_titile);
		//各画面固有処理
		onCreateDsp();

		//メニューバー初期化
		_btnHome = (Button) findViewById(R.id.btnHome);
		// The layout set in onCreateDsp must contain all four menu buttons; if one is missing,
		// findViewById returns null and the setOnClickListener call throws.
		_btnHome.setOnClickListener(new ClickBtnHome());
		_btnHealthCheck = (Button) findViewById(R.id.btnHealthCheck);
		_btnHealthCheck.setOnClickListener(new ClickBtnHealthCheck());
		_btnMyPage = (Button) findViewById(R.id.btnMyPage);
		_btnMyPage.setOnClickListener(new ClickBtnMyPage());
		_btnSetting = (Button) findViewById(R.id.btnSetting);
		_btnSetting.setOnClickListener(new ClickBtnSetting());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		Log.d(LOG_TAG, "onResume:BaseActivity");
		// Dates are compared as text in NotificationDispActivity.FMT_DATE form, so a flag left
		// over from an earlier day is reset here instead of being shown.
		String flg = getPrefFile(this, "NOTIFICATION_REDISP_FLG");
		String dispDate = getPrefFile(this, "NOTIFICATION_REDISP_DATE");
		String toDay = NotificationDispActivity.FMT_DATE.format(new Date());
		if (flg.equals("1")){
			if (dispDate.equals(toDay)){
				Intent dspIntent = new Intent(this, NotificationDispActivity.class);
				// CLEAR_TOP closes any activities above an existing notification screen rather
				// than stacking a second one, and EXCLUDE_FROM_RECENTS keeps it out of the recent
				// apps list.
				dspIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(dspIntent);
			}else{
				setPrefFile(this, "NOTIFICATION_REDISP_FLG", "0");
				setPrefFile(this, "NOTIFICATION_REDISP_DATE", "");
			}
		}
	}
	
	
	// タスク完了・キャンセル時の処理（サブクラスでオーバーライド）
	public void onTaskComplete(Object result, TaskCode task) {};
	/**
	 * Subclasses override these two hooks to react per TaskCode; the base versions ignore the
	 * call.
	 */
	public void onTaskCancel(Object object, TaskCode taskCode) {}
	
	// 設定情報保存
	public void setPrefFile(Context context, String key, String value){
		// Each call opens its own SettingDao on the given context, so a value written here is what
		// the next getPrefFile for the same key returns.
		SettingDao dao = new SettingDao(context);
		dao.setStrValue(key, value);
	}
	
	// 設定情報取得
	public String getPrefFile(Context context, String key){
		SettingDao dao = new SettingDao(context);
		return dao.getStrValue(key);
	}

	protected abstract void onCreateDsp();
	
	/**
	 * Each menu listener below starts one fixed screen from this activity with ACTION_VIEW.
	 */
	public class ClickBtnHealthCheck implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(BaseActivity.this, HealthSettingActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
   	}
	public class ClickBtnMyPage implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(BaseActivity.this, HealthHandbookActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
   	}
	public class ClickBtnSetting implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BaseActivity.this, SettingActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
   	}

	public class ClickBtnHome implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(BaseActivity.this, HomeDspActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
   	}
 
	/**
	 * This shorter form shows the dialog with the OK/Cancel choice turned off.
	 */
	public void showMsg(String strMsgId, DspMsgBase.DialogListener Listener){
		showMsg(strMsgId, Listener, false);
	}
	
	// メッセージダイアログ表示処理
	public void showMsg(String strMsgId, DspMsgBase.DialogListener Listener, boolean isShowOkCancel){
		
		// An earlier dialog found by tag is removed in the same transaction, and addToBackStack
		// lets the back key undo the transaction and close the new dialog.
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
    	Fragment prev = mgr.findFragmentByTag("DspMsgBase");
    	if (prev != null) {
    	    ft.remove(prev);
    	}
    	
    	ft.addToBackStack(null);
    	final DspMsgBase frag = DspMsgBase.newInstance(this, strMsgId, isShowOkCancel);
    	frag.setListener(Listener);
    	frag.show(ft, "DspBaseMsg");
    	if (frag.isVisible()){
    		frag.dismiss();
    	}
	}
	
	// 全画面共通処理
	private static final String LOG_TAG = "NHI21.BaseActivity";
	/**
	 * Sleeps the calling thread, so a call from the UI thread freezes the screen for two seconds;
	 * an interrupt ends the wait early but the result is still false.
	 */
	protected boolean setup() {
		if (!NetworkUtil.hasConnectivity(this)) {
			// 回線未接続の場合は2秒待機してから false を返す
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "setup");
				e.printStackTrace();
			}
			return false;
		}

		return true;
	}	
	
	/**
	 * These hold exact simple class names, so only views whose class is exactly TextView, EditText
	 * or Button are resized, not subclasses of them.
	 */
	protected String _textViewConst ="TextView";
	protected String _editTextConst = "EditText";
	protected String _buttonConst = "Button";

	//全てのテキストサイズを取得する必要がある場合に使用する。
	protected void setViewAllTextSize(View v) {

		// FONT_SCALE falls back to 1 when the system has no value, which leaves every size
		// unchanged.
		float scale = Settings.System.getFloat(this.getContentResolver(),
				Settings.System.FONT_SCALE, 1);

		setViewTextSize(v, scale);
	}

	// view配下のTextViewにフォントスケールを適用
	// ListView内の項目など、動的に検出できないものに関しては
	// 適用できない点に注意
	private void setViewTextSize(View v, float scale) {
		// Matching by exact simple name means at most one of the three checks fires for a view,
		// even though EditText and Button both extend TextView; any ViewGroup is then walked child
		// by child, depth first.
		String sn = v.getClass().getSimpleName();

		if (_textViewConst.equals(sn)) {
			setTextSize((TextView) v, scale);
		}

		if (_editTextConst.equals(sn)) {
			setTextSize((EditText) v, scale);
		}

		if (_buttonConst.equals(sn)) {
			setTextSize((Button) v, scale);
		}

		if (v instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup) v;
			for (int loop = 0; loop < layout.getChildCount(); loop++) {
				setViewTextSize(layout.getChildAt(loop), scale);
			}
		}
	}

	private void setTextSize(TextView tv, float scale) {
		// Dividing the current pixel size by the scale cancels the user's font scaling: 30 px at
		// scale 1.5 becomes 20 px. A second call on the same view divides again, giving about 13.3
		// px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() / scale);
	}

	private void setTextSize(EditText et, float scale) {
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, et.getTextSize() / scale);
	}

	private void setTextSize(Button bt, float scale) {
		bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, bt.getTextSize() / scale);
	}
}
