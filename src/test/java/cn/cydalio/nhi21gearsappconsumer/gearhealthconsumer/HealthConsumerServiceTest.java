/*
 * Checks the watch service's message format and its handling of incoming messages without the host
 * app. toJSON envelopes are inspected directly. A service created in the test is connected to a
 * paired watch, fed raw strings on its socket, and judged by what it sent back and broadcast.
 */
package cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.cydalio.nhi21gearsappconsumer.WatchHost;
import jp.calderen.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class HealthConsumerServiceTest {

	/** The envelope (f A, to G, type 28), the action, source {uid} and cl = length of the source text; no uid gives {} and 2. */
	@Test
	public void messagesCarryActionSourceAndItsLength() throws JSONException {
		FetchModelImpl.GLoginedAuthArgs auth = new FetchModelImpl.GLoginedAuthArgs();
		auth.setLoginuid("u1");
		JSONObject j = (JSONObject) auth.toJSON();
		assertEquals("A", j.getString("f"));
		assertEquals("G", j.getString("to"));
		assertEquals(28, j.getInt("type"));
		assertEquals("GLoginedAuth", j.getString("action"));
		assertEquals("u1", j.getJSONObject("source").getString("uid"));
		// cl counts the characters of the serialized source: {"uid":"u1"} is 12 characters, and an
		// empty source {} is 2.
		assertEquals(12, j.getInt("cl"));
		JSONObject k = (JSONObject) new FetchModelImpl.GKeepAliveArgs().toJSON();
		assertEquals("GKeepAlive", k.getString("action"));
		assertEquals(0, k.getJSONObject("source").length());
		assertEquals(2, k.getInt("cl"));
	}

	/**
	 * Watch actions match by substring, first listed wins (GKeepAlive before the reports); a report is
	 * passed on and answered with a keep-alive; ReqLoginedAuth pushes the ID again; "undefined" and
	 * non-JSON are dropped.
	 */
	@Test
	public void actionsMatchBySubstringInOrder() throws JSONException {
		WatchHost.reset();
		HealthConsumerService s = Robolectric.buildService(HealthConsumerService.class).create().get();
		s.setLoginUserID("taro@example.jp");
		SAAgent.watchPaired = true;
		SASocket sock = SASocket.latest();
		// With a paired watch, findPeers connects, and the connection's first message is the
		// GLoginedAuth push that starts the expected list.
		s.findPeers();
		sock = WatchHost.newSocket(sock);
		sock.receive("{\"action\":\"xGKeepAlive\"}");
		// This action names both a report and GKeepAlive; because GKeepAlive is checked first, the
		// message is not passed on as a report.
		sock.receive("{\"action\":\"GReportPedoData.GKeepAlive\"}");
		sock.receive("undefined");
		sock.receive("GKeepAlive");
		sock.receive("{\"action\":\"ReqLoginedAuth.v2\"}");
		sock.receive("{\"action\":\"v2.GReportHRMData\",\"source\":\"\"}");
		List<String> actions = new ArrayList<String>();
		for (String m : sock.sentMessages()) {
			actions.add(new JSONObject(m).getString("action"));
		}
		assertEquals("[GLoginedAuth, GKeepAlive, GLoginedAuth, GKeepAlive]", actions.toString());
		// Only the HRM report is passed on as RCVGEARDATA_ACTION, hence a count of one.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "cn.cydalio.action.RCVGEARDATA_ACTION".equals(i.getAction())).count());
	}
}
