/*
 * Drives the polling alarm end to end. Starting polling with 60 seconds schedules a repeating
 * alarm. Replaying that alarm's intent into PollingService then sends a keep-alive over a live
 * watch socket, or opens a new connection once the socket is closed.
 */
package cn.cydalio.nhi21gearsappconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

@RunWith(AppTestRunner.class)
public class PollingServiceTest {

	/** Started with a positive interval, each poll sends a keep-alive while connected and looks for the watch when not. */
	@Test
	public void pollKeepsAliveOrLooksForTheWatch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Static link fields are cleared and the service made bindable before anything connects,
		// so this test does not pick up a socket left by an earlier one.
		WatchHost.reset();
		WatchHost.bindable();
		SAAgent.watchPaired = true;
		// The socket from before the start is kept only so newSocket can tell the fresh connection
		// apart.
		SASocket first = SASocket.latest();
		new NHI21GearAppConsumer();
		NHI21GearAppConsumer.setUserID("taro@example.jp");
		NHI21GearAppConsumer.startPollingService(app, 60);
		first = WatchHost.newSocket(first);
		assertNotNull(first);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The interval is given in seconds: 60 × 1000 = 60000 ms.
		assertEquals(60000, alarm.getIntervalMs());

		Robolectric.buildService(PollingService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		SASocket sock = first;
		// The connection's own first message is at index 0, so the poll's message is the second
		// one.
		assertTrue(Ui.idleUntil(() -> sock.sentMessages().size() == 2, 5000));
		assertEquals("GKeepAlive", new JSONObject(sock.sentMessages().get(1)).getString("action"));

		// After the close, the next poll must connect again instead of sending on the closed
		// socket; a new socket shows that it did.
		sock.close();
		Robolectric.buildService(PollingService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 2);
		assertNotNull(WatchHost.newSocket(sock));
	}
}
