/*
 * Checks which pages the web screens load and what they post. open installs a
 * LayoutInflater.Factory2 before setup, so each WebView the layout inflates is a subclass whose
 * postUrl records the URL and the post body in posts before passing the call on. The first test
 * opens three screens in turn and compares posts against them in that order. The second test
 * follows buttons on the home screen into HealthContentDspActivity and reads the URL the shadow
 * WebView last loaded, and does the same for the manual screen.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.calderen.R;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

@RunWith(AppTestRunner.class)
public class WebPagesTest {
	/** What the screens' WebViews post: Robolectric's WebView keeps no post data, so the layout's WebView records it. */
	private final List<String> posts = new ArrayList<>();

	/**
	 * The factory has to be in place before setup, because the layout is inflated during create;
	 * returning null for any other tag leaves that view to the inflater's normal path.
	 */
	private <T extends Activity> T open(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls);
		c.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				return !name.equals("WebView") ? null : new WebView(context, attrs) {
					@Override
					public void postUrl(String url, byte[] postData) {
						// The body is decoded with the platform default charset and appended after
						// a single space, which is the form the expected strings use.
						posts.add(url + " " + new String(postData));
						super.postUrl(url, postData);
					}
				};
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// The older entry point has no parent view and simply forwards to the
				// four-argument version.
				return onCreateView(null, name, context, attrs);
			}
		});
		return c.setup().get();
	}

	@Test
	public void myPageEventAndPointExchangePostTheSavedCredentials() {
		// Saves the credentials that the three screens then post.
		Ui.signIn();
		open(HealthHandbookActivity.class);
		open(EventOngoingActivity.class);
		open(PointExchangeActivity.class);
		// Every screen posts the same form body; only the URL differs.
		String form = " loginId=taro%40example.jp&password=walk1234&webViewFlg=1";
		assertEquals(List.of("https://reserve.portal.example/fitness/nhi21/01/login.do" + form,
				"https://reserve.portal.example/fitness/nhi21/01/showAplEvent.do" + form,
				"https://points.example/prize/showPrizeCategory.do" + form), posts);
	}

	/**
	 * Clicks the home button, takes the intent it started, builds HealthContentDspActivity with
	 * that intent and returns the URL its webView loaded, so which page loads is decided by the
	 * intent the button sends.
	 */
	private static String loaded(HomeDspActivity home, int button) {
		home.findViewById(button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		return shadowOf(Robolectric.buildActivity(HealthContentDspActivity.class, next).setup().get().webView).getLastLoadedUrl();
	}

	@Test
	public void contentsListAHealthContentAndTheManualLoadTheirPages() {
		Ui.signIn();
		HomeDspActivity home = HomeDspActivityTest.home();
		assertEquals("https://contents.example/fitness/contents/walking.html", loaded(home, R.id.btnHealthContent1));
		assertEquals("https://contents.example/fitness/contents/stretch.html", loaded(home, R.id.btnHealthContent3));
		assertEquals("http://contents.example/fitness/showHealthContentsList.do", loaded(home, R.id.btnMore));
		// The manual screen is built directly, without going through home.
		ManualDspActivity manual = Robolectric.buildActivity(ManualDspActivity.class).setup().get();
		assertEquals("https://www.manual.example/webview/", shadowOf(manual.vwManual).getLastLoadedUrl());
	}
}
