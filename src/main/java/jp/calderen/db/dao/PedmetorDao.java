/*
 * Reads and writes one pedometer record per day, keyed by a yyyyMMdd day string, using SQL texts
 * fetched by name from the pedmetor_sql resource through the shared DbAccess. updDto first calls
 * isExistsRecord to choose between UPDATE and INSERT, and wraps the write in a transaction whose
 * endTran runs in finally. getDtoFromToday formats the current date and passes it to
 * getDtoFromDay. getHistory and canFForRwd shift copies of a Calendar by whole days to build the
 * bounds of a seven-day window and of the paging checks. Single-day reads rethrow failures, while
 * getHistory and canFForRwd only log them and return an empty list or false.
 */
package jp.calderen.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.PedmetorDto;

public class PedmetorDao {

	/**
	 * Resource id of the XML that holds every named SQL text this class passes to getSql.
	 */
	private final int RES_SQL = R.xml.pedmetor_sql;
	/**
	 * Supplies the SQL texts, the SQLite database and the transaction calls that every method here
	 * goes through.
	 */
	private DbAccess _db;

	/**
	 * コンストラクタ
	 * @param db
	 */
	public PedmetorDao(DbAccess db){
		this._db = db;
	}

	/**
	 * 新規追加もしくは更新
	 * @param dto PedmetorDto
	 * @throws Exception
	 */
	public void updDto(PedmetorDto dto) throws Exception{
		String strSql = null;
		String strToday = dto.getDay();
		dto.setDay(strToday);
		try {
			// The existence check runs before beginTran, so its select is outside the transaction,
			// and its result alone picks the UPDATE or INSERT branch.
			boolean isExists = this.isExistsRecord(strToday);

			if( isExists ){
				// 更新処理
				strSql = _db.getSql(RES_SQL, "UpdSteps");
				_db.beginTran();
				SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
				// The UPDATE binds the four values first and the day last, at index 5, while the
				// INSERT below binds the day first; keep each order in step with its SQL text.
				stmt.bindString(1, dto.getSteps());
				stmt.bindString(2, dto.getDistance());
				stmt.bindString(3, dto.getWlkTime());
				stmt.bindLong(4, dto.getUpdFlg());
				stmt.bindString(5, dto.getDay());
				stmt.execute();
				// endTran in finally runs on every path, including when an exception is thrown
				// before this commit.
				_db.commit();
				stmt.close();
			}else{
				// 追加処理
				// SQL取得
				_db.beginTran();
				strSql = _db.getSql(RES_SQL, "InsSteps");
				SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
				stmt.bindString(1, dto.getDay());
				stmt.bindString(2, dto.getSteps());
				stmt.bindString(3, dto.getDistance());
				stmt.bindString(4, dto.getWlkTime());
				stmt.bindLong(5, dto.getUpdFlg());
				stmt.executeInsert();
				_db.commit();
				stmt.close();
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
			_db.endTran();
		}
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
		// The zero-padded year, month and day digits make day strings compare in date order, which
		// the history range and paging queries rely on when they receive these strings.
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
			// On an empty result moveToFirst is false, so the caller gets a DTO with no fields set
			// rather than null; if several rows match, the last row's values win.
			boolean isEof = cur.moveToFirst();
			while( isEof ){
				dto.setDay(cur.getString(0));
				dto.setSteps(cur.getString(1));
				dto.setDistance(cur.getString(2));
				dto.setWlkTime(cur.getString(3));
				dto.setUpdFlg(cur.getLong(4));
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

		// IsExists is read as a single number, and any positive value counts as present.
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
		// The clones keep the caller's Calendar unchanged while the bounds are shifted.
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
			// From and to bind in that order to the GetHistory placeholders, and each row becomes
			// a new DTO added in cursor order.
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
			// Failures are only logged, so the caller receives the rows read before the failure,
			// possibly an empty list.
			Log.e("NHI21:PedMetorDao:getHistory", ex.getMessage());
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
				// days after, the size of one history page, and the count returned decides the
				// result.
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
			// On any failure the method returns false.
			Log.e("NHI21:PedMetorDao:canFForRwd", ex.getMessage());
		}catch(Exception ex){
			Log.e("NHI21:PedMetorDao:canFForRwd", ex.getMessage());
		}finally{
			if(stmt != null)
				stmt.close();
		}

		return canFForRwd;
	}
}
