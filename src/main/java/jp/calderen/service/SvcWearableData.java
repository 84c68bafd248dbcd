/*
 * Wearable data counterpart of the step-counter subclass. execTask records this instance in
 * _svcActive, and stopResidentIfActive stops it through the application context, doing nothing
 * when no instance has run execTask.
 */
package jp.calderen.service;

import android.content.Context;

/**
 * <p>タイトル : ウェアラブルデータ サービス </p>
 */
public class SvcWearableData extends SvcWearableDataBase {

	/** アクション コマンド名 */
	public final static String ACTION = "Wearable Data Service";

	public static SvcWearableDataBase _svcActive;

	/**
	 * サービス開始後処理
	 */
	protected void execTask() {
		_svcActive = this;
	}

	/**
	 * サービスが起動中の場合、停止します。
	 * @param context
	 */
	public static void stopResidentIfActive(Context context) {
		if (_svcActive != null) {
			_svcActive.stopResident(context.getApplicationContext());
		}
	}

	public Context getContext() {
		return this;
	}
}
