/*
 * Drives SvcWalkCnt, which turns sensor events into today's pedometer row, adding STEPWIDTH (65
 * here) to the distance for each step. It shows the totals in a foreground notification and a
 * MY_ACTION broadcast. A step counter reports a running total, so steps are differences between
 * totals, while an accelerometer is counted by swings. When LAST_UPD_DATE is not today, a start
 * uploads yesterday and the day before, marks each sent row with updFlg 1 and sets an alarm for
 * the next day. A failed upload leaves both unchanged and retries in 10 minutes.
 */
package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import jp.calderen.R;
import jp.calderen.activity.StepCounterActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

/** The phone pedometer service, and the counting rules of WalkCntMaster it rests on. */
@RunWith(AppTestRunner.class)
public class SvcWalkCntTest {
	private Application app;
	private SettingDao cfg;
	private Sensor sensor;
	private SvcWalkCnt svc;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cfg = Ui.signedIn();
		// SERVICE_STATUS true is the setting turned on; aDestroyWithTheSettingOffAfterOneWithItOn
		// turns it off later.
		cfg.setBooValue("SERVICE_STATUS", true);
		cfg.setStrValue("STEPWIDTH", "65");
	}

	@After
	public void tearDown() {
		// NetworkUtil keeps a ConnectivityManager in a static field, which would otherwise outlive
		// this test's application.
		Ui.uncacheNetwork();
	}

	private PedmetorDto row(int offset) throws Exception {
		return new PedmetorDao(new DbAccess(app)).getDtoFromDay(Ui.day(offset));
	}

	private void putRow(int offset, String steps, String distance, long updFlg) throws Exception {
		PedmetorDto dto = new PedmetorDto();
		dto.setDay(Ui.day(offset));
		dto.setSteps(steps);
		dto.setDistance(distance);
		dto.setWlkTime("0");
		dto.setUpdFlg(updFlg);
		new PedmetorDao(new DbAccess(app)).updDto(dto);
	}

	/** The device has this sensor; the service is started as the system would. */
	private void start(int sensorType) {
		// The sensor is added before the service is built, so it is already present when the
		// service is created and started.
		sensor = ShadowSensor.newInstance(sensorType);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		svc = Robolectric.buildService(SvcWalkCnt.class, new Intent(app, SvcWalkCnt.class)).create().startCommand(0, 1).get();
	}

	private void event(float... values) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	private String steps() throws Exception {
		// Today's steps and distance joined as "steps/distance", so one assert checks both.
		return row(0).getSteps() + "/" + row(0).getDistance();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void stepCounterEventsAddToTodayNotifyAndBroadcast() throws Exception {
		cfg.setStrValue("LAST_UPD_DATE", Ui.day(0));
		putRow(0, "100", "7000", 0);
		start(Sensor.TYPE_STEP_COUNTER);
		// 1000 is only the baseline and 1003 adds 3 steps: 100 + 3 = 103 steps and 7000 + 3 × 65 =
		// 7195 distance.
		event(1000f);
		event(1003f);
		assertEquals("103/7195", steps());
		Ui.idleUntil(() -> shadowOf(svc).getLastForegroundNotification() != null, 5000);
		Notification n = shadowOf(svc).getLastForegroundNotification();
		assertEquals(StepCounterActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("103歩\u3000 0.1Km\u30004kcal", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The last MY_ACTION broadcast carries the latest totals.
		Intent b = shadowOf(app).getBroadcastIntents().stream().filter(i -> "MY_ACTION".equals(i.getAction())).reduce((x, y) -> y).get();
		assertEquals("103", b.getStringExtra("STEPS"));
		assertEquals("0.1", b.getStringExtra("DISTANCE"));
		assertEquals("4", b.getStringExtra("CALORY"));
	}

	/** Step counter: the first total is only a baseline, a lower or equal total (a reboot) resets it. */
	@Test
	public void stepCounterCountsDifferencesFromItsBaseline() throws Exception {
		cfg.setStrValue("LAST_UPD_DATE", Ui.day(0));
		start(Sensor.TYPE_STEP_COUNTER);
		event(5000f);
		// The baseline alone writes nothing, so today's row still has empty steps.
		assertEquals("", row(0).getSteps());
		event(5002f);
		// Trace: 5002 adds 2; 12 is lower and the next 12 is equal, each only resetting the
		// baseline; 15 adds 3, so 5 steps and 5 × 65 = 325.
		event(12f);
		event(12f);
		event(15f);
		assertEquals("5/325", steps());
	}

	/** Accelerometer: a swing above the threshold counts once, and only after a still moment. */
	@Test
	public void accelerometerCountsSwingsAfterAStillMoment() throws Exception {
		cfg.setStrValue("LAST_UPD_DATE", Ui.day(0));
		start(Sensor.TYPE_ACCELEROMETER);
		event(0f, 0f, 0f);
		event(4f, 0f, 0f);
		event(0.5f, 0f, 0f);
		// One swing to 4 between still readings near 0 counts as 1 step, with 65 distance.
		assertEquals("1/65", steps());
		event(0.5f, 0f, 0f);
		event(4f, 0f, 0f);
		// 4.5 comes right after 4 with no still moment between, so it adds nothing: 2 steps and
		// 130.
		event(4.5f, 1f, 0f);
		assertEquals("2/130", steps());
	}

	/** The alarm's start on a new day resets the running totals: later steps count from zero. */
	@Test
	public void aNewDayResetsTheCounter() throws Exception {
		cfg.setStrValue("LAST_UPD_DATE", Ui.day(0));
		putRow(0, "100", "7000", 0);
		start(Sensor.TYPE_STEP_COUNTER);
		event(1000f);
		event(1001f);
		// 100 + 1 = 101 steps and 7000 + 65 = 7065 distance.
		assertEquals("101/7065", steps());
		// Setting TODAY to yesterday makes the alarm's next start a new day.
		cfg.setStrValue("TODAY", Ui.day(-1));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Start id 2 delivers the intent the scheduled alarm carries, as the system would.
		svc.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
		assertEquals(Ui.day(0), cfg.getStrValue("TODAY"));
		event(1003f);
		// The row counts from zero again, but the counter baseline 1001 is kept, so 1003 gives 2
		// steps and 130.
		assertEquals("2/130", steps());
	}

	@Test
	public void yesterdayAndTheDayBeforeAreUploadedOnceADay() throws Exception {
		putRow(-1, "5000", "350000", 0);
		putRow(-2, "123456", "8641920", 0);
		start(Sensor.TYPE_STEP_COUNTER);
		// Waits for both the date and the next alarm, since the checks below read each of them.
		assertTrue(Ui.idleUntil(() -> Ui.day(0).equals(cfg.getStrValue("LAST_UPD_DATE")) && alarms().peekNextScheduledAlarm() != null, 15000));
		assertEquals("5000", StubServer.stored("1001", "steps/" + Ui.day(-1)));
		// The day before's 123456 goes up capped at 99999.
		assertEquals("99999", StubServer.stored("1001", "steps/" + Ui.day(-2)));
		assertEquals("1", StubServer.stored("1001", "autoFlg/" + Ui.day(-1)));
		assertEquals(1L, row(-1).getUpdFlg());
		assertEquals(1L, row(-2).getUpdFlg());
		// This service posts to a different web-service path than SvcStepHis and SvcStepCounter
		// do.
		assertTrue(StubServer.requests().get(0).startsWith("fitness.example/services/WebService/regiSteps?accountId=1001&"));
		// the next run: tomorrow, 00:mm:ss
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals(Ui.day(1), new SimpleDateFormat("yyyyMMdd").format(next.getTime()));
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		// the same day again sends nothing
		int sent = StubServer.requests().size();
		// LAST_UPD_DATE is now today, so this start uploads nothing; the 300 ms wait gives any
		// request time to show.
		svc.onStartCommand(new Intent(app, SvcWalkCnt.class), 0, 2);
		Ui.idleUntil(() -> false, 300);
		assertEquals(sent, StubServer.requests().size());
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: the day stays unsent, with a notice. */
	@Test
	public void aServerErrorKeepsTheDayUnsent() throws Exception {
		StubServer.failWith = 503;
		putRow(-1, "5000", "350000", 0);
		start(Sensor.TYPE_STEP_COUNTER);
		Ui.assertErrorNotice(R.string.serviceErrorMsg);
		assertEquals(0L, row(-1).getUpdFlg());
		// An empty LAST_UPD_DATE keeps the day due at the next start.
		assertEquals("", cfg.getStrValue("LAST_UPD_DATE"));
	}

	/** Created and destroyed with the setting on, then with it off: the second destroy releases no lock twice. */
	@Test
	public void aDestroyWithTheSettingOffAfterOneWithItOn() {
		// There is no assertion: the test passes if neither destroy throws.
		Robolectric.buildService(SvcWalkCnt.class).create().destroy();
		cfg.setBooValue("SERVICE_STATUS", false);
		Robolectric.buildService(SvcWalkCnt.class).create().destroy();
	}

	@Test
	public void aFailedUploadNotifiesAndRetriesInTenMinutes() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "9999");
		putRow(-1, "5000", "350000", 0);
		long t0 = Calendar.getInstance().getTimeInMillis();
		start(Sensor.TYPE_STEP_COUNTER);
		Ui.assertErrorNotice(R.string.serviceErrorMsg);
		assertTrue(Ui.idleUntil(() -> alarms().peekNextScheduledAlarm() != null, 5000));
		long in = alarms().getNextScheduledAlarm().triggerAtTime - t0;
		// The 10 to 11 minute window leaves room for the time the start and the failed upload take
		// after t0.
		assertTrue(in >= 10 * 60000L && in < 11 * 60000L);
		assertEquals(0L, row(-1).getUpdFlg());
		assertEquals("", cfg.getStrValue("LAST_UPD_DATE"));
	}
}
