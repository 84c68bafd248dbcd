/*
 * Shows the manual page from Defn.MANUAL_URL in a WebView. The back key steps through the page
 * history before it leaves the screen.
 */
package jp.calderen.activity;

import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.calderen.Defn;
import jp.calderen.R;

/**
 * マニュアル画面
 *
 */
public class ManualDspActivity extends BaseActivity 
{
	public WebView vwManual;

    public void onCreateDsp() 
    {
        setContentView(R.layout.manual_dsp);
  	}
    
    public void onResume() 
	{
    	super.onResume();
		// Called on every resume, so the page reloads each time the screen returns.
		setHtml();
	}

    private void setHtml()
    {
		// WebViewクライアントの設定を追加する
    	vwManual = (WebView) findViewById(R.id.ViewManual);
    	WebSettings webSettings = vwManual.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Cached copies are used whenever present, even if expired, and the network is used only
		// when no copy exists.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setBuiltInZoomControls(true);
		// A plain WebViewClient keeps link clicks inside this WebView.
		vwManual.setWebViewClient(new WebViewClient());
		vwManual.loadUrl(Defn.MANUAL_URL);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		
		//戻るキー
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// vwManual is set in onResume, so it exists by the time key events arrive.
			if (vwManual.canGoBack())
			{
				vwManual.goBack();
			}
			else
			{
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
}
