/*
 * Checks the local database rules that the jobs rely on, through the DAOs and their SQL, using a
 * DbAccess opened on the test application before each test. Each test writes rows with a small
 * builder and reads them back, pinning down per-day upserts and replacements, filtering by send
 * flag, deletes by id range and by age, the wearable table's new-row and unsent reads, and that
 * reads close their cursors.
 */
package jp.calderen.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.HRDto;
import jp.calderen.db.dto.HealthSettingDto;
import jp.calderen.db.dto.NecmoExpDto;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.testing.AppTestRunner;

/** The local database rules the jobs rest on, through the DAOs and the SQL resources. */
@RunWith(AppTestRunner.class)
public class DaoTest {

	/**
	 * Opened before each test and handed to every DAO in it.
	 */
	private DbAccess db;

	@Before
	public void open() {
		db = new DbAccess(RuntimeEnvironment.getApplication());
	}

	/**
	 * The distance is the step count with a "0" appended (for example "100" becomes "1000"), so
	 * distance shows which write a row came from; createDate and walk time are fixed.
	 */
	private static PedmetorDto steps(String day, String steps, long updFlg) {
		PedmetorDto d = new PedmetorDto();
		d.setDay(day);
		d.setCreateDate("1704067200000");
		d.setSteps(steps);
		d.setDistance(steps + "0");
		d.setWlkTime("600000");
		d.setUpdFlg(updFlg);
		return d;
	}

	@Test
	public void pedometerRowIsUpsertedPerDay() throws Exception {
		PedmetorDao dao = new PedmetorDao(db);
		// The second write for the same day replaces steps, distance and updFlg: 2500 steps gives
		// distance 25000 and updFlg 1.
		dao.updDto(steps("20240105", "100", 0));
		dao.updDto(steps("20240105", "2500", 1));
		dao.updDto(steps("20240106", "7", 0));
		PedmetorDto d = dao.getDtoFromDay("20240105");
		assertEquals("2500", d.getSteps());
		assertEquals("25000", d.getDistance());
		assertEquals("600000", d.getWlkTime());
		assertEquals(1, d.getUpdFlg());
		// A day that was never written gives a DTO with an empty step count, not null.
		assertEquals("", dao.getDtoFromDay("20240104").getSteps());
	}

	@Test
	public void pedometerRowHasDataOnlyForItsOwnDay() {
		PedmetorDto d = steps("20240105", "100", 0);
		// True for its own day given as a month-day label plus the year, false for another day
		// given in yyyyMMdd form.
		assertTrue(d.hasData("1月5日", 2024));
		assertFalse(d.hasData("20240106"));
	}

	@Test
	public void wearableRowReportsNewUnsentAndPurge() throws Exception {
		PedmetorWearableDao dao = new PedmetorWearableDao(db);
		// updDto returns 1 when it adds a day and 0 when the day already exists; the second call
		// still updates steps to 300, as the unsent read shows.
		assertEquals(1, dao.updDto(steps("20240105", "100", 0)));
		assertEquals(0, dao.updDto(steps("20240105", "300", 0)));
		assertEquals(1, dao.updDto(steps("20240104", "50", 1)));
		// The day written with updFlg 0 is found with its latest steps and its createDate; the day
		// written with updFlg 1 comes back with an empty day.
		PedmetorDto unsent = dao.getDtoFromDayUnregist("20240105");
		assertEquals("300", unsent.getSteps());
		assertEquals("1704067200000", unsent.getCreateDate());
		assertEquals("", dao.getDtoFromDayUnregist("20240104").getDay());
		// Deletes only the days before the given one: the earlier day goes and the given day
		// stays.
		dao.delPwAllDate("20240105");
		assertFalse(dao.isExistsRecord("20240104"));
		assertTrue(dao.isExistsRecord("20240105"));
	}

	private static StepHisDto stepHis(String m, String d, String step, String sendFlg) {
		StepHisDto dto = new StepHisDto();
		dto.setTargetYear("2024");
		dto.setTargetMonth(m);
		dto.setTargetDate(d);
		dto.setStep(step);
		dto.setSendFlg(sendFlg);
		return dto;
	}

	@Test
	public void stepHistoryReplacesTheDayAndListsBySendFlag() throws Exception {
		StepHisDao dao = new StepHisDao(db);
		// Two rows for the same day keep only the later one (4321); the row with send flag "0" is
		// left out of the "1" list. isCount takes year, unpadded month and day joined together,
		// giving "202438".
		dao.ins(stepHis("3", "7", "1000", "1"));
		dao.ins(stepHis("3", "7", "4321", "1"));
		dao.ins(stepHis("3", "8", "99", "0"));
		List<?> unsent = dao.getStepHisList("1");
		assertEquals(1, unsent.size());
		StepHisDto d = (StepHisDto) unsent.get(0);
		assertEquals("2024/3/7=4321", d.getTargetYear() + "/" + d.getTargetMonth() + "/" + d.getTargetDate() + "=" + d.getStep());
		assertTrue(dao.isCount("202438"));
	}

