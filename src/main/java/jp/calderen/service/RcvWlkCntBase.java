/*
 * Base boot receiver: onReceive checks the intent's action and calls the subclass's onDeviceBoot
 * only for ACTION_BOOT_COMPLETED, ignoring every other broadcast.
 */
package jp.calderen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 端末起動の受信処理の基底クラス
 */
public abstract class RcvWlkCntBase extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			onDeviceBoot(context);
		}
	}

	/**
	 * 端末起動時の処理
	 * @param context コンテキスト
	 */
	protected abstract void onDeviceBoot(Context context);
}
