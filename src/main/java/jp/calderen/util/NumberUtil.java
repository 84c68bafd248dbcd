package jp.calderen.util;

import java.text.DecimalFormat;

public class NumberUtil {

	/**
	 * Numbericの判定
	 *
	 * @param str 判定対象の文字列（先頭に -,+ 指定可能）
	 * @return true = Number
	 */
	public static boolean isNumeric(String str) {
		boolean result = false;
		try {
			// Only int-range values count, so "2147483648", null and padded text give false.
			Integer.parseInt(str);
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 数値への変換
	 *
	 * @param str 変換対象の文字列（先頭に -,+ 指定可能）
	 * @return 変換した数値（変換できない場合は0）
	 */
	public static int toNumeric(String str) {
		int result = 0;
		try {
			// A failure returns 0, which looks the same as a parsed "0".
			result = Integer.parseInt(str);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 2桁表示文字列の取得
	 *
	 * @param num 対象数値
	 * @return 2桁表示の数値（String)
	 */
	public static String toTwoDigits(int num) {
		String result = null;
		try {
			// Pads to at least two digits: 5 gives "05", 123 gives "123", and -5 gives "-05".
			DecimalFormat df = new DecimalFormat("00");
			result = df.format(num);
		} catch (Exception ex) {
		}
		return result;
	}

}
