/*
 * Drives the home screen against StubServer, checking the points, today's steps, the login ID and
 * the health-content buttons. Each test starts from a reset StubServer and an account signed in
 * through Ui.signIn. It opens the screen through home(), which waits until the contents request
 * has been logged and the progress dialog is gone, then reads labels and settings. One test swaps
 * StubServer's data file through the stub.data system property. The field captured at construction
 * and the @After method put that property back and reset StubServer, so later tests see the usual
 * data.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.PedmetorDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class HomeDspActivityTest {
	/**
	 * Settings store returned by Ui.signIn; tests read OWN_POINT and write ACCOUNT_ID through it.
	 */
	private SettingDao dao;

	@Before
	public void signedIn() {
		StubServer.reset();
		dao = Ui.signIn();
	}

	private final String dataFile = System.getProperty("stub.data", "stubs/webservice/data.properties");

	@After
	public void dataFileBack() {
		System.setProperty("stub.data", dataFile);
		// The reset comes after restoring the property, so the next test's StubServer loads the
		// restored data file.
		StubServer.reset();
	}

	/** Home once both requests have come back (the progress dialog is gone). */
	static HomeDspActivity home() {
		HomeDspActivity a = Robolectric.buildActivity(HomeDspActivity.class).setup().get();
		// Only the request log is checked for the contents call, so the progress-dialog check is
		// what shows the replies have been handled; the calling test fails after 15 seconds.
		assertTrue(Ui.idleUntil(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/getHealthContents?"))
				&& Ui.noProgressDialog(), 15000));
		return a;
	}

	private static String n(long v) {
		// Formats with the default locale's grouping, as the labels show numbers; for example 4321
		// becomes "4,321" under an English locale.
		return NumberFormat.getNumberInstance().format(v);
	}

	@Test
	public void showsPointsTodaysStepsLoginIdAndTheThreeNewestContents() throws Exception {
		PedmetorDto today = new PedmetorDto();
		// Keyed by today's date in the default time zone, which is the row the screen reads for
		// today's steps.
		today.setDay(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		today.setSteps("4321");
		today.setDistance("2.9");
		today.setWlkTime("40");
		DbAccess db = new DbAccess(RuntimeEnvironment.getApplication());
		new PedmetorDao(db).updDto(today);
		// The database is closed before the screen opens, so the screen reads the committed row.
		db.close();

		HomeDspActivity a = home();
		assertEquals(n(1250), Ui.text(a, R.id.lblPosPoint));
		// The points shown are also saved as OWN_POINT, the value the failure test expects to be
		// shown when the service fails.
		assertEquals("1250", dao.getStrValue("OWN_POINT"));
		assertEquals(n(4321), Ui.text(a, R.id.lblTodayStep));
		assertEquals("taro@example.jp", Ui.text(a, R.id.lblLoginId));
		assertEquals("2024年05月20日 18時30分\n歩幅を広げて歩こう\n    提供：ウォーキング倶楽部", Ui.text(a, R.id.btnHealthContent1));
		assertTrue(Ui.text(a, R.id.btnHealthContent2).contains("\n休肝日のすすめ\n"));
		assertTrue(Ui.text(a, R.id.btnHealthContent3).contains("\n朝の5分ストレッチ\n"));

		// A MY_ACTION broadcast with a STEPS extra updates today's steps while the screen is open;
		// delivery is asynchronous, so the label is polled for up to 5 seconds.
		a.sendBroadcast(new Intent("MY_ACTION").putExtra("STEPS", "5000"));
		assertTrue(Ui.idleUntil(() -> n(5000).equals(Ui.text(a, R.id.lblTodayStep)), 5000));
	}

	/** A server error (statusCd 201 for an unknown account, or HTTP 503 without statusCd) and no reply at all show E02001 and the stored points. */
	@Test
	public void serviceFailuresShowE02001AndTheStoredPoints() {
		dao.setStrValue("OWN_POINT", "777");
		for (String accountId : new String[] { "9999", "10 01", "1001" }) { // 10 01: the URI is refused
			StubServer.reset();
			// reset() runs first in each round, so failWith is set anew: 503 only for account
			// 1001, 0 for the other two.
			StubServer.failWith = "1001".equals(accountId) ? 503 : 0;
			dao.setStrValue("ACCOUNT_ID", accountId);
			HomeDspActivity a = home();
			assertTrue(Ui.showsMessage(a, "E02001"));
			// Both the label and the stored value stay at 777, so a failure neither clears nor
			// overwrites the saved points.
			assertEquals(n(777), Ui.text(a, R.id.lblPosPoint));
			assertEquals("777", dao.getStrValue("OWN_POINT"));
		}
	}

	/** Resumed again (screen off and on) while its requests are still pending: no progress dialog is left. */
	@Test
	public void resumeWhileRequestsArePendingLeavesNoProgressDialog() {
		assertTrue(Ui.settledAfterResumeWhilePending(HomeDspActivity.class));
	}

	@Test
	public void contentsMissingATagAreDroppedAndTheRestShownNewestFirst() throws Exception {
		File data = File.createTempFile("contents", ".properties");
		data.deleteOnExit();
		// Content 2 has no siteName, so it is dropped; of the other two, content 3 (pubDate
		// 20240601000000) comes before content 1 (20230101000000), and the third button is hidden
		// because only two remain.
		Files.write(data.toPath(), String.join("\n",
				"account.1001.loginId=taro@example.jp", "account.1001.password=walk1234",
				"content.1.title=old", "content.1.link=https://contents.example/1", "content.1.pubDate=20230101000000", "content.1.siteName=s",
				"content.2.title=no site", "content.2.link=https://contents.example/2", "content.2.pubDate=20250101000000",
				"content.3.title=new", "content.3.link=https://contents.example/3", "content.3.pubDate=20240601000000", "content.3.siteName=s").getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.data", data.getPath());
		StubServer.reset();
		HomeDspActivity a = home();
		assertTrue(Ui.text(a, R.id.btnHealthContent1).contains("\nnew\n"));
		assertTrue(Ui.text(a, R.id.btnHealthContent2).contains("\nold\n"));
		assertEquals(View.GONE, a.findViewById(R.id.btnHealthContent3).getVisibility());
	}
}
