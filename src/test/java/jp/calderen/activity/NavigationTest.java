/*
 * Checks which activity each button on Home starts, covering both the shared menu bar and Home's
 * own buttons. opens() presses a button and pops the next started intent, and classOf turns that
 * intent's component name into a Class, so assertions compare classes. Each press consumes its
 * intent, so one button's start never leaks into the next check. The step-counter target is
 * checked twice, before and after S2GEAR_COOP_STATUS is set and the screen is paused and resumed.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

/** The menu buttons and Home's buttons open their screens; the step button follows the watch-link setting. */
@RunWith(AppTestRunner.class)
public class NavigationTest {

	private static Class<?> opens(HomeDspActivity home, int id) {
		home.findViewById(id).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Returns null when the press started nothing, so the equality check fails on a null
		// rather than on an exception.
		return next == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unloadable class name becomes a test failure, so no checked exception has to be
			// declared.
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuAndHomeButtonsOpenTheirScreens() {
		SettingDao dao = new SettingDao(RuntimeEnvironment.getApplication());
		// ACCOUNT_ID is written directly instead of through Ui.signIn.
		dao.setStrValue("ACCOUNT_ID", "1001");
		ActivityController<HomeDspActivity> c = Robolectric.buildActivity(HomeDspActivity.class).setup();
		HomeDspActivity home = c.get();
		// Waits up to 20 seconds for Home's loading to finish before any button is pressed.
		assertTrue(Ui.settled(20000));

		assertEquals(HomeDspActivity.class, opens(home, R.id.btnHome));
		assertEquals(HealthSettingActivity.class, opens(home, R.id.btnHealthCheck));
		assertEquals(HealthHandbookActivity.class, opens(home, R.id.btnMyPage));
		assertEquals(SettingActivity.class, opens(home, R.id.btnSetting));

		assertEquals(HealthSettingActivity.class, opens(home, R.id.btnHomeHealthCheck));
		assertEquals(HistoryOthActivity.class, opens(home, R.id.btnRecord));
		assertEquals(EventOngoingActivity.class, opens(home, R.id.btnEvent));
		assertEquals(PointExchangeActivity.class, opens(home, R.id.btnPoint));
		home.findViewById(R.id.btnMore).performClick();
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(HealthContentDspActivity.class, classOf(more));
		// The More button passes the contents list URL under the intentUrlStr extra key.
		assertEquals("http://contents.example/fitness/showHealthContentsList.do",
				more.getStringExtra(home.getString(R.string.intentUrlStr)));

		assertEquals(StepCounterActivity.class, opens(home, R.id.btnStepCounter));
		dao.setStrValue("S2GEAR_COOP_STATUS", "1");
		// The changed setting is applied by pausing and resuming the screen before the button is
		// pressed again.
		c.pause().resume();
		assertTrue(Ui.settled(20000));
		assertEquals(StepHisActivity.class, opens(home, R.id.btnStepCounter));
	}
}
