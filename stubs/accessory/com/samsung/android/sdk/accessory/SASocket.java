/*
 * Stand-in for the Samsung Accessory SDK (a device framework that is not served): the connection to the
 * one watch. send() records what the app sends to the watch; receive() delivers a message from the watch
 * to the app's onReceive, as the framework would.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SASocket {
	private static SASocket latest;
	private final List<String> sent = new ArrayList<String>();
	private boolean connected;

	protected SASocket(String name) {
	}

	/** The socket of the newest connection, or null when none was made. */
	public static SASocket latest() {
		return latest;
	}

	void open() {
		connected = true;
		latest = this;
	}

	public boolean isConnected() {
		return connected;
	}

	public void close() {
		connected = false;
	}

	public void send(int channelId, byte[] data) throws IOException {
		if (!connected) {
			throw new IOException("not connected");
		}
		sent.add(new String(data, "UTF-8"));
	}

	/** What the app has sent to the watch, oldest first. */
	public List<String> sentMessages() {
		return sent;
	}

	/** Delivers a message from the watch on the service channel 2016. */
	public void receive(String message) {
		onReceive(2016, message.getBytes());
	}

	public abstract void onError(int channelId, String errorString, int error);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);
}
