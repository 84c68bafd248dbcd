/*
 * Follows the reminder screen's redisplay flag across screens. Leaving the reminder sets
 * NOTIFICATION_REDISP_FLG, a HealthSettingActivity built afterwards starts the reminder again, and
 * the reminder's cancel button clears the flag. The flag is paired with NOTIFICATION_REDISP_DATE,
 * formatted by NotificationDispActivity.FMT_DATE; when that date is an earlier day, the flag is
 * dropped instead of shown.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class NotificationDispActivityTest {

	/**
	 * A reminder left by Home stays pending and shows again when a screen resumes that day;
	 * cancel closes it and clears it; one pending from an earlier day is dropped.
	 */
	@Test
	public void pendingReminderReturnsOnResumeThatDayUntilClosed() {
		Application app = RuntimeEnvironment.getApplication();
		SettingDao cfg = new SettingDao(app);
		ActivityController<NotificationDispActivity> left = Robolectric.buildActivity(NotificationDispActivity.class).setup();
		// userLeaving simulates the user leaving the screen; the reminder finishes and marks
		// itself pending with "1".
		left.userLeaving();
		assertTrue(left.get().isFinishing());
		assertEquals("1", cfg.getStrValue("NOTIFICATION_REDISP_FLG"));

		HealthSettingActivity screen = Robolectric.buildActivity(HealthSettingActivity.class).setup().get();
		// HealthSettingActivity stands here for a screen that checks the flag when it starts.
		assertEquals(NotificationDispActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		NotificationDispActivity again = Robolectric.buildActivity(NotificationDispActivity.class).setup().get();
		// The cancel button sits in the dialog the reminder shows, so it is reached through the
		// latest dialog and not through the activity's views.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelDialog).performClick();
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("0", cfg.getStrValue("NOTIFICATION_REDISP_FLG"));
		Robolectric.buildActivity(HealthSettingActivity.class).setup();
		// The application shadow collects starts from every screen, so null means the newly built
		// screen started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		cfg.setStrValue("NOTIFICATION_REDISP_FLG", "1");
		// With a flag of "1" dated yesterday, the screen starts nothing and resets the flag to
		// "0".
		cfg.setStrValue("NOTIFICATION_REDISP_DATE", NotificationDispActivity.FMT_DATE.format(yesterday.getTime()));
		Robolectric.buildActivity(HealthSettingActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("0", cfg.getStrValue("NOTIFICATION_REDISP_FLG"));
	}
}
