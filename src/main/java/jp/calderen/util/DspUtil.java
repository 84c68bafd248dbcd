/*
 * Converts dp to whole pixels by multiplying by the display density and adding 0.5 before
 * truncating: 10 dp at density 1.5 gives 15.5, then 15.
 */
package jp.calderen.util;

import android.content.Context;

/**
 * 画面表示の共通処理
 */
public class DspUtil {

	/**
	 * dp を px に変換します。
	 * @param context コンテキスト
	 * @param dp dp 値
	 * @return px 値
	 */
	public static int toDpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
