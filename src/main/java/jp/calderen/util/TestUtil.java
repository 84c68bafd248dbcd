/*
 * Debug helper that prints to standard output the class name of every running service the
 * ActivityManager reports, each prefixed with the caller's label.
 */
package jp.calderen.util;

import android.app.ActivityManager;
import android.content.Context;

public class TestUtil {

	/**
	 * 起動中のサービスをコンソールに表示する
	 * @param context
	 * @param strOutput 出力の先頭に付ける文字列
	 */
	public static void dispServiceWorking(Context context, String strOutput) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)){
			System.out.println(strOutput + "：" + service.service.getClassName());
		}

	}

}
