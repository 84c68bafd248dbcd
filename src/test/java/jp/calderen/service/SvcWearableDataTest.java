package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.cydalio.nhi21gearsappconsumer.WatchHost;
import cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer.HealthConsumerService;
import jp.calderen.R;
import jp.calderen.activity.NotificationNoConnectDispActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HRDao;
import jp.calderen.db.dao.PedmetorWearableDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.HRDto;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class SvcWearableDataTest {
	private Application app;
	private SettingDao cfg;
	private HealthConsumerService watchSvc;

	@Before
	public void setUp() {
		StubServer.reset();
		WatchHost.reset();
		app = RuntimeEnvironment.getApplication();
		cfg = Ui.signIn();
	}

	/** Starts SvcWearableData as its alarm would, with the watch paired or not; the socket when paired. */
	private SASocket start(boolean paired) {
		SAAgent.watchPaired = paired;
		// Recorded before the start, so the paired branch can ask WatchHost for the socket opened
		// after it.
		SASocket before = SASocket.latest();
		watchSvc = WatchHost.bindable();
		WatchHost.start(null);
		return paired ? WatchHost.newSocket(before) : null;
	}

	private static String pedo(int offset, String steps) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Noon keeps createdate inside the day at offset, whatever hour the test runs.
		c.set(Calendar.HOUR_OF_DAY, 12);
		return "{\"ctotalstepcount\":\"" + steps + "\",\"cdistance\":\"812.6\",\"createdate\":\"" + c.getTimeInMillis() + "\"}";
	}

	private static String hrm(long ts, int rate) {
		return "{\"action\":\"GReportHRMData\",\"source\":{\"hrmData\":[{\"rrIntervalMonitorMode\":1,\"hrmDataArray\":[{\"timeStamp\":"
				+ ts + ",\"hrmData\":{\"heartRate\":" + rate + ",\"rRInterval\":812}}]}]}}";
	}

	private long updFlg(String day) {
		try {
			return new PedmetorWearableDao(new DbAccess(app)).getDtoFromDay(day).getUpdFlg();
		} catch (Exception e) {
			// Returns -1 while the day has no row yet, so a poll on it keeps waiting.
			return -1;
		}
	}

	private List<String> hrRequests() {
		return StubServer.requests().stream().filter(r -> r.contains("/regiHeartRate?")).collect(Collectors.toList());
	}

	/**
	 * The login ID pushed on connection and one keep-alive back; a pedometer report stored per day
	 * (capped at 99999), yesterday and the day before uploaded and flagged; a heart-rate report stored,
	 * uploaded and its rows deleted.
	 */
	@Test
	public void watchDataIsPushedStoredAndUploaded() throws Exception {
		SASocket sock = start(true);
		assertNotNull(sock);
		// On connection the account's login ID is pushed to the watch as GLoginedAuth.
		assertEquals("taro@example.jp", watchSvc.getLoginUserID());
		List<String> sent = sock.sentMessages();
		JSONObject auth = new JSONObject(sent.get(0));
		assertEquals("GLoginedAuth", auth.getString("action"));
		assertEquals("taro@example.jp", auth.getJSONObject("source").getString("uid"));
		sock.receive("{\"action\":\"GKeepAlive\",\"source\":{}}");
		sock.receive("{\"action\":\"GKeepAlive\",\"source\":{}}");
		// Two keep-alives came in but only one went back, so the socket holds the auth message and
		// a single GKeepAlive.
		assertEquals(2, sent.size());
		assertEquals("GKeepAlive", new JSONObject(sent.get(1)).getString("action"));

		String today = Ui.day(0), yest = Ui.day(-1), before = Ui.day(-2);
		// Yesterday's 123456 is capped to 99999, and today's 777 is stored locally but not
		// uploaded.
		sock.receive("{\"action\":\"GReportPedoData\",\"source\":{\"healthInfos\":["
				+ pedo(-1, "123456") + "," + pedo(-2, "4321") + "," + pedo(0, "777") + "]}}");
		assertTrue(Ui.idleUntil(() -> updFlg(yest) == 1 && updFlg(before) == 1, 15000));
		assertEquals("99999", StubServer.stored("1001", "steps/" + yest));
		assertEquals("4321", StubServer.stored("1001", "steps/" + before));
		assertNull(StubServer.stored("1001", "steps/" + today));
		assertEquals("777", new PedmetorWearableDao(new DbAccess(app)).getDtoFromDay(today).getSteps());

		long ts = System.currentTimeMillis() - 60000;
		sock.receive(hrm(ts, 77));
		assertTrue(Ui.idleUntil(() -> "1,77,812".equals(StubServer.stored("1001", "hr/" + ts)), 15000));
		// Rows are deleted after the upload, so the table is polled as well.
		assertTrue(Ui.idleUntil(() -> new HRDao(new DbAccess(app)).getHR().isEmpty(), 5000));
	}

	/**
	 * With notifications on, a not-found answer shows NotificationNoConnectDispActivity, not again
	 * within 30 minutes; its "don't show again" box turns the notice off.
	 */
	@Test
	public void notFoundWatchShowsTheNoticeAtMostEvery30Minutes() {
		cfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 1);
		start(false);
		// Unpaired, the search finds no watch, and with the flag at 1 the notice activity starts.
		assertTrue(Ui.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationNoConnectDispActivity.class.getName(), shown.getComponent().getClassName());
		assertFalse(cfg.getStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME").isEmpty());

		watchSvc.findPeers();
		// The second status broadcast marks the second search as done; no activity starts because
		// it falls within 30 minutes of the saved time.
		assertTrue(Ui.idleUntil(() -> statusBroadcasts() == 2, 5000));
		assertNull(shadowOf(app).getNextStartedActivity());

		NotificationNoConnectDispActivity a = Robolectric.buildActivity(NotificationNoConnectDispActivity.class, shown).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.checkBox)).setChecked(true);
		d.findViewById(R.id.btnWearableNoConnectDialog).performClick();
		assertTrue(a.isFinishing());
		assertEquals(0, cfg.getIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG"));
		// Clearing the saved time removes the 30-minute window, so only the flag 0 now keeps the
		// notice from showing.
		cfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", "");
		watchSvc.findPeers();
		assertTrue(Ui.idleUntil(() -> statusBroadcasts() == 3, 5000));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private long statusBroadcasts() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "cn.cydalio.action.RPTSAPSTATUS_ACTION".equals(i.getAction())).count();
	}

	/** regiHeartRate sends at most 100 rows a request and deletes each sent batch; a refused batch stops the run and keeps the rows. */
	@Test
	public void heartRatesGoInBatchesOf100() throws Exception {
		SASocket sock = start(true);
		HRDao hr = new HRDao(new DbAccess(app));
		long ts = System.currentTimeMillis() - 3600000;
		// 250 queued rows plus the received sample make 251, sent in batches of 100, 100 and 51.
		insert(hr, ts, 250);
		sock.receive(hrm(ts + 250, 71));
		assertTrue(Ui.idleUntil(() -> hr.getHR().isEmpty(), 20000));
		List<String> reqs = hrRequests();
		assertEquals(3, reqs.size());
		int[] rows = {100, 100, 51};
		for (int i = 0; i < 3; i++) {
			// Counts the heart rates in a request by its "&heartRate=" separators.
			assertEquals(rows[i], reqs.get(i).split("&heartRate=").length - 1);
		}
		// The last queued row, ts + 249, went up as "0,70,0".
		assertEquals("0,70,0", StubServer.stored("1001", "hr/" + (ts + 249)));

		cfg.setStrValue("ACCOUNT_ID", "9999");
		// With account 9999, 150 rows plus the sample make 151; the first batch is refused, so
		// only one more request goes out and all 151 rows stay.
		insert(hr, ts + 300, 150);
		sock.receive(hrm(ts + 500, 72));
		assertTrue(Ui.idleUntil(() -> hrRequests().size() == 4, 10000));
		// A further second lets any later request appear before the count is checked.
		Ui.idleUntil(() -> false, 1000);
		assertEquals(4, hrRequests().size());
		assertEquals(151, hr.getHR().size());
	}

	/** A server in trouble (HTTP 503, no statusCd) stored nothing: the heart-rate row stays. */
	@Test
	public void aServerErrorKeepsTheHeartRates() throws Exception {
		SASocket sock = start(true);
		StubServer.failWith = 503;
		sock.receive(hrm(System.currentTimeMillis() - 60000, 77));
		assertTrue(Ui.idleUntil(() -> hrRequests().size() == 1, 10000));
		Ui.idleUntil(() -> false, 500);
		assertEquals(1, new HRDao(new DbAccess(app)).getHR().size());
	}

	private static void insert(HRDao hr, long ts, int n) throws Exception {
		// Gives each row its own timestamp, from ts to ts + n - 1.
		for (int i = 0; i < n; i++) {
			HRDto d = new HRDto();
			d.setMonitorMode("0");
			d.setTimeStamp(String.valueOf(ts + i));
			d.setHeartRate("70");
			d.setRRInterval("0");
			hr.insHR(d);
		}
	}
}
