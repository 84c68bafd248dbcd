/*
 * Stand-in for the Samsung Accessory SDK (a device framework that is not served): initialization always
 * succeeds, as on a device that has the accessory framework.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
