/*
 * Test helper standing in for the system around the watch link. reset clears the static fields
 * that hold a link, and bindable makes the app's bindService reach a real HealthConsumerService
 * instance. start runs one start of SvcWearableData, and newSocket waits for the next connection.
 * Tests call reset and bindable before anything tries to connect.
 */
package cn.cydalio.nhi21gearsappconsumer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.samsung.android.sdk.accessory.SASocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer.HealthConsumerService;
import jp.calderen.service.SvcWearableData;
import jp.calderen.testing.Ui;

/** The host's part of the watch link in tests: creating, binding and starting the services the app asks for. */
public final class WatchHost {
	private WatchHost() {
	}

	/** Forgets the link an earlier test of the same sandbox left in static fields. */
	public static void reset() {
		NHI21GearAppConsumer.mIsBound = false;
		NHI21GearAppConsumer.mBackendService = null;
		SvcWearableData.gearAppConsumer = null;
		SvcWearableData.handler = null;
		SvcWearableData._svcActive = null;
	}

	/** Creates HealthConsumerService and answers bindService with its binder, as the system would. */
	public static HealthConsumerService bindable() {
		Application app = RuntimeEnvironment.getApplication();
		HealthConsumerService s = Robolectric.buildService(HealthConsumerService.class).create().get();
		// The app's bind of this component name is answered with this instance's binder, which is
		// how the app reaches the test-created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HealthConsumerService.class), s.onBind(null));
		return s;
	}

	/** Runs a start of SvcWearableData (the intent the app gave, or null for a start by its alarm). */
	public static SvcWearableData start(Intent intent) {
		// Each call builds a new service instance and delivers start id 1.
		return Robolectric.buildService(SvcWearableData.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits for a new connection to the watch and returns its socket, or null. */
	public static SASocket newSocket(SASocket before) {
		// A socket counts only once it differs from the one passed in and has sent at least one
		// message, so the wait also covers the app's first message; after 10 seconds without that,
		// the result is null.
		return Ui.idleUntil(() -> SASocket.latest() != before && !SASocket.latest().sentMessages().isEmpty(), 10000) ? SASocket.latest() : null;
	}
}
