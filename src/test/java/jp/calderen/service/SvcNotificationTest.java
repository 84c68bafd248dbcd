/*
 * Tests the daily health reminder. SvcNotification sets an alarm; when the alarm fires, it checks
 * whether today's input is registered, either locally or through getInputData on the server, and
 * starts NotificationDispActivity if it is not. startAndFireAlarm runs that whole cycle and
 * awaitTasks waits for the check's AsyncTask to finish. setUp gives account 1001 and status 3,
 * meaning both reminder times are on. The tests cover the reminder and its button, a server error,
 * the rules for counting today as registered, the next alarm time, and the settings toggles.
 */
package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.calderen.R;
import jp.calderen.activity.HealthSettingActivity;
import jp.calderen.activity.HealthSettingActivityTest;
import jp.calderen.activity.NotificationDispActivity;
import jp.calderen.activity.SettingActivity;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class SvcNotificationTest {
	private Application app;
	private SettingDao cfg;
	private AlarmManager am;

	@Before
	public void setUp() {
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		cfg = new SettingDao(app);
		cfg.setStrValue("ACCOUNT_ID", "1001");
		// Status 3 has both bits set, so both the 12:00 and the 20:00 reminders are on.
		cfg.setIntValue("NOTIFICATION_STATUS", 3);
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Waits until the AsyncTasks begun so far have delivered their results (they run one after another). */
	private static void awaitTasks() {
		// AsyncTask.execute runs tasks one at a time, so this empty task's onPostExecute comes
		// after the earlier tasks have finished their background work.
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done.set(true);
			}
		}.execute();
		assertTrue(Ui.idleUntil(done::get, 15000));
	}

	/** Starts SvcNotification, fires the alarm it set as the host would, and returns the activity its check started, or null. */
	private Intent startAndFireAlarm() {
		// The first start sets the alarm; peek reads it without removing it from the queue.
		ServiceController<SvcNotification> c = Robolectric.buildService(SvcNotification.class).create().startCommand(0, 1);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The service checks only once the clock has reached the time it set; this run's clock
		// can't move, so that time is moved back to now.
		ReflectionHelpers.setField(c.get(), "alarmSetTime", System.currentTimeMillis());
		// The second start carries the alarm's saved intent, as a fired alarm would deliver it.
		c.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
		awaitTasks();
		// Null when the check found today registered and opened nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String today(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Registers today's input of account 1001 on the stand-in, as regiInputData does. */
	private static void regiInputData(String fields) throws Exception {
		// Registers the values by opening the request directly and then requires statusCd 0 in the
		// reply.
		URL url = new URL("https://fitness-api.example/fitness/services/WebServiceForNhi21/regiInputData?accountId=1001&year="
				+ today("yyyy") + "&month=" + today("M") + "&day=" + today("d") + "&" + fields);
		try (InputStream in = url.openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<statusCd>0</statusCd>"));
		}
	}

	/** At the alarm, with today registered neither here nor on the service, the reminder opens; its button opens the health check. */
	@Test
	public void alarmWithTodayUnregisteredShowsTheReminder() {
		Intent shown = startAndFireAlarm();
		assertEquals(NotificationDispActivity.class.getName(), shown.getComponent().getClassName());
		String q = "getInputData?accountId=1001&year=" + today("yyyy") + "&month=" + today("M") + "&day=" + today("d");
		// The request list is the failure message, so a failure shows what was actually sent.
		assertTrue(StubServer.requests().toString(), StubServer.requests().stream().anyMatch(r -> r.endsWith(q)));

		NotificationDispActivity n = Robolectric.buildActivity(NotificationDispActivity.class, shown).setup().get();
		// The reminder is shown as a dialog; its button starts HealthSettingActivity and finishes
		// the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnHealthCheckDialog).performClick();
		assertEquals(HealthSettingActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
		assertTrue(n.isFinishing());
	}

	/** A server in trouble (HTTP 503, no statusCd) confirms nothing: the reminder opens. */
	@Test
	public void aServerErrorShowsTheReminder() {
		StubServer.failWith = 503;
		assertNotNull(startAndFireAlarm());
	}

	/** Today counts as registered when stored here, or when getInputData gives every field but memo non-empty. */
	@Test
	public void todayIsRegisteredLocallyOrWithEveryFieldButMemo() throws Exception {
		String full = "weight=65.4&bodyfat=21.0&smoking=0&memo=&weightCtrl=2&healthy=1&exercise=2&dental=1&smile=2&alcohol=0";
		// With every field but memo filled, no reminder opens, and with status 3 the next alarm is
		// tomorrow at 12:00.
		regiInputData(full);
		assertNull(startAndFireAlarm());
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DATE, 1);
		noon.set(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH), noon.get(Calendar.DATE), 12, 0, 0);
		noon.set(Calendar.MILLISECOND, 0);
		assertEquals(noon.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

		// A blank smoking field makes today count as unregistered again.
		regiInputData(full.replace("smoking=0", "smoking="));
		assertNotNull(startAndFireAlarm());

		// After the reset the server holds nothing, so only the local record keeps the reminder
		// closed, and no request is made at all.
		StubServer.reset();
		HealthSettingActivityTest.insert(app, today("yyyyMMdd"), "2,65,4,21,0,1,2,1,2,0,0,,0");
		assertNull(startAndFireAlarm());
		assertTrue(StubServer.requests().isEmpty());
	}

	/** scheduleNextTime: 12:00 or 20:00, today or tomorrow, by the toggles on, the hour and whether today is registered. */
	@Test
	public void nextAlarmIsNoonOrEightPm() {
		SvcNotification svc = Robolectric.buildService(SvcNotification.class).create().get();
		// NOTIFICATION_STATUS, today registered, local time (minutes after 0:00) -> days ahead, hour
		Object[][] cases = { { 1, false, 570, 0, 12 }, { 1, false, 750, 1, 12 }, { 2, false, 570, 0, 20 },
				{ 2, false, 1230, 1, 20 }, { 3, false, 570, 0, 12 }, { 3, false, 750, 0, 20 },
				{ 3, false, 1290, 1, 12 }, { 3, true, 570, 1, 12 }, { 2, true, 570, 1, 20 } };
		// Restored in finally, so the zone changes made here do not reach other tests.
		TimeZone saved = TimeZone.getDefault();
		try {
			for (Object[] c : cases) {
				// a zone in which it is now the case's local time
				int off = Math.floorMod((int) c[2] - (int) (System.currentTimeMillis() / 60000 % 1440) + 720, 1440) - 720;
				TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+",
						Math.abs(off) / 60, Math.abs(off) % 60)));
				svc.scheduleNextTime((int) c[0], (boolean) c[1]);
				Calendar want = Calendar.getInstance();
				want.add(Calendar.DATE, (int) c[3]);
				// Built after setDefault, so the expected time is in the same zone the service
				// used.
				want.set(want.get(Calendar.YEAR), want.get(Calendar.MONTH), want.get(Calendar.DATE), (int) c[4], 0, 0);
				want.set(Calendar.MILLISECOND, 0);
				assertEquals(Arrays.toString(c), want.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
			}
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private String nextStartedService() {
		return Ui.startedService().getComponent().getClassName();
	}

	/** The 12:00 and 20:00 toggles keep bits 1 and 2 of NOTIFICATION_STATUS; on starts SvcNotification, all off stops it. */
	@Test
	public void togglesKeepTheirBitsAndStartOrStopTheService() {
		// Starting from 0, the clicks give 1, 3, 2 and 0: the 12:00 toggle flips bit 1 and the
		// 20:00 toggle flips bit 2.
		cfg.setIntValue("NOTIFICATION_STATUS", 0);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ToggleButton t12 = a.findViewById(R.id.btnNotice12OnOff);
		ToggleButton t20 = a.findViewById(R.id.btnNotice20OnOff);
		t12.performClick();
		assertEquals(1, cfg.getIntValue("NOTIFICATION_STATUS"));
		assertEquals(SvcNotification.class.getName(), nextStartedService());
		t20.performClick();
		assertEquals(3, cfg.getIntValue("NOTIFICATION_STATUS"));
		assertEquals(SvcNotification.class.getName(), nextStartedService());

		// The service is running here, so the final toggle to all off can be seen to stop it and
		// clear its alarm.
		SvcNotification svc = Robolectric.buildService(SvcNotification.class).create().startCommand(0, 1).get();
		t12.performClick();
		assertEquals(2, cfg.getIntValue("NOTIFICATION_STATUS"));
		assertEquals(SvcNotification.class.getName(), nextStartedService());
		t20.performClick();
		assertEquals(0, cfg.getIntValue("NOTIFICATION_STATUS"));
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}
}
