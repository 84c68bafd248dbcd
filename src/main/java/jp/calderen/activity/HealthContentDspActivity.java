/*
 * Loads the URL passed in the launching intent under the key from the intentUrlStr string resource
 * into a JavaScript-enabled WebView, after clearing its cache.
 */
package jp.calderen.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.calderen.R;

public class HealthContentDspActivity extends BaseActivity {

	public WebView webView;

	@Override
	protected void onCreateDsp() {
		setContentView(R.layout.health_handbook);
		webView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.clearCache(true);
	
		Intent it = getIntent();
		String webUrl = it.getStringExtra(getString(R.string.intentUrlStr));
        webView.loadUrl(webUrl);
	}
	/**
	 * キーイベント．戻るボタン処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back steps through web history first and reaches the activity's own back handling only
		// when no earlier page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
