/*
 * Lets the user change the stored login ID or password through one of two input dialogs, check the
 * input locally, confirm it, and then send it to the server. Tapping a label rebuilds dialog 0 or
 * 1 in onCreateDialog, which makes fresh input fields, stores them in the shared fields and sets
 * isChangeLoginId, the mode flag that chkInput, registApi and onTaskComplete later read. OK runs
 * chkInput, and a clean result leads to a confirmation whose OK calls registApi, which shows a
 * spinner and starts a background connection. onTaskComplete turns the returned code into a
 * message and, on success, saves the new value and closes the dialog. A third label opens the
 * manual, and Back closes the screen.
 */
package jp.calderen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.calderen.ChangeAccountDataConnect;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.util.DspMsgBase;

/**
 * <p>概要: ログインID/パスワード,マニュアル等設定画面</p>
 *
 */

public class PrefSettingActivity extends BaseActivity {
	private static final String LOG_TAG = "NHI21.PrefSettingActivity";
	/**
	 * Input fields of the most recently built edit dialog; onCreateDialog replaces them on every
	 * call, and chkInput, registApi and onTaskComplete all read from these fields.
	 */
	private EditText editLoginId;
	private EditText editPassword;
	private EditText editNewValue;

	private String necmoName = "";
	/**
	 * Mode flag: true while the login ID dialog (id 0) is active, false for the password dialog
	 * (id 1); it decides which length limits, patterns, request parameters and saved key apply.
	 */
	private boolean isChangeLoginId;
	/**
	 * Edit dialog currently shown; kept so onTaskComplete can close it only after a successful
	 * update, which leaves it open with the input intact on any error.
	 */
	private AlertDialog result;

	/**
	 * Login ID and password as loaded into the dialog from SettingDao at the moment it was built.
	 */
	private String sBefLogin;
	private String sBefPswd;

	//progress dialog
	private ProgressDialog progressDialog;

	// setting information
	SharedPreferences sharedPref;

	/**
	 * Listener for plain messages where neither OK nor cancel needs any follow-up.
	 */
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

    /**
     * Listener for the confirmation prompt; only OK goes on to submit, while cancel does nothing
     * and the edit dialog stays open.
     */
    private DspMsgBase.DialogListener listenConfirm = new DspMsgBase.DialogListener() {
        @Override
        public void onOkClick() {
        	registApi(); // 認証情報設定
        }
        @Override
        public void onCancelClick() {
        	// Nothing
        }
    };

    @Override
    protected void onCreateDsp() {
    	// Only the three labels get listeners here; the edit dialogs are built on demand in
    	// onCreateDialog.
    	setContentView(R.layout.prefer_setting);

        // ラベル(ログインID変更)のタップ
        TextView lblLoginId = (TextView)findViewById(R.id.lblLoginChg);
        lblLoginId.setOnClickListener(new OnClickLabel());

        // ラベル(パスワード変更)のタップ
        TextView lblPassWd = (TextView)findViewById(R.id.lblPassChg);
        lblPassWd.setOnClickListener(new OnClickLabel());

        // ラベル(マニュアル表示)のタップ
        TextView lblManual = (TextView)findViewById(R.id.lblManualDsp);
        lblManual.setOnClickListener(new OnClickLabel());
    }

    @Override
    protected void onResume() {
        super.onResume();
		setDspData(); // 設定情報 表示(ログインID/パスワード)
    }

    /***********************************************************************
     * @see 設定情報 表示(ログインID/パスワード)
     *
     ***********************************************************************/
	public void setDspData() {
		SettingDao settingDao = new SettingDao(this);
	}

