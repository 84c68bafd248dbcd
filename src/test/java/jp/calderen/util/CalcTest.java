/*
 * Checks Calc's display strings for distance and calories, running its assertions in a fixed
 * order: first with the first-run weight, then after writing two WEIGHT settings in turn, each of
 * which changes the calories the later assertions expect.
 */
package jp.calderen.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.db.dao.SettingDao;
import jp.calderen.testing.AppTestRunner;

/** km = distance (cm) / 100000 to one decimal; kcal = weight × distance (m) / 1000, cut down to a whole number. */
@RunWith(AppTestRunner.class)
public class CalcTest {
	private static String kmKcal(Application app, long distance) {
		Calc c = new Calc(app, 0, distance, 0);
		return c.getDistanceForDsp() + " km " + c.getKCaloryForDsp() + " kcal";
	}

	@Test
	public void kmAndKcalFollowDistanceAndWeight() {
		Application app = RuntimeEnvironment.getApplication();
		// A zero distance shows as a bare "0", not "0.0".
		assertEquals("0 km 0 kcal", kmKcal(app, 0));
		// 123456 cm is 1.23456 km, shown as 1.2, and 60 × 1234.56 m / 1000 = 74.07 gives 74.
		assertEquals("1.2 km 74 kcal", kmKcal(app, 123456)); // the first-run weight 60
		// WEIGHT is stored as date:weight, and this write has to come before the next assertion,
		// which reads 72.5 from it.
		new SettingDao(app).setStrValue("WEIGHT", "20000101:72.5");
		// 72.5 × 1500 m / 1000 = 108.75 is cut down to 108.
		assertEquals("1.5 km 108 kcal", kmKcal(app, 150000));
		new SettingDao(app).setStrValue("WEIGHT", "20000101:0");
		assertEquals("1.5 km 0 kcal", kmKcal(app, 150000));
	}
}
