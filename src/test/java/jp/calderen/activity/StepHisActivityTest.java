/*
 * Drives the step history screen under Robolectric against StubServer, checking what it shows,
 * what it requests and what ends up stored. open builds the activity and waits for it to settle,
 * and every other helper reads from the activity it leaves in a. Expected labels and query strings
 * come from day and fmt, so they follow whatever day the run happens on. Each test starts signed
 * in, and the network cache is cleared after every test. The tests cover paging by week,
 * registering by tapping a row, a server error, offline queuing for SvcStepHis, and refused input.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputFilter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.StepHisDao;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.service.SvcStepHis;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

/** The step history screen. */
@RunWith(AppTestRunner.class)
public class StepHisActivityTest {
	/**
	 * Used by the offline test, both to go offline and to open the local database.
	 */
	private Application app;
	/**
	 * Set by open; every view helper reads it, so open must run before them.
	 */
	private StepHisActivity a;

	@Before
	public void setUp() {
		// Runs before every test and ahead of open, so the screen starts signed in.
		Ui.signedIn();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void uncacheNetwork() {
		// Runs after every test, including the one that goes offline.
		Ui.uncacheNetwork();
	}

	/**
	 * Today plus offset days; Calendar.add rolls over month and year, so offset -1 on the 1st
	 * gives the last day of the previous month.
	 */
	private static Calendar day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return c;
	}

	/**
	 * Patterns "M" and "d" give unpadded numbers, for example 3 and 7, which is how the screen
	 * writes month and day.
	 */
	private static String fmt(String pattern, int offset) {
		return new SimpleDateFormat(pattern).format(day(offset).getTime());
	}

	private void open() {
		// setup takes the activity through create, start and resume; the wait then lets the
		// history fetch that the screen starts complete before anything is asserted.
		a = Robolectric.buildActivity(StepHisActivity.class).setup().get();
		Ui.settled(15000);
	}

	/** Resumed again while the history fetch is still pending: no progress dialog is left. */
	@Test
	public void resumeWhileTheFetchIsPendingLeavesNoProgressDialog() {
		assertTrue(Ui.settledAfterResumeWhilePending(StepHisActivity.class));
	}

	/**
	 * Settling after the click means the asserts see the screen after its request has been
	 * answered.
	 */
	private void click(int id) {
		a.findViewById(id).performClick();
		Ui.settled(15000);
	}

	private TableLayout table() {
		return a.findViewById(R.id.tblStepHis);
	}

	/** The texts of table row i: "M 月|d 日|N歩". */
	private String row(int i) {
		// Each row holds three TextViews in the order month, day, steps; the casts fail if the row
		// layout changes.
		TableRow r = (TableRow) table().getChildAt(i);
		return ((TextView) r.getChildAt(0)).getText() + "|" + ((TextView) r.getChildAt(1)).getText() + "|" + ((TextView) r.getChildAt(2)).getText();
	}

	/**
	 * Builds the text that row() should return for the day at offset, with the same separators, so
	 * the two can be compared directly.
	 */
	private static String label(int offset, String steps) {
		return fmt("M 月", offset) + "|" + fmt("d 日", offset) + "|" + steps + "歩";
	}

	private void type(String mm, String dd, String steps) {
		((TextView) a.findViewById(R.id.txtMM)).setText(mm);
		((TextView) a.findViewById(R.id.txtDD)).setText(dd);
		((TextView) a.findViewById(R.id.txtStep)).setText(steps);
	}

