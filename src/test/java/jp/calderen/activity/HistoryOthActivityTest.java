/*
 * Checks the monthly history table against a stub web service. Records are registered through the
 * service's regiInputData request, then the activity is opened. marks waits until the table for
 * the expected month and category has been fetched before reading it. StubServer is reset before
 * each test, and the network cache is cleared after it.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class HistoryOthActivityTest {
	private final LocalDate first = LocalDate.now().withDayOfMonth(1);
	private SettingDao dao;

	@Before
	public void signedIn() {
		StubServer.reset();
		dao = new SettingDao(RuntimeEnvironment.getApplication());
		dao.setStrValue("ACCOUNT_ID", "1001");
	}

	@After
	public void uncacheNetwork() {
		Ui.uncacheNetwork();
	}

	/** A day's health record put through the service's own regiInputData. */
	private static void regi(LocalDate d, String weightCtrl, String alcohol) throws Exception {
		// Weight and body fat are fixed; only the weight-control and alcohol levels vary, the two
		// categories the test reads.
		String url = "https://fitness-api.example/fitness/services/WebServiceForNhi21/regiInputData?accountId=1001&year=" + d.getYear()
				+ "&month=" + d.getMonthValue() + "&day=" + d.getDayOfMonth() + "&weight=60.0&bodyfat=20.0&smoking=0&memo=&weightCtrl="
				+ weightCtrl + "&healthy=1&exercise=1&dental=1&smile=1&alcohol=" + alcohol;
		// The whole answer is read, so the record is registered before the activity opens.
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
	}

	/** Waits for the table of month m and category dispFlg; returns the marks of its first days. */
	private static String marks(HistoryOthActivity a, LocalDate m, int dispFlg) {
		String q = "/getInputHistory?accountId=1001&year=" + m.getYear() + "&month=" + m.getMonthValue() + "&dispFlg=" + dispFlg;
		TableLayout tbl = a.findViewById(R.id.tblStepHis);
		assertTrue(Ui.idleUntil(() -> {
			List<String> r = StubServer.requests();
			// The table counts as loaded only when the most recent request is for this month and
			// category and no progress dialog is showing.
			return r.get(r.size() - 1).endsWith(q) && Ui.noProgressDialog();
		}, 15000));
		Ui.idleUntil(() -> false, 300); // a category change asks twice: let a late answer land first
		// One row per day of the month, whether or not a record exists.
		assertEquals(m.lengthOfMonth(), tbl.getChildCount());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Column 3 of each of the first four rows holds the mark; the fourth day has no
			// record, so its mark is empty.
			sb.append('[').append(((TextView) ((TableRow) tbl.getChildAt(i)).getChildAt(3)).getText()).append(']');
		}
		return sb.toString();
	}

	@Test
	public void categoryAndMonthGiveOneRowPerDayWithMarks() throws Exception {
		regi(first, "2", "2");
		regi(first.plusDays(1), "1", "1");
		regi(first.plusDays(2), "0", "0");
		HistoryOthActivity a = Robolectric.buildActivity(HistoryOthActivity.class).setup().get();
		// Weight-control levels 2, 1 and 0 show ◎, ○ and △.
		assertEquals("[◎][○][△][]", marks(a, first, 1));

		((Spinner) a.findViewById(R.id.cboHisCategory)).setSelection(5); // アルコール: 0 is best
		// Alcohol reverses the order: the same levels 2, 1 and 0 show △, ○ and ◎, and spinner
		// position 5 asks with dispFlg 6.
		assertEquals("[△][○][◎][]", marks(a, first, 6));

		// btnSettingDateFWD moves to the previous month, which has no records, so all marks are
		// empty; btnSettingDateRWD2 comes back.
		a.findViewById(R.id.btnSettingDateFWD).performClick();
		assertEquals("[][][][]", marks(a, first.minusMonths(1), 6));
		a.findViewById(R.id.btnSettingDateRWD2).performClick();
		assertEquals("[△][○][◎][]", marks(a, first, 6));
	}

	@Test
	public void unknownAccountAndNoNetworkShowTheirMessages() {
		// An account the stub does not know brings up E05001; going offline then makes the next
		// month change show E0Z002.
		dao.setStrValue("ACCOUNT_ID", "9999");
		HistoryOthActivity a = Robolectric.buildActivity(HistoryOthActivity.class).setup().get();
		assertTrue(Ui.showsMessage(a, "E05001"));

		Ui.offline(a);
		a.findViewById(R.id.btnSettingDateFWD).performClick();
		assertTrue(Ui.showsMessage(a, "E0Z002"));
	}
}
