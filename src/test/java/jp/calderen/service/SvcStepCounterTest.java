package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import jp.calderen.util.NetworkUtil;
import webservice.StubServer;

/** J16: the queued step width is sent by SvcStepCounter. */
@RunWith(AppTestRunner.class)
public class SvcStepCounterTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() {
		StubServer.reset();
		ReflectionHelpers.setStaticField(NetworkUtil.class, "connectivityManager", null);
		app = RuntimeEnvironment.getApplication();
		cfg = new SettingDao(app);
		cfg.setStrValue("ACCOUNT_ID", "1001");
		cfg.setStrValue("STEPWIDTH", "82");
		cfg.setStrValue("SEND_FLG", "1");
	}

	private void start() {
		Robolectric.buildService(SvcStepCounter.class, new Intent(app, SvcStepCounter.class)).create().startCommand(0, 1);
	}

	private Notification errorNotice() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.serviceErrorMsg);
	}

	@Test
	public void queuedStepWidthIsSentAndItsFlagCleared() {
		start();
		assertTrue(Ui.idleUntil(() -> "0".equals(cfg.getStrValue("SEND_FLG")), 15000));
		assertEquals("82", StubServer.stored("1001", "stepWidth"));
		assertTrue(StubServer.requests().get(0).startsWith("stepsvc.example/fitness/services/WebServiceForNhi21/regiStepWidth?"));
		Ui.idleUntil(() -> false, 200);
		assertNull(errorNotice());
	}

	@Test
	public void aRejectedSendNotifiesAndRetriesInTenMinutes() {
		cfg.setStrValue("ACCOUNT_ID", "9999");
		long t0 = Calendar.getInstance().getTimeInMillis();
		start();
		assertTrue(Ui.idleUntil(() -> errorNotice() != null, 15000));
		Notification n = errorNotice();
		assertEquals(app.getString(R.string.serviceErrorMsgStepCount), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(shadowOf(n.contentIntent).getSavedIntent()); // a null Intent crashes on a device
		assertEquals("1", cfg.getStrValue("SEND_FLG"));
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(SvcStepCounter.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(retry.triggerAtTime - t0 >= 10 * 60000L && retry.triggerAtTime - t0 < 11 * 60000L);
	}
}
