package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.activity.StepHisActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dao.StepHisDao;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

/** The step-history rows queued offline are sent by SvcStepHis. */
@RunWith(AppTestRunner.class)
public class SvcStepHisTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cfg = Ui.signedIn();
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
		// Reads back the rows with the same flag value "1" that queue stores, so a sent and
		// deleted row no longer shows up.
		return new StepHisDao(new DbAccess(app)).getStepHisList("1");
	}

	private void start() {
		Robolectric.buildService(SvcStepHis.class, new Intent(app, SvcStepHis.class)).create().startCommand(0, 1);
	}

	@Test
	public void queuedRowsAreSentAndDeleted() throws Exception {
		start();
		// Polls on the second row's value; the first row's value is checked after it.
		assertTrue(Ui.idleUntil(() -> "777".equals(StubServer.stored("1001", "steps/20240310")), 15000));
		assertEquals("8123", StubServer.stored("1001", "steps/20240309"));
		// Rows from this queue go up with autoFlg "0", while SvcWalkCnt's daily upload sends "1".
		assertEquals("0", StubServer.stored("1001", "autoFlg/20240309"));
		assertTrue(StubServer.requests().get(0).startsWith("stepsvc.example/fitness/services/WebServiceForNhi21/regiSteps?accountId=1001&year=2024&month=3&day="));
		// Deletion can come after the server has stored the row, so the queue is polled as well; a
		// read error counts as not yet empty.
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
		Ui.assertErrorNotice(R.string.serviceErrorMsgStepHis);
		// One request only: the refused first row stops the run, so the second row is never sent.
		assertEquals(1, StubServer.requests().size());
		assertEquals(2, queued().size());
		Ui.assertRetryIn10Minutes(SvcStepHis.class, t0);
	}

	/** Started through prepare and doInBackground, the service sends the rows, then stops itself. */
	@Test
	public void doInBackgroundStartsARunThatStopsTheService() throws Exception {
		SvcStepHis s = new SvcStepHis();
		s.prepare(Robolectric.buildActivity(StepHisActivity.class).get(), TaskCode.TASK_SVC_HOSU_JISSEKI);
		s.doInBackground();
		assertTrue(Ui.startedServiceStopsItself(SvcStepHis.class));
		assertTrue(queued().isEmpty());
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: the rows stay queued, with a notice. */
	@Test
	public void aServerErrorKeepsTheRows() throws Exception {
		StubServer.failWith = 503;
		start();
		Ui.assertErrorNotice(R.string.serviceErrorMsgStepHis);
		assertEquals(2, queued().size());
	}

	@Test
	public void nothingQueuedEndsQuietly() throws Exception {
		StepHisDao dao = new StepHisDao(new DbAccess(app));
		// Removes the two rows setUp queued, each by the key its year, month and day strings join
		// to.
		dao.delTarget("202439");
		dao.delTarget("20240310");
		Ui.assertRunEndsQuietly(SvcStepHis.class);
	}
}
