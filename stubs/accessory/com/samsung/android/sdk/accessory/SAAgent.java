/*
 * Stand-in for the Samsung Accessory SDK (a device framework that is not served). It acts as one watch,
 * paired or not as the switch watchPaired says (default: the system property accessory.watch.paired).
 * Answers come on the main looper, as the framework's callbacks do:
 * - findPeerAgents: onFindPeerAgentResponse with 0 and the watch when paired, else null and 1793
 *   (device not connected);
 * - requestServiceConnection / authenticatePeerAgent: a socket of the agent's own SASocket class,
 *   then onServiceConnectionResponse / onAuthenticationResponse with 0.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
	public static volatile boolean watchPaired = Boolean.getBoolean("accessory.watch.paired");

	private final Class<? extends SASocket> socketClass;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	protected void findPeerAgents() {
		final boolean paired = watchPaired;
		handler.post(new Runnable() {
			public void run() {
				onFindPeerAgentResponse(paired ? new SAPeerAgent() : null, paired ? 0 : 1793);
			}
		});
	}

	protected void authenticatePeerAgent(final SAPeerAgent peerAgent) {
		handler.post(new Runnable() {
			public void run() {
				onAuthenticationResponse(peerAgent, new SAAuthenticationToken(), 0);
			}
		});
	}

	protected void requestServiceConnection(final SAPeerAgent peerAgent) {
		handler.post(new Runnable() {
			public void run() {
				SASocket socket;
				try {
					socket = newSocket();
				} catch (Exception e) {
					onError(peerAgent, e.toString(), 1);
					return;
				}
				socket.open();
				onServiceConnectionResponse(peerAgent, socket, 0);
			}
		});
	}

	/** The socket class may be an inner class of the agent, as the app's is. */
	private SASocket newSocket() throws Exception {
		if (socketClass.getEnclosingClass() != null && !java.lang.reflect.Modifier.isStatic(socketClass.getModifiers())) {
			Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass());
			c.setAccessible(true);
			return c.newInstance(this);
		}
		Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
	}

	protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
	}

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	protected abstract void onError(SAPeerAgent peerAgent, String error, int errorCode);
}
