package jp.calderen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {

	private static final String LOG_TAG = "NHI21.NetworkUtil";

	/**
	 * ネットワーク接続状況を返す
	 *
	 * @param context
	 * @return true = ネットワーク接続可能
	 *         false = ネットワーク接続不可能
	 */
	public static boolean hasConnectivity(final Context context) {
		return hasConnectivityInternal(context);
	}

	/**
	 * ネットワーク接続状況を返す
	 *
	 * @param context
	 * @return true = ネットワーク接続可能
	 *         false = ネットワーク接続不可能
	 */
	private static boolean hasConnectivityInternal(final Context context) {
		boolean result = false;
		try {
			// A missing active network, or any exception including a null manager, yields false.
			NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
			if (info != null) {
				result = info.isConnected();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e.toString());
		}
		return result;
	}

	/**
	 * ConnectivityManager インスタンスを返す
	 * connectivityManager が null の場合のみインスタンスを取得する
	 *
	 * @param context
	 * @return ConnectivityManager インスタンス
	 */
	protected static ConnectivityManager connectivityManager = null;
	/**
	 * The manager from the first successful lookup is kept in a static field; if that lookup
	 * throws, the field stays null and the next call tries again.
	 */
	protected static ConnectivityManager getConnectivityManager(Context context) {
		if (connectivityManager == null) {
			try {
				connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			} catch (Exception e) {
				Log.w(LOG_TAG, e.toString());
			}
		}
		return connectivityManager;
	}

}
