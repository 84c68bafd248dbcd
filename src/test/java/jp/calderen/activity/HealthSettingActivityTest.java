/*
 * Exercises the health entry screen against the real local database: saving a day, the weight
 * stored in settings, moving between days, and spinner text sizing. Each test starts with an
 * account id in the settings. insert writes a record directly through HealthSettingDao, so a test
 * can put a day in place before the screen opens. select and selected work on the spinners by
 * value.
 */
package jp.calderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HealthSettingDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.HealthSettingDto;
import jp.calderen.service.SvcHealthSetting;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

@RunWith(AppTestRunner.class)
public class HealthSettingActivityTest {
	private Application app;
	private SettingDao cfg;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cfg = new SettingDao(app);
		cfg.setStrValue("ACCOUNT_ID", "1001");
	}

	/**
	 * Stores a record through HealthSettingDao: key yyyyMMdd, then health, weight, weightD, fatrate,
	 * fatrateD, balance, exercise, dental, smile, alcohl, tabaco, memo, send flag.
	 */
	public static void insert(Context c, String key, String csv) throws Exception {
		// The key's year, month and day are put before the CSV, so v lines up with the DTO fields:
		// v[0]-v[2] are the date and v[3]-v[15] the thirteen listed values. Splitting with limit
		// -1 keeps trailing empty fields, so an empty memo or send flag still yields 16 entries.
		String[] v = (key.substring(0, 4) + "," + key.substring(4, 6) + "," + key.substring(6) + "," + csv).split(",", -1);
		HealthSettingDto d = new HealthSettingDto();
		d.setTargetYear(v[0]); d.setTargetMonth(v[1]); d.setTargetDate(v[2]); d.setHealth(v[3]);
		d.setWeight(v[4]); d.setWeightD(v[5]); d.setFatrate(v[6]); d.setFatrateD(v[7]);
		d.setBalance(v[8]); d.setExercise(v[9]); d.setDental(v[10]); d.setSmile(v[11]);
		d.setAlcohl(v[12]); d.setTabaco(v[13]); d.setMemo(v[14]); d.setSendFlg(v[15]);
		DbAccess db = new DbAccess(c);
		new HealthSettingDao(db).ins(d);
		db.close();
	}

	private static void select(HealthSettingActivity a, int id, String value) {
		Spinner s = a.findViewById(id);
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> ad = (ArrayAdapter<String>) s.getAdapter();
		// Picks the entry equal to value by the adapter's position lookup, the same lookup the
		// activity uses when it restores a day.
		s.setSelection(ad.getPosition(value));
	}

	private static String selected(HealthSettingActivity a, int id) {
		// String.valueOf gives "null" rather than throwing when nothing is selected.
		return String.valueOf(((Spinner) a.findViewById(id)).getSelectedItem());
	}

	/** With a font scale of 2, a spinner row view reused for another row keeps its text size. */
	@Test
	public void spinnerTextIsScaledOnceWhenItsViewIsReused() {
		// Font scale 2 makes the screen enlarge its text, which this test needs in order to see a
		// size applied twice.
		Settings.System.putFloat(app.getContentResolver(), Settings.System.FONT_SCALE, 2f);
		Spinner s = Robolectric.buildActivity(HealthSettingActivity.class).setup().get().findViewById(R.id.cboWeight);
		// A null convertView builds a new row; passing that row back for position 1 makes the
		// adapter reuse it, and its size must not grow again.
		TextView v = (TextView) s.getAdapter().getView(0, null, s);
		float size = v.getTextSize();
		assertEquals(size, ((TextView) s.getAdapter().getView(1, v, s)).getTextSize(), 0.01f);
	}

	/** The day's entries are saved under today's key, queued for upload, SvcHealthSetting started, I07001 shown. */
	@Test
	public void saveQueuesTheDayAndStartsTheUpload() throws Exception {
		HealthSettingActivity a = Robolectric.buildActivity(HealthSettingActivity.class).setup().get();
		select(a, R.id.cboWeight, "65");
		select(a, R.id.cboWeightD, "4");
		select(a, R.id.cboFatRate, "21");
		select(a, R.id.cboFatRateD, "7");
		((RadioButton) a.findViewById(R.id.rdoHealthLv3)).setChecked(true);
		((RadioButton) a.findViewById(R.id.rdoExerciseLv2)).setChecked(true);
		((RadioButton) a.findViewById(R.id.rdoAlcohlLv1)).setChecked(true);
		((EditText) a.findViewById(R.id.txtTabaco)).setText("3");
		((EditText) a.findViewById(R.id.txtHealthMemo)).setText("よく歩いた");
		a.findViewById(R.id.btnHealthSave).performClick();

		assertTrue(Ui.showsMessage(a, "I07001"));
		DbAccess db = new DbAccess(app);
		HealthSettingDao dao = new HealthSettingDao(db);
		HealthSettingDto d = dao.getWeightFatrate(HealthSettingActivity.FMT_DATE.format(new Date()));
		// The spinner parts are joined as the activity joins them: "65" + "." + "4" gives 65.4,
		// and "21" + "." + "7" gives 21.7.
		assertEquals("65.4/21.7", d.getWeight() + "." + d.getWeightD() + "/" + d.getFatrate() + "." + d.getFatrateD());
		// Levels are child indexes: Lv3 gives "2", Lv2 gives "1", Lv1 gives "0", and the three
		// untouched groups are stored as "".
		assertEquals("2,,1,,,0", d.getHealth() + "," + d.getBalance() + "," + d.getExercise() + ","
				+ d.getDental() + "," + d.getSmile() + "," + d.getAlcohl());
		assertEquals("3よく歩いた", d.getTabaco() + d.getMemo());
		// The save flags the record "1", and it is the one row listed for that flag.
		assertEquals(1, dao.getHealthList("1").size());
		db.close();
		// The start of SvcHealthSetting is checked through the shadow application's record of
		// started services.
		assertEquals(SvcHealthSetting.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** A weight saved for today replaces today's stored one (the pedometer's kcal use it); an older day's does not. */
	@Test
	public void aWeightSavedTodayReplacesTheStoredOneAndAnOlderDaysDoesNot() {
		HealthSettingActivity a = Robolectric.buildActivity(HealthSettingActivity.class).setup().get();
		select(a, R.id.cboWeight, "58");
		select(a, R.id.cboWeightD, "3");
		a.findViewById(R.id.btnHealthSave).performClick();
		// Saved under today's key, 58 and 3 become the stored weight 58.3.
		assertEquals(58.3, cfg.getWeight(), 0.001);

		// Moving back a day and saving 70 leaves the stored weight at 58.3, because that save
		// carries yesterday's key.
		a.findViewById(R.id.btnHealthDateRWD).performClick();
		select(a, R.id.cboWeight, "70");
		a.findViewById(R.id.btnHealthSave).performClick();
		assertEquals(58.3, cfg.getWeight(), 0.001);
	}

	/** Back/forward show that day's record; a day without one shows the last sent weight and body fat. */
	@Test
	public void dateButtonsShowTheDaysRecordOrTheLastWeight() throws Exception {
		// These LAST_* settings are the fallback doDispData shows for a day without a record.
		cfg.setStrValue("LAST_WEIGHT", "70");
		cfg.setStrValue("LAST_WEIGHT_D", "2");
		cfg.setStrValue("LAST_FATRATE", "25");
		cfg.setStrValue("LAST_FATRATE_D", "1");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String key = HealthSettingActivity.FMT_DATE.format(yesterday.getTime());
		// Yesterday's values: health "1", weight 68.5, body fat 22.3, balance "2", exercise "0",
		// dental "1", smile "2", alcohol "2", 5 cigarettes, memo "m", send flag "0".
		insert(app, key, "1,68,5,22,3,2,0,1,2,2,5,m,0");

		HealthSettingActivity a = Robolectric.buildActivity(HealthSettingActivity.class).setup().get();
		TextView date = a.findViewById(R.id.lblHealthDate);
		SimpleDateFormat dsp = new SimpleDateFormat("yyyy年M月d日");
		assertEquals(dsp.format(new Date()), date.getText().toString());
		assertEquals("70.2/25.1", selected(a, R.id.cboWeight) + "." + selected(a, R.id.cboWeightD) + "/"
				+ selected(a, R.id.cboFatRate) + "." + selected(a, R.id.cboFatRateD));
		// Today has no record, so the weight comes from the LAST_* values and no level is checked.
		assertEquals(-1, ((RadioGroup) a.findViewById(R.id.rdoGrpHealthLv)).getCheckedRadioButtonId());

		a.findViewById(R.id.btnHealthDateRWD).performClick();
		assertEquals(dsp.format(yesterday.getTime()), date.getText().toString());
		assertEquals("68.5/22.3", selected(a, R.id.cboWeight) + "." + selected(a, R.id.cboWeightD) + "/"
				+ selected(a, R.id.cboFatRate) + "." + selected(a, R.id.cboFatRateD));
		// Stored level "1" checks the second button, Lv2, and alcohol "2" checks the third, Lv3.
		assertEquals(R.id.rdoHealthLv2, ((RadioGroup) a.findViewById(R.id.rdoGrpHealthLv)).getCheckedRadioButtonId());
		assertEquals(R.id.rdoAlcohlLv3, ((RadioGroup) a.findViewById(R.id.rdoGrpAlcohlLv)).getCheckedRadioButtonId());
		assertEquals("5m", ((EditText) a.findViewById(R.id.txtTabaco)).getText() + ""
				+ ((EditText) a.findViewById(R.id.txtHealthMemo)).getText());

		a.findViewById(R.id.btnHealthDateFF).performClick();
		assertEquals(dsp.format(new Date()), date.getText().toString());
		assertEquals("70.2", selected(a, R.id.cboWeight) + "." + selected(a, R.id.cboWeightD));
		// Back on today, the alcohol level shown for yesterday is gone, since setLevel clears each
		// group before applying the day's value.
		assertEquals(-1, ((RadioGroup) a.findViewById(R.id.rdoGrpAlcohlLv)).getCheckedRadioButtonId());
	}
}
