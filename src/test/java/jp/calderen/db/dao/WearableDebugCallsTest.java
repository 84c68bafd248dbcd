/*
 * Exercises the debug calls of the wearable and heart-rate DAOs. Rows are written to the local
 * database, the dump calls are made, and logged searches StubServer's request list for a
 * logWriteApi call carrying each field's message. The three wearable deletes are then traced day
 * by day. Finally TestUtil.dispServiceWorking is run against one faked running service, with its
 * output captured by swapping System.out.
 */
package jp.calderen.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.HRDto;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.service.SvcWearableData;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.util.TestUtil;
import webservice.StubServer;

@RunWith(AppTestRunner.class)
public class WearableDebugCallsTest {

	/**
	 * The message is URL-encoded the same way the call encodes it, so brackets and the colon
	 * appear percent-encoded; only logType 1 requests on the log host count.
	 */
	private static boolean logged(String msg) throws Exception {
		String q = "/logWriteApi?logType=1&msg=" + URLEncoder.encode(msg, "UTF-8");
		return StubServer.requests().stream().anyMatch(r -> r.startsWith("logs.example/") && r.endsWith(q));
	}

	/**
	 * The dumps read every wearable and heart-rate row and send each field to logWriteApi; the
	 * deletes remove one day, the days before a day, and all; dispServiceWorking prints the running services.
	 */
	@Test
	public void debugCallsDumpDeleteAndList() throws Exception {
		// Clears requests from earlier tests, so only log calls made here can match.
		StubServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		DbAccess db = new DbAccess(app);
		PedmetorWearableDao pw = new PedmetorWearableDao(db);
		for (String day : new String[] {"20240101", "20240102", "20240103"}) {
			PedmetorDto d = new PedmetorDto();
			d.setDay(day);
			d.setCreateDate("1704100000000");
			// Steps are the day's last digit followed by "000", so the third day gives "3000" and
			// each day's log line differs from the others.
			d.setSteps(day.substring(7) + "000");
			d.setDistance("0");
			d.setWlkTime("0");
			pw.updDto(d);
		}
		pw.getAllData();
		// getAllData_debug returns the row of the last of the three days.
		assertEquals("20240103", pw.getAllData_debug().getDay());
		assertTrue(logged("pedo:day[20240101]"));
		assertTrue(logged("pedo:steps[3000]"));
		// delPW removes only the day given; delPwAllDate removes the days before its day, leaving
		// just the middle one; delPwAll then removes that one too.
		pw.delPW("20240103");
		pw.delPwAllDate("20240102");
		assertEquals("", pw.getDtoFromDay("20240101").getDay());
		assertEquals("20240102", pw.getDtoFromDay("20240102").getDay());
		assertEquals("", pw.getDtoFromDay("20240103").getDay());
		pw.delPwAll();
		assertEquals("", pw.getDtoFromDay("20240102").getDay());

		HRDao hr = new HRDao(db);
		HRDto h = new HRDto();
		h.setMonitorMode("1");
		h.setTimeStamp("1704100000000");
		h.setHeartRate("77");
		h.setRRInterval("812");
		hr.insHR(h);
		assertEquals("77", hr.getHR_debug().get(0).getHeartRate());
		assertTrue(logged("hr:HeartRate[77]"));
		assertTrue(logged("hr:TimeStamp[1704100000000]"));

		// Registers one RunningServiceInfo naming SvcWearableData with the ActivityManager shadow,
		// so dispServiceWorking has exactly one service to print.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SvcWearableData.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// System.out is restored in finally, so a failing call does not leave later output
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TestUtil.dispServiceWorking(app, "svc");
		} finally {
			System.setOut(out);
		}
		// The printed line is the prefix, a full-width colon, then the full class name.
		assertEquals("svc：jp.calderen.service.SvcWearableData", buf.toString("UTF-8").trim());
	}
}
