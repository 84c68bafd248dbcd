/*
 * Stores, lists and deletes heart-rate records through the shared DbAccess connection, using
 * statements looked up by key in an XML resource. Inserts run in their own transaction. Deletes
 * run on the connection as it stands, joining any transaction the caller has open. The debug read
 * also reports each row through Logcat and through a remote HTTP logging call.
 */
package jp.calderen.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.HRDto;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HRDao {
	private DbAccess _db;
	private final int RES_SQL = R.xml.hr_sql;

	public HRDao(DbAccess db) {
		_db = db;
	}

	/**
	 * HRの登録。
	 * @param dto
	 * @throws Exception
	 */
	public void insHR(HRDto dto) throws Exception {
		// The finally block closes the statement and ends the transaction, which rolls back
		// whenever commit was not reached.
		SQLiteStatement stmt = null;
		try {
			_db.beginTran();

			String strSql = _db.getSql(RES_SQL, "InsHR");
			stmt = _db.getDb().compileStatement(strSql);
			// Positions follow InsHR: monitor mode, timestamp, heart rate, RR interval; a null
			// field makes bindString throw IllegalArgumentException and the insert rolls back.
			stmt.bindString(1, dto.getMonitorMode());
			stmt.bindString(2, dto.getTimeStamp());
			stmt.bindString(3, dto.getHeartRate());
			stmt.bindString(4, dto.getRRInterval());
			stmt.executeInsert();
			_db.commit();
		} catch (SQLException exSql) {
			Log.e("NHI21", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			Log.e("NHI21", ex.getMessage());
			throw ex;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			_db.endTran();
		}
	}

	/**
	 * HRの取得。
	 * @return
	 */
	public ArrayList<HRDto> getHR() {
		// Any error is logged and the rows read so far are returned, so an empty list can mean
		// either no data or a failure.
		ArrayList<HRDto> arlDto = new ArrayList<HRDto>();
		SQLiteStatement stmt = null;

		try {
			String strSql = _db.getSql(RES_SQL, "GetHR");
			stmt = _db.getDb().compileStatement(strSql);

			String[] strBind = {};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);
			// moveToFirst is false for an empty result, so the loop runs zero times.
			boolean isEof = cur.moveToFirst();
			while (isEof) {
				HRDto dto = new HRDto();
				// Indexes assume GetHR selects monitor mode, timestamp, heart rate, RR interval
				// and id in that order.
				dto.setMonitorMode(cur.getString(0));
				dto.setTimeStamp(cur.getString(1));
				dto.setHeartRate(cur.getString(2));
				dto.setRRInterval(cur.getString(3));
				dto.setId(cur.getInt(4));
				arlDto.add(dto);

				isEof = cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			Log.e("NHI21:HRDao:getHR", e.getMessage());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return arlDto;
	}
	/**
	 * HRの取得。
	 * @return
	 */
	public ArrayList<HRDto> getHR_debug() {
		// Same read as getHR, but each row is also written to Logcat and sent as eight remote log
		// calls.
		ArrayList<HRDto> arlDto = new ArrayList<HRDto>();
		SQLiteStatement stmt = null;

		try {
			String strSql = _db.getSql(RES_SQL, "GetHR");
			stmt = _db.getDb().compileStatement(strSql);

			String[] strBind = {};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);
			boolean isEof = cur.moveToFirst();
			int loop = 0;
			while (isEof) {
				HRDto dto = new HRDto();
				dto.setMonitorMode(cur.getString(0));
				dto.setTimeStamp(cur.getString(1));
				dto.setHeartRate(cur.getString(2));
				dto.setRRInterval(cur.getString(3));
				dto.setId(cur.getInt(4));
				arlDto.add(dto);

				loop += 1;
				Log.d("getHR", "loop = " + loop);
				Log.d("getHR", "MonitorMode = " + dto.getMonitorMode());
				Log.d("getHR", "TimeStamp = " + dto.getTimeStamp());
				Log.d("getHR", "HeartRate = " + dto.getHeartRate());
				Log.d("getHR", "RRInterval = " + dto.getRRInterval());
				Log.d("getHR", "setId = " + dto.getId());
				
				// Each call is a blocking HTTP request on the caller's thread; its failures are
				// only printed, so row reading continues.
				logWriteAPi("hr:-------------");
				logWriteAPi("loop:"+loop);
				logWriteAPi("hr:MonitorMode["+dto.getMonitorMode()+"]");
				logWriteAPi("hr:TimeStamp["+dto.getTimeStamp()+"]");
				logWriteAPi("hr:HeartRate["+dto.getHeartRate()+"]");
				logWriteAPi("hr:RRInterval["+dto.getRRInterval()+"]");
				logWriteAPi("hr:setId["+dto.getId()+"]");
				logWriteAPi("hr:-------------");

				isEof = cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			Log.e("NHI21:HRDao:getHR", e.getMessage());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return arlDto;
	}

	/**
	 * HRの削除。
	 * @param minId
	 * @param maxId
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public void delHR(int minId, int maxId) throws IOException, SQLException,
			Exception {
		// minId is bound at position 1 and maxId at position 2; whether the bounds are inclusive
		// depends on the DelHR SQL. No transaction is opened here.
		try {
			String strSql = _db.getSql(RES_SQL, "DelHR");
			SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
			stmt.bindLong(1, minId);
			stmt.bindLong(2, maxId);
			stmt.executeUpdateDelete();

			stmt.close();
		} catch (SQLException exSql) {
			Log.e("NHI21:delHR",exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			Log.e("NHI21:delHR",ex.getMessage());
			throw ex;
		}
	}

	/**
	 * 指定日時を基準にHRを削除する。
	 * @param utc
	 */
	public void delHrDay(long utc) throws IOException, SQLException,
	Exception {
		// The time value is the only parameter of DelHrDay; how it selects rows is defined by that
		// SQL.
		try {
			String strSql = _db.getSql(RES_SQL, "DelHrDay");
			SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
			stmt.bindLong(1, utc);
			stmt.executeUpdateDelete();
			stmt.close();
		} catch (SQLException exSql) {
			Log.e("NHI21:DelHrDay",exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			Log.e("NHI21:DelHrDay",ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Sends msg URL-encoded as a query parameter of a GET to a fixed logging endpoint, with a new
	 * client per call; the response is not read and failures are printed, never thrown.
	 */
	private void logWriteAPi(String msg) {
		URI uri;
		try {
			uri = new URI("https://logs.example/fitness/services/WebServiceForNhi21/logWriteApi?logType=1&msg=" + URLEncoder.encode(msg, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			get.setURI(uri);
			client.execute(get);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