	private static HealthSettingDto health(String weight, String sendFlg) {
		HealthSettingDto d = new HealthSettingDto();
		// The array follows the setter order below, so weight is the fifth value; row() joins the
		// fields back in the same order.
		String[] v = {"2024", "03", "07", "1", weight, "5", "22", "3", "2", "3", "1", "2", "3", "10", "メモ"};
		d.setTargetYear(v[0]);
		d.setTargetMonth(v[1]);
		d.setTargetDate(v[2]);
		d.setHealth(v[3]);
		d.setWeight(v[4]);
		d.setWeightD(v[5]);
		d.setFatrate(v[6]);
		d.setFatrateD(v[7]);
		d.setBalance(v[8]);
		d.setExercise(v[9]);
		d.setDental(v[10]);
		d.setSmile(v[11]);
		d.setAlcohl(v[12]);
		d.setTabaco(v[13]);
		d.setMemo(v[14]);
		d.setSendFlg(sendFlg);
		return d;
	}

	private static String row(HealthSettingDto d) {
		return String.join(",", d.getTargetYear(), d.getTargetMonth(), d.getTargetDate(), d.getHealth(), d.getWeight(),
				d.getWeightD(), d.getFatrate(), d.getFatrateD(), d.getBalance(), d.getExercise(), d.getDental(),
				d.getSmile(), d.getAlcohl(), d.getTabaco(), d.getMemo());
	}

	@Test
	public void healthRecordReplacesTheDayListsAndMarksSent() throws Exception {
		HealthSettingDao dao = new HealthSettingDao(db);
		// The second insert replaces the first for that day, so reads see weight 64; updSendFlg
		// with flag "0" moves the row from the "1" list to the "0" list.
		dao.ins(health("70", "1"));
		dao.ins(health("64", "1"));
		assertTrue(dao.isCount("20240307"));
		assertEquals("2024,03,07,1,64,5,22,3,2,3,1,2,3,10,メモ", row(dao.getWeightFatrate("20240307")));
		List<?> unsent = dao.getHealthList("1");
		assertEquals(1, unsent.size());
		assertEquals("64", ((HealthSettingDto) unsent.get(0)).getWeight());
		dao.updSendFlg(health("64", "0"));
		assertEquals(0, dao.getHealthList("1").size());
		assertEquals(1, dao.getHealthList("0").size());
	}

	@Test
	public void heartRatesReadInOrderAndDeleteByIdRangeAndAge() throws Exception {
		HRDao dao = new HRDao(db);
		// "999" is shorter than the other timestamps, so the heart rates differ ("713" against
		// "73"); rows come back in insert order with consecutive ids.
		for (String ts : new String[] {"1704067200000", "999", "1704067260000", "1704067320000"}) {
			HRDto d = new HRDto();
			d.setMonitorMode("1");
			d.setTimeStamp(ts);
			d.setHeartRate("7" + ts.length());
			d.setRRInterval("800");
			dao.insHR(d);
		}
		ArrayList<HRDto> all = dao.getHR();
		assertEquals(4, all.size());
		assertEquals("999", all.get(1).getTimeStamp());
		assertEquals(all.get(0).getId() + 3, all.get(3).getId());
		// Deletes the last two ids, both ends included. The age delete then removes "999" but
		// keeps the row equal to the bound, so exactly one row is left.
		dao.delHR(all.get(2).getId(), all.get(3).getId());
		// rows older than the bound go, compared as numbers ("999" is older although it sorts after as text)
		dao.delHrDay(1704067200000L);
		ArrayList<HRDto> left = dao.getHR();
		assertEquals(1, left.size());
		assertEquals("1704067200000", left.get(0).getTimeStamp());
	}

	/** The history pages and the heart-rate read leave no cursor open (CloseGuard lists what is still open). */
	@Test
	public void historyAndHeartRateReadsCloseTheirCursors() {
		// Each read is made once; any cursor left open shows up in ShadowCloseGuard with a DAO
		// frame in its stack, and that frame becomes the failure message.
		Calendar day = Calendar.getInstance();
		new PedmetorDao(db).getHistory(day, false);
		new PedmetorWearableDao(db).getHistory(day, true);
		new HRDao(db).getHR();
		for (Throwable open : ShadowCloseGuard.getErrors())
			for (StackTraceElement e : open.getStackTrace())
				assertFalse(e.toString(), e.getClassName().endsWith("Dao"));
	}

	@Test
	public void necmoFlagsAreKeptPerDay() throws Exception {
		NecmoExpDao dao = new NecmoExpDao(db);
		NecmoExpDto d = new NecmoExpDto();
		// The day key is written with slashes; the second updDto for the same day keeps the tap
		// flag already stored and adds the swipe flag to the same row.
		d.setKoshinbi("2024/03/07");
		d.setTapFlg("1");
		dao.updDto(d);
		d.setSwipeFlg("1");
		dao.updDto(d);
		NecmoExpDto read = dao.getDtoFromDay("2024/03/07");
		assertEquals("1/1", read.getTapFlg() + "/" + read.getSwipeFlg());
		assertTrue(dao.isExistsRecord("2024/03/07"));
		assertFalse(dao.isExistsRecord("2024/03/08"));
	}
}
