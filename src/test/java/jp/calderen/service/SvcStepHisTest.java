package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dao.StepHisDao;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import jp.calderen.util.NetworkUtil;
import webservice.StubServer;

/** J18: the step-history rows queued offline are sent by SvcStepHis. */
@RunWith(AppTestRunner.class)
public class SvcStepHisTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		ReflectionHelpers.setStaticField(NetworkUtil.class, "connectivityManager", null);
		app = RuntimeEnvironment.getApplication();
		cfg = new SettingDao(app);
		cfg.setStrValue("ACCOUNT_ID", "1001");
		queue("2024", "3", "9", "8123");
		queue("2024", "03", "10", "777");
	}

	/** A row as the step history screen stores it offline. */
	private void queue(String y, String m, String d, String steps) throws Exception {
		StepHisDto dto = new StepHisDto();
		dto.setTargetYear(y);
		dto.setTargetMonth(m);
		dto.setTargetDate(d);
		dto.setStep(steps);
		dto.setSendFlg("1");
		new StepHisDao(new DbAccess(app)).ins(dto);
	}

	private List<?> queued() throws Exception {
		return new StepHisDao(new DbAccess(app)).getStepHisList("1");
	}

	private void start() {
		Robolectric.buildService(SvcStepHis.class, new Intent(app, SvcStepHis.class)).create().startCommand(0, 1);
	}

	private Notification errorNotice() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.serviceErrorMsg);
	}

	@Test
	public void queuedRowsAreSentAndDeleted() throws Exception {
		start();
		assertTrue(Ui.idleUntil(() -> "777".equals(StubServer.stored("1001", "steps/20240310")), 15000));
		assertEquals("8123", StubServer.stored("1001", "steps/20240309"));
		assertEquals("0", StubServer.stored("1001", "autoFlg/20240309"));
		assertTrue(StubServer.requests().get(0).startsWith("stepsvc.example/fitness/services/WebServiceForNhi21/regiSteps?accountId=1001&year=2024&month=3&day="));
		assertTrue(Ui.idleUntil(() -> {
			try {
				return queued().isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void aRejectedRowStopsTheRunWithANoticeAndARetry() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "9999");
		long t0 = Calendar.getInstance().getTimeInMillis();
		start();
		assertTrue(Ui.idleUntil(() -> errorNotice() != null, 15000));
		Notification n = errorNotice();
		assertEquals(app.getString(R.string.serviceErrorMsgStepHis), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(shadowOf(n.contentIntent).getSavedIntent()); // a null Intent crashes on a device
		assertEquals(1, StubServer.requests().size());
		assertEquals(2, queued().size());
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(SvcStepHis.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(retry.triggerAtTime - t0 >= 10 * 60000L && retry.triggerAtTime - t0 < 11 * 60000L);
	}
}
