/*
 * Stand-in for the Samsung Accessory SDK (a device framework that is not served): the one watch.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
