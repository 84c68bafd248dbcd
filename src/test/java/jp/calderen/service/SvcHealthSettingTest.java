/*
 * Checks how SvcHealthSetting uploads queued health records, which are rows listed by
 * getHealthList("1"). setUp resets StubServer and queues one record through
 * HealthSettingActivityTest.insert. Each test then sets ACCOUNT_ID, starts the service, and
 * inspects the values stored on the server, the queue, the saved last weight and fat rate, and any
 * notice or retry. The tests cover success, a rejected account, an HTTP 503, a start through
 * prepare and doInBackground, and an empty queue.
 */
package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.activity.HealthSettingActivity;
import jp.calderen.activity.HealthSettingActivityTest;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HealthSettingDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class SvcHealthSettingTest {
	private Application app;
	private SettingDao cfg;
	private HealthSettingDao dao;

	@Before
	public void setUp() throws Exception {
		// Clears stored values and any failure mode left by earlier tests.
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		cfg = new SettingDao(app);
		dao = new HealthSettingDao(new DbAccess(app));
		// a queued record of 5 March 2024 (month and day stored zero-padded, as the screen does)
		HealthSettingActivityTest.insert(app, "20240305", "2,65,4,21,0,1,2,0,1,2,0,歩いた 5km,1");
	}

	/** The queued record goes out by regiInputData (month/day unpadded), is marked sent, and the last weight is kept. */
	@Test
	public void sendsTheQueuedRecordAndMarksItSent() throws Exception {
		// 1001 is an account the server accepts, unlike the 9999 used in the rejection test.
		cfg.setStrValue("ACCOUNT_ID", "1001");
		Robolectric.buildService(SvcHealthSetting.class).create().startCommand(0, 1);

		// the last value the run writes
		assertTrue(Ui.idleUntil(() -> !cfg.getStrValue("LAST_FATRATE_D").isEmpty(), 15000));
		// Weight and fat rate are kept in the record as whole and decimal parts (65 and 4, 21 and
		// 0) and reach the server as "65.4" and "21.0".
		assertEquals("65.4", StubServer.stored("1001", "input/20240305/weight"));
		assertEquals("歩いた 5km", StubServer.stored("1001", "input/20240305/memo"));
		assertEquals("21.0,0,2,1,0,2", String.join(",", StubServer.stored("1001", "input/20240305/bodyfat"),
				StubServer.stored("1001", "input/20240305/smoking"), StubServer.stored("1001", "input/20240305/weightCtrl"),
				StubServer.stored("1001", "input/20240305/healthy"), StubServer.stored("1001", "input/20240305/dental"),
				StubServer.stored("1001", "input/20240305/alcohol")));
		assertTrue(dao.getHealthList("1").isEmpty());
		// Each value is saved as two settings, which are joined here with "." so they can be
		// compared against 65.4 and 21.0.
		assertEquals("65.4/21.0", cfg.getStrValue("LAST_WEIGHT") + "." + cfg.getStrValue("LAST_WEIGHT_D") + "/"
				+ cfg.getStrValue("LAST_FATRATE") + "." + cfg.getStrValue("LAST_FATRATE_D"));
	}

	/** A rejected upload (unknown account) keeps the record queued, posts the error notice (with an intent) and sets a retry in 10 minutes. */
	@Test
	public void rejectedUploadNoticesAndRetries() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "9999");
		// Taken before the start, so the retry check can measure its 10 minutes from this moment.
		long start = System.currentTimeMillis();
		Robolectric.buildService(SvcHealthSetting.class).create().startCommand(0, 1);
		Ui.assertErrorNotice(R.string.serviceErrorMsgHealthSetting);
		Ui.assertRetryIn10Minutes(SvcHealthSetting.class, start);
		assertEquals(1, dao.getHealthList("1").size());
		// After a rejection, the saved last weight is left untouched.
		assertEquals("", cfg.getStrValue("LAST_WEIGHT"));
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: the record stays queued, with a notice. */
	@Test
	public void aServerErrorKeepsTheRecordQueued() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "1001");
		StubServer.failWith = 503;
		Robolectric.buildService(SvcHealthSetting.class).create().startCommand(0, 1);
		Ui.assertErrorNotice(R.string.serviceErrorMsgHealthSetting);
		assertEquals(1, dao.getHealthList("1").size());
	}

	/** Started through prepare and doInBackground, the service sends the record, then stops itself. */
	@Test
	public void doInBackgroundStartsARunThatStopsTheService() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "1001");
		SvcHealthSetting s = new SvcHealthSetting();
		// The activity is only built, not set up; prepare just needs it together with the task
		// code.
		s.prepare(Robolectric.buildActivity(HealthSettingActivity.class).get(), TaskCode.TASK_SVC_SETTING);
		s.doInBackground();
		assertTrue(Ui.startedServiceStopsItself(SvcHealthSetting.class));
		assertTrue(dao.getHealthList("1").isEmpty());
	}

	/** A start with nothing queued (the retry of a record sent since) ends with no notice and no new retry. */
	@Test
	public void nothingQueuedEndsQuietly() throws Exception {
		cfg.setStrValue("ACCOUNT_ID", "1001");
		// Removes the record queued in setUp, so the run finds nothing to send.
		dao.delTarget("20240305");
		Ui.assertRunEndsQuietly(SvcHealthSetting.class);
	}
}
