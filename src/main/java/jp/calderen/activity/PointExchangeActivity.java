/*
 * Opens a point-exchange page in a WebView by POSTing the stored login id and password as
 * URL-encoded form data. The back key normally moves back through WebView history. When it would
 * return to the first page, it re-posts the credentials instead. reDispFlg links onKeyDown to
 * onPageFinished, so the history is cleared once that re-post finishes loading.
 */
package jp.calderen.activity;

import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;

public class PointExchangeActivity extends BaseActivity {

	private static final String POST_URL = "https://points.example/prize/showPrizeCategory.do";
	private WebView webView;
	private String postData = null;
	private boolean reDispFlg = false;

	@Override
	protected void onCreateDsp() {
        setContentView(R.layout.point_exchange);
        webView = (WebView) findViewById(R.id.webViewPoint);

        //Webviewの設定
        
        WebSettings webSettings = webView.getSettings();
        //javascriptイネーブルに設定する
        webSettings.setJavaScriptEnabled(true);

        //ページ読込完了時の処理
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// getOriginalUrl is the URL first requested, so a page reached by redirect from
				// POST_URL still matches; history is cleared only after a re-post from onKeyDown,
				// which leaves the first page as the only entry.
				if (webView.getOriginalUrl().equals(POST_URL) && reDispFlg ) {
					webView.clearHistory();
					reDispFlg = false;
				}
			}
		});
        
        // Passing true also removes cached files on disk, so each visit loads fresh pages.
        webView.clearCache(true);

        SettingDao dao = new SettingDao(this);

        String strLoginId = dao.getStrValue("LOGIN_ID");
        String strPassWd = dao.getStrValue("PASS_WD");
        String webViewFlg = "1";

        // For example, a login id "a b&c" is sent as "a+b%26c", so the special characters cannot
        // split the form fields; webViewFlg is always "1".
        postData = "loginId=" + encodeParam(strLoginId) + "&password=" + encodeParam(strPassWd) + "&webViewFlg=" + webViewFlg;        
        
        // After encoding, the body contains only ASCII, so getBytes with the default charset gives
        // the same bytes as UTF-8.
        webView.postUrl(POST_URL, postData.getBytes());
	}

	//POSTパラメータ値をURLエンコードする
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null setting into the text "null" before encoding.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	//WebView内の戻るボタン処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// 「戻る」ボタンで前のページが見られる時は戻る

			//最初のページへ戻る場合は再度POSTし、読込完了時に履歴を消す
			if (webView.copyBackForwardList().getCurrentIndex() == 1) {
				webView.postUrl(POST_URL, postData.getBytes());
				reDispFlg = true;
			} else {
				webView.goBack();
			}

		} else {
			// Other keys, and back when there is no WebView history, fall through to the normal
			// activity handling.
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
