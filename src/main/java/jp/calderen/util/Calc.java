/*
 * Derives display values for distance and calories from a distance and the weight setting, all
 * computed once in the constructor; the getters only format them.
 */
package jp.calderen.util;

import android.content.Context;

import java.text.MessageFormat;

import jp.calderen.db.dao.SettingDao;

public class Calc {

	// 距離
	private double _dblDistance;
	// 消費カロリー
	private long _lngCalory;
	// 消費カロリー(kcal)
	private long _lngKCalory;

	public Calc(Context context, long lngSteps, long lngDistance, long lngWlkTime){
		SettingDao dao = new SettingDao(context);
		double dblWight = dao.getWeight();
		// Scales by 1/100 and then 1/1000, so 250000 gives 2.5.
		_dblDistance = lngDistance * 0.01 * 0.001;
		// Weight times distance/100, truncated; weight 60 and distance 250000 give 150000, and the
		// kcal value below gives 150.
		_lngCalory = (long)(dblWight * (lngDistance * 0.01));
		_lngKCalory = (long)((dblWight * (lngDistance * 0.01)) * 0.001);
	}

	public String getDistanceForDsp() {
		MessageFormat fmt = new MessageFormat("{0,number,#.#}");

 		String strRet = "";
 		try {
 	 		// Pattern #.# keeps at most one decimal, so 2.0 shows as 2; a format failure returns
 	 		// an empty string.
 	 		strRet = fmt.format(new Object [] {_dblDistance});
 		} catch (Exception ex) {

		}

 		return strRet;
 	}

	public String getCaloryForDsp() {
		MessageFormat fmt = new MessageFormat("{0,number,#}");

		String strRet = "";
		try {
			strRet = fmt.format(new Object[] { _lngCalory });
		} catch (Exception ex) {

		}

		return strRet;
	}

	public String getKCaloryForDsp() {
		MessageFormat fmt = new MessageFormat("{0,number,#}");

		String strRet = "";
		try {
			strRet = fmt.format(new Object[] { _lngKCalory });
		} catch (Exception ex) {

		}

		return strRet;
	}

}
