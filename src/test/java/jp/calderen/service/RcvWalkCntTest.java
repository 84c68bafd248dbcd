/*
 * Sends BOOT_COMPLETED to the app and reads the started-service queue to check which services the
 * receiver restarts from the values saved in SettingDao. Idling the main looper delivers the
 * broadcast before the queue is read. The second half turns every setting off and expects nothing
 * to be started.
 */
package jp.calderen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RcvWalkCntTest {

	/** BOOT_COMPLETED restarts the pedometer, reminder and watch services whose saved settings are on, and only those. */
	@Test
	public void bootRestartsTheServicesThatAreOn() {
		Application app = RuntimeEnvironment.getApplication();
		SettingDao cfg = new SettingDao(app);
		cfg.setBooValue("SERVICE_STATUS", true);
		// NOTIFICATION_STATUS is an int; 2 counts as on here, so SvcNotification is started, and 0
		// counts as off.
		cfg.setIntValue("NOTIFICATION_STATUS", 2);
		cfg.setBooValue("S2GEAR_COOP_STATUS", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<String>();
		// Draining the queue in start order also empties it, so the check after the second
		// broadcast sees only what that broadcast started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(i.getComponent().getShortClassName());
		}
		assertEquals("[.service.SvcWalkCnt, .service.SvcNotification, .service.SvcWearableData]", started.toString());

		cfg.setBooValue("SERVICE_STATUS", false);
		cfg.setIntValue("NOTIFICATION_STATUS", 0);
		cfg.setBooValue("S2GEAR_COOP_STATUS", false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
