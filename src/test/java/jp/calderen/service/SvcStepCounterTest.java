package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.activity.StepCounterActivity;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

/** The queued step width is sent by SvcStepCounter. */
@RunWith(AppTestRunner.class)
public class SvcStepCounterTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cfg = Ui.signedIn();
		cfg.setStrValue("STEPWIDTH", "82");
		// The flag "1" is what gives a run something to send; nothingQueuedEndsQuietly sets it
		// back to "0" to leave the run nothing to do.
		cfg.setStrValue("SEND_FLG", "1");
	}

	private void start() {
		Robolectric.buildService(SvcStepCounter.class, new Intent(app, SvcStepCounter.class)).create().startCommand(0, 1);
	}

	@Test
	public void queuedStepWidthIsSentAndItsFlagCleared() {
		start();
		// The send ends off the main thread, so the test polls until the flag is cleared instead
		// of checking at once.
		assertTrue(Ui.idleUntil(() -> "0".equals(cfg.getStrValue("SEND_FLG")), 15000));
		assertEquals("82", StubServer.stored("1001", "stepWidth"));
		assertTrue(StubServer.requests().get(0).startsWith("stepsvc.example/fitness/services/WebServiceForNhi21/regiStepWidth?"));
		// A further 200 ms of looper time lets a late error notice appear before the test asserts
		// there is none.
		Ui.idleUntil(() -> false, 200);
		assertNull(Ui.errorNotice());
	}

	@Test
	public void aRejectedSendNotifiesAndRetriesInTenMinutes() {
		cfg.setStrValue("ACCOUNT_ID", "9999");
		// Taken before the start, so the retry alarm's trigger time less t0 falls between 10 and
		// 11 minutes.
		long t0 = Calendar.getInstance().getTimeInMillis();
		start();
		Ui.assertErrorNotice(R.string.serviceErrorMsgStepCount);
		assertEquals("1", cfg.getStrValue("SEND_FLG"));
		Ui.assertRetryIn10Minutes(SvcStepCounter.class, t0);
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: the step width stays queued, with a notice. */
	@Test
	public void aServerErrorKeepsTheStepWidthQueued() {
		StubServer.failWith = 503;
		start();
		Ui.assertErrorNotice(R.string.serviceErrorMsgStepCount);
		assertEquals("1", cfg.getStrValue("SEND_FLG"));
	}

	/** Started through prepare and doInBackground, the service sends the step width, then stops itself. */
	@Test
	public void doInBackgroundStartsARunThatStopsTheService() {
		SvcStepCounter s = new SvcStepCounter();
		s.prepare(Robolectric.buildActivity(StepCounterActivity.class).get(), TaskCode.TASK_SVC_HOHABA);
		s.doInBackground();
		assertTrue(Ui.startedServiceStopsItself(SvcStepCounter.class));
		assertEquals("0", cfg.getStrValue("SEND_FLG"));
	}

	@Test
	public void nothingQueuedEndsQuietly() {
		cfg.setStrValue("SEND_FLG", "0");
		Ui.assertRunEndsQuietly(SvcStepCounter.class);
	}
}