	private boolean shows(String id) {
		return Ui.showsMessage(a, id);
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing was requested, because size() - 1 is then -1.
	 */
	private String lastRequest() {
		List<String> r = StubServer.requests();
		return r.get(r.size() - 1);
	}

	/**
	 * The expected end of the history request for a week whose last day is at endOffset; query(-1)
	 * carries yesterday's year and unpadded month and day.
	 */
	private static String query(int endOffset) {
		return "getStepsRecord?accountId=1001&year=" + fmt("yyyy", endOffset) + "&month=" + fmt("M", endOffset) + "&day=" + fmt("d", endOffset);
	}

	@Test
	public void sevenDaysAreShownWeekByWeekAndATappedRowIsRegistered() {
		open();
		// The first week ends yesterday: seven rows, newest first, so row 0 is offset -1 and row 6
		// is offset -7, each with 0 steps.
		assertTrue(lastRequest().endsWith(query(-1)));
		assertEquals(7, table().getChildCount());
		assertEquals(label(-1, "0"), row(0));
		assertEquals(label(-7, "0"), row(6));

		// Rewind moves back one whole week, so the request ends at -8 and row 0 shows that day;
		// forward returns to the week ending at -1.
		click(R.id.btnStepHisRwd);
		assertTrue(lastRequest().endsWith(query(-8)));
		assertEquals(label(-8, "0"), row(0));
		click(R.id.btnStepHisFwd);
		assertTrue(lastRequest().endsWith(query(-1)));

		// Row 1 is two days back; tapping it copies that row's month, day and steps into the entry
		// fields.
		table().getChildAt(1).performClick();
		assertEquals(fmt("M", -2), ((TextView) a.findViewById(R.id.txtMM)).getText().toString());
		assertEquals(fmt("d", -2), ((TextView) a.findViewById(R.id.txtDD)).getText().toString());
		assertEquals("0", ((TextView) a.findViewById(R.id.txtStep)).getText().toString());
		((TextView) a.findViewById(R.id.txtStep)).setText("4321");
		// Registering shows I00001, row 1 is then reloaded with the new count, and the server
		// keeps the steps and autoFlg "0" under the day's yyyyMMdd key.
		click(R.id.btnEditStepHistory);
		assertTrue(shows("I00001"));
		assertTrue(Ui.idleUntil(() -> label(-2, "4321").equals(row(1)), 15000));
		assertEquals("4321", StubServer.stored("1001", "steps/" + fmt("yyyyMMdd", -2)));
		assertEquals("0", StubServer.stored("1001", "autoFlg/" + fmt("yyyyMMdd", -2)));
	}

	/** A server in trouble (HTTP 503, no statusCd) registered nothing: E0Z001, not I00001. */
	@Test
	public void aServerErrorIsNotShownAsRegistered() {
		open();
		// Makes the server answer with HTTP 503 from here on.
		StubServer.failWith = 503;
		type(fmt("M", -2), fmt("d", -2), "4321");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E0Z001"));
	}

	@Test
	public void offlineAnEntryIsQueuedForSvcStepHis() throws Exception {
		// Going offline before open means the first fetch already fails, which is reported as
		// E0Z002.
		Ui.offline(app);
		open();
		assertTrue(shows("E0Z002"));
		type(fmt("M", -3), fmt("d", -3), "777");
		click(R.id.btnEditStepHistory);
		// Offline, the entry is refused with E0Z003 but queued in the local step history with send
		// flag "1", which is the list getStepHisList("1") returns.
		assertTrue(shows("E0Z003"));
		List<?> rows = new StepHisDao(new DbAccess(app)).getStepHisList("1");
		assertEquals(1, rows.size());
		StepHisDto q = (StepHisDto) rows.get(0);
		assertEquals(fmt("yyyy", -3) + "|" + fmt("M", -3) + "|" + fmt("d", -3) + "|777",
				q.getTargetYear() + "|" + q.getTargetMonth() + "|" + q.getTargetDate() + "|" + q.getStep());
		assertEquals(SvcStepHis.class.getName(), Ui.startedService().getComponent().getClassName());
		assertTrue(StubServer.requests().stream().noneMatch(r -> r.contains("regiSteps")));
	}

	/** E04003 all empty, E04004 no month or day, E04005 no steps, E04006 over 5 digits; nothing is sent. */
	@Test
	public void missingOrOverlongInputIsRefused() {
		open();
		// Counted after opening, so only requests made by the clicks below would change the final
		// count.
		int sent = StubServer.requests().size();
		type("", "", "");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04003"));
		type(fmt("M", -1), "", "100");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04004"));
		type(fmt("M", -1), fmt("d", -1), "");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04005"));
		// the screen's 5-character filter keeps this from being typed; the check stands behind it
		((TextView) a.findViewById(R.id.txtStep)).setFilters(new InputFilter[0]);
		type(fmt("M", -1), fmt("d", -1), "123456");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04006"));
		assertEquals(sent, StubServer.requests().size());
	}

	/** Only the seven shown days may be entered (E04002); a day the month lacks is E04001. */
	@Test
	public void onlyARealDateInTheShownWeekIsAccepted() {
		open();
		int sent = StubServer.requests().size();
		// Today (offset 0) and offset -8 both lie outside the shown week, which runs from -7 to
		// -1.
		type(fmt("M", 0), fmt("d", 0), "100");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04002"));
		type(fmt("M", -8), fmt("d", -8), "100");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04002"));
		// go back until the shown week starts in the month before its last day: day 32 of that month lies inside it
		int end = -1;
		while (day(end).get(Calendar.DATE) > 6) {
			click(R.id.btnStepHisRwd);
			end -= 7;
		}
		type(fmt("M", end - 6), "32", "100");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("E04001"));
		// Marks the end of the refused entries: every request between sent and fetched must be a
		// history fetch, so the refused entries sent nothing.
		int fetched = StubServer.requests().size();
		// A real date inside the rewound week is accepted and stored under its yyyyMMdd key.
		type(fmt("M", end - 6), fmt("d", end - 6), "100");
		click(R.id.btnEditStepHistory);
		assertTrue(shows("I00001"));
		assertEquals("100", StubServer.stored("1001", "steps/" + fmt("yyyyMMdd", end - 6)));
		assertTrue(StubServer.requests().subList(sent, fetched).stream().allMatch(r -> r.contains("getStepsRecord")));
	}
}
