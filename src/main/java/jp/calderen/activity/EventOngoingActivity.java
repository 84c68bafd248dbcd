/*
 * Shows an events page by POSTing the stored login ID and password as a URL-encoded form to
 * POST_URL in a JavaScript-enabled WebView. Back normally walks web history, but from the second
 * entry it re-posts the form and sets reDispFlg, so onPageFinished clears history and the reloaded
 * page becomes the first entry.
 */
package jp.calderen.activity;

import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;

public class EventOngoingActivity extends BaseActivity {
	private WebView webView;

	private String postData = null;
	
	private static final String POST_URL = "https://reserve.portal.example/fitness/nhi21/01/showAplEvent.do";
	private boolean reDispFlg = false;

	@Override
	protected void onCreateDsp() {
		setContentView(R.layout.event_ongoing);
		webView = (WebView) findViewById(R.id.webViewEvent);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		WebViewClient webViewClient = new WebViewClient(){
   	        @Override
   	        public void onPageFinished(WebView view, String url) {
   	        	super.onPageFinished(view, url);
   	        	// 再表示したページの読み込み完了時に履歴をクリア
   	        	if (webView.getOriginalUrl().equals(POST_URL)&& reDispFlg){
   	        		webView.clearHistory();
   	        		reDispFlg = false;
   	        	}

   	        }
		};		
		webView.setWebViewClient(webViewClient);
		webView.clearCache(true);

		// 保存済みのログイン情報をPOSTしてページを表示
		SettingDao dao = new SettingDao(this);
		String strLoginId = dao.getStrValue("LOGIN_ID");
		String strPassWd = dao.getStrValue("PASS_WD");
		String webViewFlg = "1";
		
		postData = "loginId=" + encodeParam(strLoginId) + "&password=" + encodeParam(strPassWd) + "&webViewFlg=" + webViewFlg;
		webView.postUrl(POST_URL, postData.getBytes());
		
	}

	// フォームパラメータ用にURLエンコード
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null setting into the text "null", which is then sent as that
			// word.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * キーイベント．
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			// Going back from index 1 would land on index 0, so the saved form is posted again
			// instead.
			if (webBackForwardList.getCurrentIndex() == 1) {
				webView.postUrl(POST_URL, postData.getBytes());
				reDispFlg = true;
			} else {
				webView.goBack();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}	
}
