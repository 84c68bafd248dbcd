/*
 * Covers the watch-link toggle on the settings screen. toggleOn() presses the toggle, takes the
 * SvcWearableData start it requests and runs that start through WatchHost, while
 * SAAgent.watchPaired decides whether a watch is found. The outcome is read from the settings
 * S2GEAR_COOP_STATUS, S2GEAR_COOP_EXP_FLG, WEARABLE_NOCONNECT_NOTIFY_FLG and SERVICE_STATUS, from
 * the toggle state and from the services' self-stop. A third case destroys the screen while the
 * S2GearChecker thread is still running.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.samsung.android.sdk.accessory.SAAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.cydalio.nhi21gearsappconsumer.WatchHost;
import jp.calderen.R;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.service.SvcWalkCnt;
import jp.calderen.service.SvcWearableData;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

@RunWith(AppTestRunner.class)
public class SettingActivityWatchTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() {
		WatchHost.reset();
		app = RuntimeEnvironment.getApplication();
		cfg = Ui.signIn();
		// Starts at 0, so the paired test can see it turn to 1.
		cfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 0);
	}

	/** Presses the watch-link toggle of a new setting screen and runs the SvcWearableData start it asks for. */
	private SvcWearableData toggleOn(ToggleButton toggle) {
		toggle.performClick();
		// Ui.startedService gives the start the toggle requested, which must be for
		// SvcWearableData.
		Intent start = Ui.startedService();
		assertEquals(SvcWearableData.class.getName(), start.getComponent().getClassName());
		// WatchHost.bindable is called before WatchHost.start, which returns the running service
		// so callers can check its stop.
		WatchHost.bindable();
		return WatchHost.start(start);
	}

	/** With the watch paired the link goes on (flags set, pedometer service stopped, toggle kept on); off stops SvcWearableData. */
	@Test
	public void pairedWatchLinksAndOffStopsTheService() {
		SAAgent.watchPaired = true;
		cfg.setBooValue("SERVICE_STATUS", true);
		// A running pedometer service with SERVICE_STATUS on, which the link is expected to stop.
		SvcWalkCnt walk = Robolectric.buildService(SvcWalkCnt.class).create().startCommand(0, 1).get();
		// Cleared so that the start read in toggleOn is the one the toggle asks for and not one
		// left from building the pedometer service.
		shadowOf(app).clearStartedServices();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ToggleButton toggle = a.findViewById(R.id.btnS2GearOnOff);
		SvcWearableData svc = toggleOn(toggle);
		// The link is set up asynchronously, so the status is polled for up to 15 seconds.
		assertTrue(Ui.idleUntil(() -> cfg.getBooValue("S2GEAR_COOP_STATUS"), 15000));
		assertTrue(cfg.getBooValue("S2GEAR_COOP_EXP_FLG"));
		assertEquals(1, cfg.getIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG"));
		assertFalse(cfg.getBooValue("SERVICE_STATUS"));
		assertTrue(shadowOf(walk).isStoppedBySelf());
		assertTrue(toggle.isChecked());

		toggle.performClick();
		assertFalse(cfg.getBooValue("S2GEAR_COOP_STATUS"));
		// Turning the toggle off clears the status at once, and the watch service stops itself.
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	/** The screen destroyed (a rotation) while the watch is looked for: the late result does not crash it. */
	@Test
	public void screenDestroyedDuringTheWatchCheck() {
		SAAgent.watchPaired = true;
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		toggleOn(c.get().findViewById(R.id.btnS2GearOnOff));
		// Destroyed right after the toggle, while the watch check still runs in its S2GearChecker
		// thread.
		c.pause().stop().destroy();
		// Waits until no S2GearChecker thread is left, then idles the main looper so anything it
		// posted runs against the destroyed screen; the test passes if nothing throws.
		assertTrue(Ui.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SettingActivity.S2GearChecker), 15000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** With no watch the toggle shows E20001 and goes back off. */
	@Test
	public void missingWatchShowsE20001AndStaysOff() {
		SAAgent.watchPaired = false;
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ToggleButton toggle = a.findViewById(R.id.btnS2GearOnOff);
		toggleOn(toggle);
		assertTrue(Ui.showsMessage(a, "E20001"));
		// The toggle is turned back off and the link status stays false.
		assertFalse(toggle.isChecked());
		assertFalse(cfg.getBooValue("S2GEAR_COOP_STATUS"));
	}
}