	/***********************************************************************
     * @see ダイアログ 作成
     ***********************************************************************/
    @Override
	protected Dialog onCreateDialog(int id) {

        // Builds dialog 0 (change login ID) or 1 (change password); any other id returns null.
        // Each call makes new EditTexts and assigns them to the shared fields, so those fields
        // always point at the latest dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // 設定情報取得
        SettingDao settingDao = new SettingDao(this);

        LinearLayout view = new LinearLayout(getApplicationContext());
		editLoginId = new EditText(getApplicationContext());
		editPassword = new EditText(getApplicationContext());
		editNewValue = new EditText(getApplicationContext());

		// Labels use a fixed 300x40 pixel box; inputs fill the width and wrap their height.
		LayoutParams layout_300_40 = new LinearLayout.LayoutParams(300, 40);
		LayoutParams layout_wrapContent2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		switch (id) {
		    case 0:
		    	// ログインID変更各項目設定
		    	isChangeLoginId = true;
		        view.setOrientation(LinearLayout.VERTICAL);
				view.addView(make_TextView(R.string.menuLoginId), layout_300_40);
				view.addView(editLoginId, layout_wrapContent2);
				view.addView(make_TextView(R.string.menuPassword), layout_300_40);
				view.addView(editPassword, layout_wrapContent2);
				view.addView(make_TextView(R.string.menuNewLoginId), layout_300_40);
				view.addView(editNewValue, layout_wrapContent2);
		        dialog.setView(view);
				dialog.setTitle(R.string.menuLoginIdChgTitle);
		    	// The current login ID is shown in clear text through the visible-password
		    	// variation and the current password is masked; in this dialog the new value is a
		    	// login ID, so it is visible too.
		    	editLoginId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    	editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	editNewValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    	// Prefilled from SettingDao; OnClickLabel overwrites both right after showDialog
		    	// with the values from getPrefFile.
		    	editLoginId.setText(settingDao.getStrValue("LOGIN_ID"));
		    	editPassword.setText(settingDao.getStrValue("PASS_WD"));
				sBefLogin = editLoginId.getText().toString(); // 変更前のログインID保持
				sBefPswd  = editPassword.getText().toString(); // 変更前のパスワード保持
		        // A null listener still creates the button. Its real handler is attached after
		        // show(), so a click runs the checks without the dialog closing on its own, and
		        // the inputs stay on screen after an error.
		        dialog.setPositiveButton(R.string.ok, null); // OKボタン押下のイベントは、リスナーでハンドリング
		        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        });
		        // The button exists only once the dialog is shown, which is why show() comes
		        // before getButton.
		        result = dialog.show();
		        // ★OKボタン押下リスナー設定(ここで入力チェック判定を行う)
		        Button okBtn = result.getButton(Dialog.BUTTON_POSITIVE);
		        okBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// chkInput returns null when every check passes, otherwise the message
						// code of the first check that failed.
						String returnStr = chkInput(isChangeLoginId);
						if (returnStr != null) {
							showMsg(returnStr, listenOkOnly); // 入力チェックエラー
				        }else{
							// ★ 確認ダイアログ表示(登録しますか)
							showMsg("C10004", listenConfirm, true);
				        }
					}
				});
		        // The already shown dialog is returned so that showDialog manages it and
		        // removeDialog in OnClickLabel can discard it.
		        return result;
		    case 1:
		    	// パスワード変更各項目設定
		    	isChangeLoginId = false;
		    	view.setOrientation(LinearLayout.VERTICAL);
				view.addView(make_TextView(R.string.menuLoginId), layout_300_40);
				view.addView(editLoginId, layout_wrapContent2);
				view.addView(make_TextView(R.string.menuPassword), layout_300_40);
				view.addView(editPassword, layout_wrapContent2);
				view.addView(make_TextView(R.string.menuNewPassword), layout_300_40);
				view.addView(editNewValue, layout_wrapContent2);
		        dialog.setView(view);
				dialog.setTitle(R.string.menuPasswordChgTitle);
		    	editLoginId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    	editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	// Unlike dialog 0, the new value here is a password and is masked.
		    	editNewValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	editLoginId.setText(settingDao.getStrValue("LOGIN_ID"));
		    	editPassword.setText(settingDao.getStrValue("PASS_WD"));
				sBefLogin = editLoginId.getText().toString(); // 変更前のログインID保持
				sBefPswd  = editPassword.getText().toString(); // 変更前のパスワード保持
		        dialog.setPositiveButton(R.string.ok, null); // OKボタン押下のイベントは、リスナーでハンドリング
		        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        });
		        result = dialog.show();
		        // ★OKボタン押下リスナー設定(ここで入力チェック判定を行う)
		        Button okBtn2 = result.getButton(Dialog.BUTTON_POSITIVE);
		        okBtn2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String returnStr = chkInput(isChangeLoginId);
						if (returnStr != null) {
							showMsg(returnStr, listenOkOnly); // 入力チェックエラー
				        }else{
							// ★ 確認ダイアログ表示(登録しますか)
							showMsg("C10005", listenConfirm, true);
				        }
					}
				});
		        return result;
		}
    	// Reached only for ids other than 0 and 1.
    	return null;
	}
    /***********************************************************************
     * @see チェック問題ないか
     ***********************************************************************/
    private String chkInput(boolean isChangeLoginId) {
		String loginId = editLoginId.getText().toString();
		String password = editPassword.getText().toString();
		String input = editNewValue.getText().toString();
		// 未入力は許可しない
		if (loginId == null || loginId.length() == 0
			|| password == null || password.length() == 0
			|| input == null || input.length() == 0) {
			Log.i(LOG_TAG, "chkInput : empty");
			return "E10001";
		}

		// 文字数チェック
		int charLimit = loginId.length();
		// Login IDs may be at most 128 characters and passwords at most 64; the new value gets the
		// limit of whatever it replaces.
		if (charLimit > 128) {
			Log.i(LOG_TAG, "loginId length error : " + charLimit);
			return "E10011";
		}
		charLimit = password.length();
		if (charLimit > 64) {
			Log.i(LOG_TAG, "password length error : " + charLimit);
			return "E10012";
		}
		if (isChangeLoginId) {
			charLimit = input.length();
			if (charLimit > 128) {
				Log.i(LOG_TAG, "input length error : " + charLimit);
				return "E10013";
			}
		} else {
			charLimit = input.length();
			if (charLimit > 64) {
				Log.i(LOG_TAG, "input length error : " + charLimit);
				return "E10014";
			}
		}

		// 半角英数字記号
		String ptnLoginIdStrAll = "^[!-~]+$";
		// メールアドレス形式
		String ptnLoginIdStrMail = "[^ @]+@[^ @]+\\.[^ @]+";
		if (!loginId.matches(ptnLoginIdStrAll) || !loginId.matches(ptnLoginIdStrMail)) {
			Log.i(LOG_TAG, "loginId : " + loginId + " not match");
			return "E10002";
		}
		// Passwords, current and new, are limited to ASCII letters and digits; symbols such as '-'
		// are rejected.
		String ptnPasswordStr = "^[a-zA-Z0-9]+$";
		if (!password.matches(ptnPasswordStr)) {
			Log.i(LOG_TAG, "password not match");
			return "E10003";
		}
    	// The new value is checked against the same rules as the field it replaces.
    	if (isChangeLoginId) {
    		if (!input.matches(ptnLoginIdStrAll) || !input.matches(ptnLoginIdStrMail)) {
    			Log.i(LOG_TAG, "input : " + input + " not match");
    			return "E10004";
    		}
    	} else {
        	if (!input.matches(ptnPasswordStr)) {
        		Log.i(LOG_TAG, "input not match");
        		return "E10005";
        	}
    	}

		return null;
    }

    /***********************************************************************
     * @see API呼び出し
     ***********************************************************************/
	private void registApi() {
		// setup() decides whether sending may go ahead; when it returns false, no request is made
		// and only E0Z002 is shown.
		if (setup()) {

			String acountId = getPrefFile(this, "ACCOUNT_ID");
			String loginId = "";
			String password = "";
			String checkLoginId = "";
			String checkPassword = "";
	    	// Request 1 always authenticates with the values currently typed into the ID and
	    	// password fields. Request 2 sends the account's resulting credentials, using the new
	    	// value for the field being changed and the typed value for the other.
	    	if (isChangeLoginId) {
	    		loginId	= editNewValue.getText().toString();
	    		password = editPassword.getText().toString();
	    		checkLoginId	= editLoginId.getText().toString();
	    		checkPassword = editPassword.getText().toString();
	    	} else {
	    		loginId	= editLoginId.getText().toString();
	    		password = editNewValue.getText().toString();
	    		checkLoginId	= editLoginId.getText().toString();
	    		checkPassword = editPassword.getText().toString();
	    	}

			// アカウント認証API用パラメタ
			StringBuilder sb1 = new StringBuilder();
			// The query strings are built by hand, so each credential goes through encodeParam;
			// for example "a b@c" becomes "a+b%40c".
			sb1.append("userAuthentication");
			sb1.append("?");
			sb1.append("loginId").append("=").append(encodeParam(checkLoginId));
			sb1.append("&");
			sb1.append("password").append("=").append(encodeParam(checkPassword));

			// アカウント情報更新API用パラメタ
			StringBuilder sb2 = new StringBuilder();
			sb2.append("updateAccount");
			sb2.append("?");
			sb2.append("accountId").append("=").append(acountId);
			sb2.append("&");
			sb2.append("loginId").append("=").append(encodeParam(loginId));
			sb2.append("&");
			sb2.append("password").append("=").append(encodeParam(password));

		    // The spinner cannot be cancelled; both strings go to ChangeAccountDataConnect tagged
		    // TASK_PREF, and its result comes back through onTaskComplete, which dismisses the
		    // spinner.
		    showProgress();
		    // 設定画面用の処理のみするタスクへ登録
			new ChangeAccountDataConnect().prepare(PrefSettingActivity.this ,TaskCode.TASK_PREF).execute(sb1.toString(), sb2.toString());
		} else {
			showMsgDialog("E0Z002");// 初回起動時ログインIDやパスワードなし
		}
	}

	/**
	 * Every Java platform must support UTF-8, so the checked exception is rethrown unchecked
	 * instead of being declared.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

    /***********************************************************************
     * @see AsyncTaskのタスク終了時のコールバックメソッド
     ***********************************************************************/
	@Override
	public void onTaskComplete(Object result, TaskCode code) {
		// The spinner is dismissed first on every outcome, including a null result.
		dismissProgress();// プログレスダイアログを取る

		if (result == null) {
			showMsg("E10006", listenOkOnly);// コネクター未エラー
			Log.e(LOG_TAG, "onTaskComplete");
		} else {
			switch (code) {
			case TASK_PREF:
				// For TASK_PREF the result is the server's code string; showMsg(String) shows the
				// matching message and returns true only for success.
				String resultCd = (String)result;
				if (showMsg(resultCd)) {
					// On success the new value is saved under the key that matches the mode. Then
					// the edit dialog held in the result field, not the parameter of the same
					// name, is closed; after an error it stays open.
					if (isChangeLoginId) {
						setPrefFile(PrefSettingActivity.this, "LOGIN_ID", editNewValue.getText().toString());
					}else{
						setPrefFile(PrefSettingActivity.this, "PASS_WD", editNewValue.getText().toString());
					}
					// ダイアログクローズ
					this.result.dismiss();
				}
				break;
			default:
				break;
			}
		}

	}

    /***********************************************************************
     * @see APIのエラーコードからメッセージを表示する
     ***********************************************************************/
    private boolean showMsg(String cd) {
    	// Maps a server code to a message and returns true only for "0". Every "AUTH" substring is
    	// removed first, and codes that contained it are handled before plain ones: "AUTH202"
    	// gives E10010 while a bare "202" gives E10007. "AUTH" alone leaves an empty string and
    	// gives E10006, as does an unknown code such as "500".
    	boolean returnFlg = false;

		if (cd == null) {
			showMsg("E10006", listenOkOnly);	// コネクター未エラー
		} else {
			// AUTHを取り除く(AUTHがない場合はそのまま)
			String authErrorCd = cd.replace("AUTH", "");
			if (cd != null && cd.contains("AUTH") ) {
				if (authErrorCd.length() == 0){
					showMsg("E10006", listenOkOnly);	// コネクター未エラー
					return returnFlg;
				} else if ("101".equals(authErrorCd)) {
					showMsg("E10008", listenOkOnly);	// AUTH101 サーバー側の問題
					return returnFlg;
				} else if ("102".equals(authErrorCd)) {
					showMsg("E10009", listenOkOnly);	// AUTH102 サーバー側の問題
					return returnFlg;
				// ログインID・パスワードによる認証
			    } else if ("201".equals(authErrorCd)||"202".equals(authErrorCd)){
					showMsg("E10010", listenOkOnly);	// AUTH201_202 サーバー側の問題
					return returnFlg;
				}
			}

			// Reached for plain codes and for AUTH codes not listed above.
			if ("0".equals(authErrorCd)) {
				showMsg("I10001", listenOkOnly);	// 登録完了
				returnFlg = true;
			// ログインID・パスワードによる認証
			} else if ("201".equals(authErrorCd)) {
				showMsg("E10010", listenOkOnly);	// AUTH201 サーバー側の問題
			} else if ("202".equals(authErrorCd)) {
				showMsg("E10007", listenOkOnly);	// 入力した情報が間違ってる
			} else if ("101".equals(authErrorCd)) {
				showMsg("E10008", listenOkOnly);	// AUTH101 サーバー側の問題
			} else if ("102".equals(authErrorCd)) {
				showMsg("E10009", listenOkOnly);	// AUTH102 サーバー側の問題
			// 何かしらのエラー
			} else {
				showMsg("E10006", listenOkOnly);	// コネクター未エラー
			}
		}

		return returnFlg;
	}

    /***********************************************************************
     * @see メッセージ表示共通
     ***********************************************************************/
    private void showMsgDialog(String msgId) {
        // Unlike showMsg, this builds its own dialog, which cannot be cancelled, from the TITLE
        // and MESSAGE entries that DspMsgBase.getMsg returns for the id; its OK button only closes
        // it.
        Map<String,String> mapMessage = DspMsgBase.getMsg(this, msgId);
        String strMessage = mapMessage.get("MESSAGE");
        String strTitle = mapMessage.get("TITLE");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(strTitle);
        alertDialogBuilder.setMessage(strMessage);
        // 「はい」ボタンの処理
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // ダイアログをキャンセル不可にする
        alertDialogBuilder.setCancelable(false);
        // 表示
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /***********************************************************************
     * @see プログレス表示
     ***********************************************************************/
    public void showProgress(){
    	// Each call creates a new spinner and stores it in progressDialog, which dismissProgress
    	// then closes, so the two calls must come in pairs.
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

    /************************************************************************
     **************** ここからは共通関数 *************************************
     ************************************************************************/

    /***********************************************************************
     * @see TextViewを作成
     ***********************************************************************/
    private TextView make_TextView(int sMessageId) {
    	// Text views are built on the application context, just as the dialog inputs are.
    	TextView tv = new TextView(getApplicationContext());
    	tv.setText(sMessageId);
    	return tv;
	}

    /***********************************************************************
     * @see リスナー登録、メニューのタップ起動
     ***********************************************************************/
	private class OnClickLabel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 表示レイアウト作成
			LinearLayout view = new LinearLayout(PrefSettingActivity.this);
			view.setOrientation(LinearLayout.VERTICAL);
			// removeDialog discards the cached dialog so that showDialog runs onCreateDialog
			// again, which builds fresh inputs and sets the mode flag; only after that do the
			// shared fields point at the visible dialog and can be filled.
			switch(v.getId()) {
				case R.id.lblLoginChg:
					removeDialog(0); // 保持済みダイアログを作り直す(入力欄は最後に作成したダイアログを指すため)
					showDialog(0);
			    	// The current values come from getPrefFile and replace those onCreateDialog
			    	// loaded from SettingDao; the new-value field always starts empty.
			    	editLoginId.setText(getPrefFile(PrefSettingActivity.this, "LOGIN_ID"));
			    	editPassword.setText(getPrefFile(PrefSettingActivity.this, "PASS_WD"));
			    	editNewValue.setText("");
					break;
				case R.id.lblPassChg:
					removeDialog(1); // 保持済みダイアログを作り直す(入力欄は最後に作成したダイアログを指すため)
					showDialog(1);
			    	editLoginId.setText(getPrefFile(PrefSettingActivity.this, "LOGIN_ID"));
			    	editPassword.setText(getPrefFile(PrefSettingActivity.this, "PASS_WD"));
			    	editNewValue.setText("");
					break;
				// マニュアル表示
				case R.id.lblManualDsp:
					// The manual label opens ManualDspActivity instead of a dialog.
					Intent intent = new Intent(PrefSettingActivity.this, ManualDspActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					break;
			}
		}
	}

	/***********************************************************************
     * @see 端末の[Back]ボタン押下時はActivityを終了する
     ***********************************************************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on release and finishes the activity; every other key, and the press of
		// Back itself, goes to the default handling.
		boolean ret = true;
		int         keycode   = event.getKeyCode();
		int         actioncode= event.getAction();
		if ((keycode == KeyEvent.KEYCODE_BACK) && (actioncode == KeyEvent.ACTION_UP)) {
			finish();
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

}
