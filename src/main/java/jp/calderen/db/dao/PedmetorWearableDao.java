/*
 * Stores one pedometer record per day, keyed by a yyyyMMdd day string, together with a creation
 * date, using SQL texts fetched by name from the pedmetor_wearable_sql resource through the shared
 * DbAccess. updDto chooses UPDATE or INSERT through isExistsRecord inside a transaction and
 * returns 1 only when it inserted. Single-day reads return the creation date as an extra column,
 * and getDtoFromDayUnregist reads through its own GetStepsUnregist query. Debug helpers dump every
 * row to the log, one of them also sending each line to a remote log API through logWriteAPi. The
 * delete methods remove rows by a date or all rows, without beginTran.
 */
package jp.calderen.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.PedmetorDto;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PedmetorWearableDao {

	/**
	 * Resource id of the XML that holds every named SQL text this class passes to getSql.
	 */
	private final int RES_SQL = R.xml.pedmetor_wearable_sql;
	/**
	 * Supplies the SQL texts, the SQLite database and the transaction calls used by every method
	 * here.
	 */
	private DbAccess _db;

	/**
	 * コンストラクタ
	 * @param db
	 */
	public PedmetorWearableDao(DbAccess db){
		this._db = db;
	}

	/**
	 * 新規追加もしくは更新
	 * @param dto PedmetorDto
	 * @return int ret - 新規登録フラグ
	 * @throws Exception
	 */
	public int updDto(PedmetorDto dto) throws Exception{
		String strSql = null;
		String strToday = dto.getDay();
		dto.setDay(strToday);
		// Stays 0 when an existing day is updated.
		int retNewRecordFlg = 0;
		// Declared outside the try so finally can close it on either branch and after an
		// exception.
		SQLiteStatement stmt = null;
		try {
			boolean isExists = this.isExistsRecord(strToday);

			if( isExists ){
				// 更新処理
				strSql = _db.getSql(RES_SQL, "UpdSteps");
				_db.beginTran();
				stmt = _db.getDb().compileStatement(strSql);
				// The UPDATE binds the creation date first and the day last, at index 6; keep this
				// order in step with the UpdSteps text.
				stmt.bindString(1, dto.getCreateDate());
				stmt.bindString(2, dto.getSteps());
				stmt.bindString(3, dto.getDistance());
				stmt.bindString(4, dto.getWlkTime());
				stmt.bindLong(5, dto.getUpdFlg());
				stmt.bindString(6, dto.getDay());
				stmt.execute();
				_db.commit();
			}else{
				// 追加処理
				_db.beginTran();
				strSql = _db.getSql(RES_SQL, "InsSteps");
				stmt = _db.getDb().compileStatement(strSql);
				// INSERT order: creation date, day, steps, distance, walk time, update flag.
				stmt.bindString(1, dto.getCreateDate());
				stmt.bindString(2, dto.getDay());
				stmt.bindString(3, dto.getSteps());
				stmt.bindString(4, dto.getDistance());
				stmt.bindString(5, dto.getWlkTime());
				stmt.bindLong(6, dto.getUpdFlg());
				stmt.executeInsert();
				_db.commit();
				
				// Set only after commit, so 1 means the whole insert path completed.
				retNewRecordFlg = 1;
			}
		} catch (IOException exIo) {
			// IO例外
			throw exIo;
		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI21", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		} finally {
			if(stmt != null)
				stmt.close();
			// The statement is closed before endTran, and both run whichever branch was taken or
			// thrown from.
			_db.endTran();
		}
		
		return retNewRecordFlg;
	}

	/**
	 * 当日データ取得
	 * @return PedmetorDto
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public PedmetorDto getDtoFromToday() throws IOException, SQLException, Exception{
		// 当日の日付取得
		Date dtToday = new Date();
		// Day strings are zero-padded year, month and day digits, the same form the other methods
		// bind.
		SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMdd");
		String strToday = dfm.format(dtToday);

		return getDtoFromDay(strToday);
	}

	/**
	 * 指定日データ取得
	 * @return PedmetorDto
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public PedmetorDto getDtoFromDay(String strToday) throws IOException, SQLException, Exception{
		String strSql = null;

		PedmetorDto dto;
		try {
			// SQL取得
			strSql = _db.getSql(RES_SQL, "GetSteps");
			String[] strBind = {strToday};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			// データ抽出
			dto = new PedmetorDto();
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				// Here the creation date sits in column 1, shifting steps, distance, walk time and
				// flag one column to the right of the getHistory layout.
				dto.setDay(cur.getString(0));
				dto.setCreateDate(cur.getString(1));
				dto.setSteps(cur.getString(2));
				dto.setDistance(cur.getString(3));
				dto.setWlkTime(cur.getString(4));
				dto.setUpdFlg(cur.getLong(5));
				isEof = cur.moveToNext();
			}
			cur.close();
		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI:getDtoFromDay", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		}

		return dto;
	}
	
	/**
	 * 指定日データ取得(未登録分のみ)
	 * @return PedmetorDto
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public PedmetorDto getDtoFromDayUnregist(String strToday) throws IOException, SQLException, Exception{
		String strSql = null;

		PedmetorDto dto;
		try {
			// SQL取得
			strSql = _db.getSql(RES_SQL, "GetStepsUnregist");
			String[] strBind = {strToday};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			// データ抽出
			dto = new PedmetorDto();
			// An empty result gives a DTO with no fields set, and when several rows match, the
			// last one's values remain.
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				dto.setDay(cur.getString(0));
				dto.setCreateDate(cur.getString(1));
				dto.setSteps(cur.getString(2));
				dto.setDistance(cur.getString(3));
				dto.setWlkTime(cur.getString(4));
				dto.setUpdFlg(cur.getLong(5));
				isEof = cur.moveToNext();
			}
			cur.close();
		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI:getDtoFromDay", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		}

		return dto;
	}

	/**
	 * データが存在するかチェック
	 * @param strToday 当日
	 * @return true=存在する false=存在しない
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public boolean isExistsRecord(String strToday) throws IOException, SQLException, Exception{
		String strSql;
		SQLiteStatement stmt = null;
		long lVal;

		try {
			strSql = _db.getSql(RES_SQL, "IsExists");

			stmt = _db.getDb().compileStatement(strSql);
			stmt.bindString(1, strToday);
			lVal = stmt.simpleQueryForLong();

		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI:isExistsRecord", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		}finally{
			if(stmt != null)
			stmt.close();
		}

		// Any positive value from IsExists counts as a row for that day.
		return lVal > 0;

	}

	/**
	 * 履歴を取得する。
	 * 7日分
	 * @param cldCurrent：基準日付
	 * @param isReverse：true=基準日から後の7日 false=基準日までの7日
	 * @return 履歴一覧
	 */
	public ArrayList<PedmetorDto> getHistory(Calendar cldCurrent, boolean isReverse){
		ArrayList<PedmetorDto> arlDto = new ArrayList<PedmetorDto>();

		SQLiteStatement stmt = null;
		Calendar cldFrom = (Calendar) cldCurrent.clone();
		Calendar cldTo = (Calendar) cldCurrent.clone();
		try{
			// Both branches span seven days inclusive: with base day 10, isReverse gives 10 to 16,
			// otherwise 4 to 10.
			if(isReverse){
				cldFrom.add(Calendar.DATE, 0);
				cldTo.add(Calendar.DATE, 6);
			}else{
				cldFrom.add(Calendar.DATE, -6);
				cldTo.add(Calendar.DATE, 0);
			}

			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			String strFrom = fmt.format(cldFrom.getTime());
			String strTo = fmt.format(cldTo.getTime());

			String strSql = _db.getSql(RES_SQL, "GetHistory");
			stmt = _db.getDb().compileStatement(strSql);

			String[] strBind = { strFrom, strTo };
			// History rows have no creation date, so columns 0 to 4 map to day, steps, distance,
			// walk time and flag, and getCreateDate stays unset on these DTOs.
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			// データ抽出
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				PedmetorDto dto = new PedmetorDto();
				dto.setDay(cur.getString(0));
				dto.setSteps(cur.getString(1));
				dto.setDistance(cur.getString(2));
				dto.setWlkTime(cur.getString(3));
				dto.setUpdFlg(cur.getLong(4));
				arlDto.add(dto);
				isEof = cur.moveToNext();
			}
			cur.close();
		}catch(Exception ex){
			// Failures are only logged, so the list holds whatever rows were read before them,
			// possibly none.
			Log.e("NHI21:getHistory", ex.getMessage());
		}finally{
			if(stmt != null)
				stmt.close();
		}

		return arlDto;
	}

	/**
	 * 早送り・巻戻し可能かどうか判定する。
	 * @param cldCurrent：現在表示日付
	 * @param isRwd：true=巻戻し false=早送り
	 * @return true=可能
	 */
	public boolean canFForRwd(Calendar cldCurrent, boolean isRwd){
		boolean canFForRwd = false;

		SQLiteStatement stmt = null;
		try{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			Calendar cldFrom = (Calendar) cldCurrent.clone();
			String strFrom;
			String strSql;
			if(isRwd){
				// Rewind checks from seven days before the shown day and fast-forward from seven
				// days after, and a positive count enables the move.
				cldFrom.add(Calendar.DATE, -7);
				strFrom = fmt.format(cldFrom.getTime());

				strSql = _db.getSql(RES_SQL, "ChkHistoryRWD");
			}else{
				cldFrom.add(Calendar.DATE, 7);
				strFrom = fmt.format(cldFrom.getTime());

				strSql = _db.getSql(RES_SQL, "ChkHistoryFF");
			}

			stmt = _db.getDb().compileStatement(strSql);
			stmt.bindString(1, strFrom);

			if(stmt.simpleQueryForLong() > 0){
				canFForRwd = true;
			}else{
				canFForRwd = false;
			}

		}catch(SQLException ex){
			// Both catch blocks leave the result false.
			Log.e("NHI21:canFForRwd", ex.getMessage());
		}catch(Exception ex){
			Log.e("NHI21:canFForRwd", ex.getMessage());
		}finally{
			if(stmt != null)
				stmt.close();
		}

		return canFForRwd;
	}
	
	// **************************************************
	//
	//	ウェアラブルNHI-21デバッグ用
	//
	// **************************************************
	/**
	 * デバッグ用：全データをログに出力
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public void getAllData() throws IOException, SQLException, Exception{
		String strSql = null;

		try {
			// SQL取得
			strSql = _db.getSql(RES_SQL, "GetAllData");
			String[] strBind = {};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			// データ抽出
			PedmetorDto dto = new PedmetorDto();
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				dto.setDay(cur.getString(0));
				dto.setCreateDate(cur.getString(1));
				dto.setSteps(cur.getString(2));
				dto.setDistance(cur.getString(3));
				dto.setWlkTime(cur.getString(4));
				dto.setUpdFlg(cur.getLong(5));
				// The cursor advances before the log calls, but the values were already copied, so
				// each log block shows the row just read.
				isEof = cur.moveToNext();

				Log.d("getAllData","day = "+dto.getDay());
				Log.d("getAllData","createDate = "+dto.getCreateDate());
				Log.d("getAllData","steps = "+dto.getSteps());
				Log.d("getAllData","distance = "+dto.getDistance());
				Log.d("getAllData","wlkTime = "+dto.getWlkTime());
				Log.d("getAllData","updFlg = "+dto.getUpdFlg());
			}
			cur.close();
		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI:getAllData", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		}
	}
	
	/**
	 * デバッグ用：全データを取得し、ログ出力とログAPI送信を行う
	 * @return 最後に読み込んだデータ
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public PedmetorDto getAllData_debug() throws IOException, SQLException, Exception{
		String strSql = null;
		// Counts rows read, 1 for the first, and tags both the log lines and the API messages.
		int loop = 0;

		PedmetorDto dto;
		try {
			// SQL取得
			strSql = _db.getSql(RES_SQL, "GetAllData");
			String[] strBind = {};
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			// データ抽出
			dto = new PedmetorDto();
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				dto.setDay(cur.getString(0));
				dto.setCreateDate(cur.getString(1));
				dto.setSteps(cur.getString(2));
				dto.setDistance(cur.getString(3));
				dto.setWlkTime(cur.getString(4));
				dto.setUpdFlg(cur.getLong(5));
				isEof = cur.moveToNext();
				loop++;

				Log.d("getAllData","loop = "+loop);
				Log.d("getAllData","day = "+dto.getDay());
				Log.d("getAllData","createDate = "+dto.getCreateDate());
				Log.d("getAllData","steps = "+dto.getSteps());
				Log.d("getAllData","distance = "+dto.getDistance());
				Log.d("getAllData","wlkTime = "+dto.getWlkTime());
				Log.d("getAllData","updFlg = "+dto.getUpdFlg());

				// Each row sends nine separate GET requests, one per call, and every call waits
				// for its request; logWriteAPi catches its own exceptions, so a failed send does
				// not end the loop.
				logWriteAPi("pedo:-------------");
				logWriteAPi("loop:"+loop);
				logWriteAPi("pedo:day["+dto.getDay()+"]");
				logWriteAPi("pedo:createDate["+dto.getCreateDate()+"]");
				logWriteAPi("pedo:steps["+dto.getSteps()+"]");
				logWriteAPi("pedo:distance["+dto.getDistance()+"]");
				logWriteAPi("pedo:wlkTime["+dto.getWlkTime()+"]");
				logWriteAPi("pedo:updFlg["+dto.getUpdFlg()+"]");
				logWriteAPi("pedo:-------------");
			}
			cur.close();
		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI:getAllData2", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			throw ex;
		}

		return dto;
	}
	
	/**
	 * DBデータを削除
	 * @param UpDate 削除条件の日付
	 * @throws Exception
	 */
	public void delPW(String UpDate) throws IOException, SQLException, Exception{
		String strSql = null;
		try {

				// 削除処理
				strSql = _db.getSql(RES_SQL, "DelPW");
				// No transaction is begun here, and the number of deleted rows returned by
				// executeUpdateDelete is not used.
				SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
				stmt.bindString(1, UpDate);
				stmt.executeUpdateDelete();
				stmt.close();

		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI21:delPW", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			Log.e("NHI21:delPW", ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * デバッグ用：歩数レコードをすべて削除する
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public void delPwAll() throws IOException, SQLException, Exception{
		String strSql = null;
		try {

				// 削除処理
				strSql = _db.getSql(RES_SQL, "DelPwAll");
				// DelPwAll takes no bind values, so which rows go depends only on that SQL text.
				SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
				stmt.executeUpdateDelete();
				stmt.close();

		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI21:delPwAll", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			Log.e("NHI21:delPwAll", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * デバッグ用：指定日付を条件に歩数レコードを削除する
	 * @param UpDate 削除条件の日付
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public void delPwAllDate(String UpDate) throws IOException, SQLException, Exception{
		String strSql = null;
		try {

				// 削除処理
				strSql = _db.getSql(RES_SQL, "DelPwAllDate");
				SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
				// The date binds to the single placeholder of DelPwAllDate, and the deleted-row
				// count is discarded.
				stmt.bindString(1, UpDate);
				stmt.executeUpdateDelete();
				stmt.close();

		} catch (SQLException exSql) {
			// SQL例外
			Log.e("NHI21:delPwAllDate", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			// その他例外
			Log.e("NHI21:delPwAllDate", ex.getMessage());
			throw ex;
		}
	}
	
	// ログ出力APIへメッセージを送信する
	private void logWriteAPi(String msg){
		try{
			// The encoding step lets brackets, colons and spaces in the debug lines travel inside
			// the msg parameter.
			URI uri = new URI("https://logs.example/fitness/services/WebServiceForNhi21/logWriteApi?logType=1&msg="+URLEncoder.encode(msg, "UTF-8"));

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(uri);

			httpClient.execute(request);
			httpClient.getConnectionManager().shutdown();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
