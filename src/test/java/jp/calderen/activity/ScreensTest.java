/*
 * Opens each screen in turn after Ui.signIn and checks, by type and visibility, its shared menu
 * buttons and the views its code looks up. open() builds the activity with an intent carrying a
 * URL extra and waits for loading to settle. It then walks idsAndTypes as pairs of view ID and
 * expected class. A few screens get extra checks on their starting state: a hidden Home label, the
 * history category count and the default step width.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.parts.ExSpinner;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

/** Home, input history, the web pages, the pedometer, step history and the settings screens: each opens with its menu and the views its code uses. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Before
	public void signIn() {
		Ui.signIn();
	}

	/**
	 * idsAndTypes alternates view ID and Class, so its length must be even; with an odd length the
	 * last pair's class lookup throws an index exception.
	 */
	private static Activity open(Class<? extends Activity> cls, Object... idsAndTypes) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Every screen receives the same intentUrlStr extra, whether or not it reads it.
		intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.intentUrlStr), "https://contents.example/a.html");
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		assertTrue(cls.getSimpleName() + " loading", Ui.settled(20000)); // so that no server call outlives the test
		// These four menu buttons are expected on every screen.
		for (int id : new int[] {R.id.btnHome, R.id.btnHealthCheck, R.id.btnMyPage, R.id.btnSetting}) {
			assertTrue(cls.getSimpleName(), a.findViewById(id) instanceof Button);
		}
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			View v = a.findViewById((Integer) idsAndTypes[i]);
			// i / 2 is the pair number in the failure message; for example, the pair starting at
			// index 4 is reported as view 2.
			assertTrue(cls.getSimpleName() + " view " + i / 2, ((Class<?>) idsAndTypes[i + 1]).isInstance(v));
			// A null view already fails the isInstance check, so getVisibility is never reached on
			// null.
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		return a;
	}

	@Test
	public void everyScreenOpensWithItsViews() {
		Activity home = open(HomeDspActivity.class, R.id.HomeDspLayout, View.class, R.id.lblTodayStep, TextView.class,
				R.id.lblPosPoint, TextView.class, R.id.lblLoginId, TextView.class, R.id.btnStepCounter, Button.class,
				R.id.btnHomeHealthCheck, Button.class, R.id.btnRecord, Button.class, R.id.btnMore, ImageButton.class,
				R.id.btnEvent, Button.class, R.id.btnPoint, Button.class);
		// lblTodayStepCont3 starts hidden on Home.
		assertEquals(View.GONE, home.findViewById(R.id.lblTodayStepCont3).getVisibility());

		Activity oth = open(HistoryOthActivity.class, R.id.cboHisCategory, ExSpinner.class, R.id.tblStepHis, TableLayout.class,
				R.id.btnSettingDateFWD, Button.class, R.id.btnSettingDateRWD, Button.class,
				R.id.btnSettingDateFWD2, Button.class, R.id.btnSettingDateRWD2, Button.class);
		// The history category spinner is expected to hold six entries.
		assertEquals(6, ((ExSpinner) oth.findViewById(R.id.cboHisCategory)).getCount());

		open(HealthHandbookActivity.class, R.id.webView1, WebView.class);
		open(HealthContentDspActivity.class, R.id.webView1, WebView.class);
		open(EventOngoingActivity.class, R.id.webViewEvent, WebView.class);
		open(PointExchangeActivity.class, R.id.webViewPoint, WebView.class);
		open(ManualDspActivity.class, R.id.ViewManual, WebView.class);

		Activity step = open(StepCounterActivity.class, R.id.StepCounterLayout, View.class, R.id.btnSvcOnOff, ToggleButton.class,
				R.id.lblStepCounts, TextView.class, R.id.lblDistance, TextView.class, R.id.lblCalory, TextView.class,
				R.id.barThreshold, SeekBar.class, R.id.txtStepWidth, EditText.class,
				R.id.btnEditStepWidth, Button.class, R.id.btnStepHistory, Button.class);
		// The step width field starts at 70 for the signed-in account.
		assertEquals("70", ((EditText) step.findViewById(R.id.txtStepWidth)).getText().toString());

		open(StepHisActivity.class, R.id.StepHisLayout, View.class, R.id.tblStepHis, TableLayout.class,
				R.id.txtMM, EditText.class, R.id.txtDD, EditText.class, R.id.txtStep, EditText.class,
				R.id.btnEditStepHistory, Button.class, R.id.btnStepHisFwd, Button.class, R.id.btnStepHisRwd, Button.class);

		open(SettingActivity.class, R.id.SettingLayout, View.class, R.id.btnS2GearOnOff, ToggleButton.class,
				R.id.btnNotice12OnOff, ToggleButton.class, R.id.btnNotice20OnOff, ToggleButton.class);

		open(PrefSettingActivity.class, R.id.lblLoginChg, TextView.class, R.id.lblPassChg, TextView.class,
				R.id.lblManualDsp, TextView.class);
	}
}
