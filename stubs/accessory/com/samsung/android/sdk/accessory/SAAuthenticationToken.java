/*
 * Stand-in for the Samsung Accessory SDK (a device framework that is not served).
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
	/** Generic authentication, the only kind the stand-in watch uses. */
	public int getAuthenticationType() {
		return 1548;
	}
}
