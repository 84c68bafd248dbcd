/*
 * Signs the user in against the server and opens the home screen on success. On each resume,
 * doLogin loads the saved login ID and password into the form and, if both are set, sends them at
 * once; the login button sends the typed values instead. Both paths show a progress dialog, set
 * _isInProcess and start a LoginConnect task through getAccountData. onTaskComplete checks the XML
 * reply with isLoginChk, saves the credentials and account ID through SettingDao, and closes the
 * dialog.
 */
package jp.calderen.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.calderen.Defn;
import jp.calderen.LoginConnect;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.NetworkUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends FragmentActivity implements DspMsgBase.DialogListener 
{
	/**
	 * Credentials of the current attempt. onTaskComplete saves whatever these hold when the reply
	 * arrives.
	 */
	private String _strLoginId;
	/**
	 * Filled by isLoginChk from the reply's accountId element.
	 */
	private String _strAccountId;
	private String _strPassWd;
	private EditText _txtLoginId;
	private EditText _txtPassWd;
	private ProgressDialog progressDialog;
	private Thread _th = null;
	private Thread _th2 = null;
	/**
	 * True from the start of a request until onTaskComplete or an early failure. It stops a second
	 * request and a second dialog from starting.
	 */
	private boolean _isInProcess = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_titile);
        setContentView(R.layout.login);
        
        //ログインボタン
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new OnBtnLogin());

        //会員ボタン
        Button btnKaiin = (Button) findViewById(R.id.btnKaiin);
        btnKaiin.setOnClickListener(new OnBtnKaiin());
        
        TextView lblUrl = (TextView)findViewById(R.id.lblLoginHelp);
        StringBuilder sbUrl = new StringBuilder();

        // Builds an HTML anchor. Html.fromHtml together with LinkMovementMethod turns the help
        // label into a tappable link to the password page.
        sbUrl.append("<a href=\"http://reserve.example/fitness/01/showSendNewPassword.do\">");
        sbUrl.append("パスワードを忘れた方はコチラ");
        sbUrl.append("</a>");
        CharSequence cs = Html.fromHtml(sbUrl.toString());
        lblUrl.setText(cs);
        lblUrl.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
	public void onResume() 
	{
    	super.onResume();
	}
    
    @Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
        // Runs every time the activity resumes, so returning to this screen retries the login with
        // the saved values.
        doLogin(); //ログイン処理
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

        //スレッドの中止処理
        if((_th2 != null) && (_th2.isAlive())){
            _th2.interrupt();
        }
        
        //スレッドの中止処理
        if((_th != null) && (_th.isAlive())){
            _th.interrupt();
        }
	}

    /**
     * ログイン処理を行います。<br>
     */
    public void doLogin() 
    {
		//設定からIDとパスワードを取得
		SettingDao dao = new SettingDao(this);
		_strLoginId = dao.getStrValue("LOGIN_ID");
		_strPassWd = dao.getStrValue("PASS_WD");
		_txtLoginId = (EditText) findViewById(R.id.txtLoginId);
		// Saved values are copied into the form, so after a failed automatic attempt they remain
		// there to edit.
		_txtLoginId.setText(_strLoginId);
		_txtPassWd = (EditText) findViewById(R.id.txtPassWd);
		_txtPassWd.setText(_strPassWd);

        // If either value is empty, nothing is sent and the form waits for the button. With both
        // non-empty, chkLogin passes without showing a message.
        if (_strLoginId.length() > 0 && _strPassWd.length() > 0) 
        {
			// ログイン処理
			if (chkLogin(_strLoginId, _strPassWd)) 
			{
				// 処理中(要求の応答待ち)なら再度の要求はしない
				if (!_isInProcess) {
					showProgress();
					_isInProcess = true;
					getAccountData(_strLoginId, _strPassWd);
				}
			}
		}
	}
    
    /**
     * ログインIDとパスワードの入力をチェックします。<br>
     * 
     * @param strLoginId
     * @param strPassWd
     */
	public boolean chkLogin(String strLoginId, String strPassWd) 
	{
    	// An empty ID shows E01001 before the password is checked, so only one message appears. It
    	// returns true only when both values are non-empty.
    	boolean isChk = false;
    	
		if (strLoginId.length() <= 0) //ログインIDチェック
		{
			showMsg("E01001");
		} 
		else if (strPassWd.length() <= 0) //パスワードチェック
		{
			showMsg("E01002");
		} 
		else 
		{
			isChk=true;
		}
		return isChk;
	}

    /**
     * アカウント情報を取得します。<br>
     * 
     * @param strLoginId
     * @param strPassWd
     */
    private void getAccountData(String strLoginId, String strPassWd) 
    {
    	try 
    	{
    		// Without connectivity it shows the connection message and closes the dialog itself,
    		// because no task will reach onTaskComplete.
    		if (!NetworkUtil.hasConnectivity(this))
    		{
    			putMessage(Defn.ERR_CONNECT); // インターネット未接続
    			
    			if (_isInProcess) 
    			{
    				dismissProgress();
    				_isInProcess = false;
    	        }
    			
    			return ;
    		}
    		
    		LoginConnect con = new LoginConnect();
    		con.init(this,TaskCode.TASK_LOGIN);
			// Both values are URL-encoded as UTF-8 so characters such as & or spaces don't break
			// the query. The reply returns through onTaskComplete with TASK_LOGIN.
			con.execute("userAuthentication?loginId=" + URLEncoder.encode(strLoginId, "UTF-8") + "&password=" + URLEncoder.encode(strPassWd, "UTF-8"));
    	} catch (ParseException e) {
    		e.printStackTrace();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 取得したXMLを解析して、返却情報からエラー処理とアカウント情報の保存をします。<BR>
     * 
     * @param xml
     */
    private boolean isLoginChk(XmlPullParser xml) 
    {
        // Reads the whole reply, keeping the last statusCd and accountId seen. Only statusCd "0"
        // returns true; a missing statusCd shows E01004, and any other code goes through
        // putMessage.
        boolean isChk = false;
    	
        String elementName = null;
        String strStatusCd = null;

        try 
        {
            int eventType = xml.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) 
            {
                elementName = xml.getName();
                
                if (eventType == XmlPullParser.START_TAG) 
                {
                    if (elementName.equals("statusCd")) //ステータスコード以外の値に設定される場合エラー処理
                    {
                    	strStatusCd = xml.nextText();
                    }
                    else if(elementName.equals("accountId")) 
                    {
                		_strAccountId = xml.nextText();
                    }
                }
                eventType = xml.next();
            }
            
            //エラーメッセージ取得
            if ("0".equals(strStatusCd)) 
            {
            	isChk = true;
            }
            else if (strStatusCd == null)
            {
            	showMsg("E01004"); // statusCdのない応答(サーバエラー等)は応答なしと同じ
            }
            else
            {
            	putMessage(strStatusCd);
            }
            
        } 
        catch (XmlPullParserException e) 
        {
            e.printStackTrace();
            showMsg("E01004");
        } catch (IOException e) {
            e.printStackTrace();
            showMsg("E01004");
        } catch (Exception e) {
            System.out.println(e.toString());
            showMsg("E01004");
        } finally {
            // Because the return sits in finally, any exception ends as false after its message is
            // shown.
            return isChk;
        }
	}
    
    
    private void putMessage(String strStatusCd)
	{
		// Defn.ERR_CONNECT gives E0Z002, "901" gives E01004, and every other code gives E01003.
		if(Defn.ERR_CONNECT.equals(strStatusCd))
		{
			showMsg("E0Z002"); // インターネット未接続
		}
        else if (!("901".equals(strStatusCd))) 
        { 
        	showMsg("E01003"); 
        }
        else 
        {
        	showMsg("E01004"); 
        }
	}
    
    public void onTaskComplete(Object result, TaskCode code) 
    {
		// A null result means no reply, which is shown as E01004.
		if(result == null)
		{
			showMsg("E01004"); 
		}
		else
		{
			switch(code) 
			{
				case TASK_LOGIN: // ログイン処理
	
					XmlPullParser xml = (XmlPullParser) result;
	
					// On success, the account ID from the reply is stored with the credentials.
					// The home screen then starts and this activity finishes, so the back key does
					// not return here.
					if(isLoginChk(xml))
					{
						//IDとパスワード保存
						setPrefFile(_strLoginId, _strPassWd, _strAccountId);
						
		            	//ログイン完了後処理
		            	Intent intent = new Intent(this, HomeDspActivity.class);
		                intent.setAction(Intent.ACTION_VIEW); 
		            	startActivity(intent);
						finish();
					}
		            break;
				default:
					break;
			}
		}
		
		// The dialog is closed on every path, including after finish.
		if (_isInProcess) 
        {
			dismissProgress();
			_isInProcess = false;
        }
	}

    
    public void onOkClick() 
     {
     }

	 public void onCancelClick() 
	 {
	 }
	 
	 public void onTaskCancel(Object object, TaskCode taskCode) 
	 {
	 }
     
     @SuppressLint("CommitTransaction")
     public void showMsg(String strMsgId) {
         // Removes any fragment tagged "DspMsgBase", then shows the new message. Its button clicks
         // go to this activity's empty onOkClick and onCancelClick.
         FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
         Fragment prev = this.getSupportFragmentManager().findFragmentByTag("DspMsgBase");
         if (prev != null) {
             ft.remove(prev);
         }
         ft.addToBackStack(null);
         DspMsgBase frag = DspMsgBase.newInstance(this,strMsgId);
         frag.setListener(this);
         frag.show(ft, "DspBaseMsg");
         if (frag.isVisible()) {
             frag.dismiss();
         }
     }
     
     /**
      * ログインID、パスワード、アカウントIDを保存します。<br>
      * 
      * @param strLoginId ログインID
      * @param strPassWd パスワード
      * @param strAccountId アカウントID
      */
     private void setPrefFile(String strLoginId, String strPassWd, String strAccountId) 
     {
         SettingDao dao = new SettingDao(this);
         dao.setStrValue("LOGIN_ID", strLoginId);
         dao.setStrValue("PASS_WD", strPassWd);
         dao.setStrValue("ACCOUNT_ID", strAccountId);
     }
     
     public class OnBtnLogin implements View.OnClickListener 
     {
    	@Override
       	public void onClick(View v) 
    	{
    		// The dialog opens before validation, so a failed check has to close it again below.
    		if (!_isInProcess) 
            {
    			showProgress();
                _isInProcess = true;
            }
    		
    		_strLoginId = _txtLoginId.getText().toString().trim();
    		_strPassWd = _txtPassWd.getText().toString().trim();

			// ログイン処理
			if (chkLogin(_strLoginId, _strPassWd)) 
			{
				// Credentials are saved with an empty account ID before the reply, so the next
				// resume can retry them automatically. onTaskComplete stores the real ID on
				// success.
				setPrefFile(_strLoginId, _strPassWd, "");
				getAccountData(_strLoginId, _strPassWd);
			} 
			else 
			{
				if (_isInProcess) 
				{
					dismissProgress();
					_isInProcess = false;
				}
			}
    	}
     }

     public class OnBtnKaiin implements View.OnClickListener 
     {
    	@Override
       	public void onClick(View v) 
    	{
			// Opens a mail app chooser for the member contact address, with an empty subject and
			// body.
			Intent it = new Intent();
			it.setAction(Intent.ACTION_SENDTO);
			it.setData(Uri.parse("mailto:member@club.example"));
			it.putExtra(Intent.EXTRA_SUBJECT, "");
			it.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(it, "select"));
    	}
     }

    public void showProgress()
    {
    	// Each call creates a fresh non-cancellable dialog. dismissProgress closes only the latest
    	// one and must not run before this method.
    	progressDialog = new ProgressDialog(this); 
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMessage(getString(R.string.progress_mes_login));
    	progressDialog.setCancelable(false); 
    	progressDialog.show();
    }

    public void dismissProgress()
    {
    	progressDialog.dismiss();
    }
    
    
}
