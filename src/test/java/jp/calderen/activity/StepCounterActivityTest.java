/*
 * Drives the pedometer screen: today's figures from the pedometer table, the step-width field with
 * its range check and server send, the on/off switch for SvcWalkCnt, and the sensitivity bar. Each
 * test signs in through Ui.signedIn and clears SvcWalkCnt's static _svcActive, because static
 * state outlives a single test. A width that is sent shows I00001 and is stored on StubServer and
 * locally with SEND_FLG "0". Offline, the width is stored locally with SEND_FLG "1" and
 * SvcStepCounter is started.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.service.SvcStepCounter;
import jp.calderen.service.SvcWalkCnt;
import jp.calderen.service.SvcWalkCntBase;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

/** The pedometer screen. */
@RunWith(AppTestRunner.class)
public class StepCounterActivityTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() {
		cfg = Ui.signedIn();
		// Cleared to null so a service left from an earlier test is not taken as running.
		ReflectionHelpers.setStaticField(SvcWalkCnt.class, "_svcActive", null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void uncacheNetwork() {
		// Runs after each test, including the one that went offline.
		Ui.uncacheNetwork();
	}

	private static String today() {
		// yyyyMMdd in the default time zone, the key under which pedometer rows are stored.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private StepCounterActivity open() {
		StepCounterActivity a = Robolectric.buildActivity(StepCounterActivity.class).setup().get();
		// The settle result is not checked, so a slow load fails in the assertions that follow
		// rather than here.
		Ui.settled(15000);
		return a;
	}

	/** Types a step width and presses its button. */
	private static void sendWidth(StepCounterActivity a, String width) {
		((TextView) a.findViewById(R.id.txtStepWidth)).setText(width);
		a.findViewById(R.id.btnEditStepWidth).performClick();
	}

	@Test
	public void showsTodaySendsAndFetchesTheStepWidthAndOpensTheHistory() throws Exception {
		PedmetorDto dto = new PedmetorDto();
		dto.setDay(today());
		dto.setSteps("1234");
		// Stored as 150000 and expected on screen as 1.5; with 1234 steps, the calorie label is
		// expected to read 90.
		dto.setDistance("150000");
		dto.setWlkTime("0");
		new PedmetorDao(new DbAccess(app)).updDto(dto);
		StepCounterActivity a = open();
		assertEquals("1234", Ui.text(a, R.id.lblStepCounts));
		assertEquals("1.5", Ui.text(a, R.id.lblDistance));
		assertEquals("90", Ui.text(a, R.id.lblCalory));
		assertEquals("70", Ui.text(a, R.id.txtStepWidth));

		sendWidth(a, "65");
		assertTrue(Ui.showsMessage(a, "I00001"));
		assertEquals("65", StubServer.stored("1001", "stepWidth"));
		assertEquals("65", cfg.getStrValue("STEPWIDTH"));
		// SEND_FLG "0" after a successful send; the offline test expects "1".
		assertEquals("0", cfg.getStrValue("SEND_FLG"));

		// The local value is set back to 70, yet a new screen shows 65, so the field is filled
		// from the width stored on the server.
		cfg.setStrValue("STEPWIDTH", "70");
		assertEquals("65", Ui.text(open(), R.id.txtStepWidth));

		a.findViewById(R.id.btnStepHistory).performClick();
		assertEquals(StepHisActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSwitchStartsAndStopsTheServiceAndTheBarSetsItsSensitivity() {
		StepCounterActivity a = open();
		a.findViewById(R.id.btnSvcOnOff).performClick();
		assertTrue(cfg.getBooValue("SERVICE_STATUS"));
		Intent started = Ui.startedService();
		assertEquals(SvcWalkCnt.class.getName(), started.getComponent().getClassName());
		// Set to today before the service is created from the started intent.
		cfg.setStrValue("LAST_UPD_DATE", today());
		SvcWalkCnt svc = Robolectric.buildService(SvcWalkCnt.class, started).create().startCommand(0, 1).get();

		SeekBar bar = a.findViewById(R.id.barThreshold);
		bar.setProgress(25);
		// setProgress does not call onStopTrackingTouch, so the listener is called by hand.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(25, cfg.getIntValue("SENSITIVITY"));
		Object master = ReflectionHelpers.getStaticField(SvcWalkCntBase.class, "_wmToolCore");
		// Sensitivity 25 is expected to set thresholdTime on the shared _wmToolCore to 700.
		assertEquals(700L, (long) ReflectionHelpers.getField(master, "thresholdTime"));

		a.findViewById(R.id.btnSvcOnOff).performClick();
		assertFalse(cfg.getBooValue("SERVICE_STATUS"));
		// The second press clears SERVICE_STATUS, and the service stops itself.
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void withoutAWeightTheSwitchShowsE03003() {
		// With this WEIGHT value the switch refuses to start: E03003 is shown, SERVICE_STATUS
		// stays false and no service is started.
		cfg.setStrValue("WEIGHT", "20000101:0");
		StepCounterActivity a = open();
		a.findViewById(R.id.btnSvcOnOff).performClick();
		assertTrue(Ui.showsMessage(a, "E03003"));
		assertFalse(cfg.getBooValue("SERVICE_STATUS"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Empty → E03001, outside 30–300 → E03002, nothing stored or sent; 300 is accepted. */
	@Test
	public void stepWidthIsCheckedBeforeItIsStoredOrSent() {
		StepCounterActivity a = open();
		// 29 and 301 each lie one outside 30–300 and get E03002; an empty field gets E03001.
		sendWidth(a, "29");
		assertTrue(Ui.showsMessage(a, "E03002"));
		sendWidth(a, "");
		assertTrue(Ui.showsMessage(a, "E03001"));
		sendWidth(a, "301");
		assertTrue(Ui.showsMessage(a, "E03002"));
		// Settles so that any send caused by a rejected width would reach the request log before
		// the log is checked.
		Ui.settled(15000);
		assertEquals("70", cfg.getStrValue("STEPWIDTH"));
		assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("regiStepWidth")));
		sendWidth(a, "300");
		// 300, the upper bound, is accepted and sent.
		assertTrue(Ui.showsMessage(a, "I00001"));
		assertEquals("300", StubServer.stored("1001", "stepWidth"));
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: E0Z001, not I00001. */
	@Test
	public void aServerErrorIsNotShownAsSent() {
		StepCounterActivity a = open();
		// Set after open(), so the screen's own loading still meets a working server and only the
		// width send gets 503.
		StubServer.failWith = 503;
		sendWidth(a, "65");
		assertTrue(Ui.showsMessage(a, "E0Z001"));
	}

	@Test
	public void offlineTheStepWidthIsQueuedForSvcStepCounter() {
		// Offline before open(), so the screen shows E0Z002 as it loads.
		Ui.offline(app);
		StepCounterActivity a = open();
		assertTrue(Ui.showsMessage(a, "E0Z002"));
		sendWidth(a, "80");
		// With no network, E0Z003 is shown in place of I00001.
		assertTrue(Ui.showsMessage(a, "E0Z003"));
		assertEquals("80", cfg.getStrValue("STEPWIDTH"));
		assertEquals("1", cfg.getStrValue("SEND_FLG"));
		assertEquals(SvcStepCounter.class.getName(), Ui.startedService().getComponent().getClassName());
		assertTrue(StubServer.requests().isEmpty());
	}
}
