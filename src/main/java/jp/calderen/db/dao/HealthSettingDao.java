/*
 * Keeps one health record per day, keyed by the year, month and date strings joined together, and
 * tracks through a send flag which records have been sent. ins replaces a day's record by
 * counting, deleting and inserting inside one transaction, and updSendFlg changes the flag for a
 * day. The two readers map query rows to DTOs by column position. All statements come by key from
 * one XML resource and run on the DbAccess connection.
 */
package jp.calderen.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.HealthSettingDto;

public class HealthSettingDao {
	private DbAccess _db;
	private final int RES_SQL = R.xml.health_setting_sql;

	public HealthSettingDao(DbAccess db) {
		_db = db;
	}

	/**
	 * 挿入。
	 * @param dto
	 * @throws Exception
	 */
	public void ins(HealthSettingDto dto) throws Exception {
		try {
			// Plain concatenation, so the parts need fixed widths to stay distinct: month "1" with
			// date "11" and month "11" with date "1" both give "111".
			String strDay = dto.getTargetYear() + dto.getTargetMonth()
					+ dto.getTargetDate();

			// The count, the delete and the insert share this transaction, so a failed insert also
			// restores the deleted record.
			_db.beginTran();

			// Deleting the day's existing record first makes ins replace it rather than add a
			// second one.
			if (isCount(strDay)) {
				// データーがある場合、削除する
				delTarget(strDay);
			}

			String strSql = _db.getSql(RES_SQL, "InsHealth");
			SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
			// Sixteen parameters in InsHealth order, with the send flag last; a null field makes
			// bindString throw, and the whole replacement then rolls back.
			stmt.bindString(1, dto.getTargetYear());
			stmt.bindString(2, dto.getTargetMonth());
			stmt.bindString(3, dto.getTargetDate());
			stmt.bindString(4, dto.getHealth());
			stmt.bindString(5, dto.getWeight());
			stmt.bindString(6, dto.getWeightD());
			stmt.bindString(7, dto.getFatrate());
			stmt.bindString(8, dto.getFatrateD());
			stmt.bindString(9, dto.getBalance());
			stmt.bindString(10, dto.getExercise());
			stmt.bindString(11, dto.getDental());
			stmt.bindString(12, dto.getSmile());
			stmt.bindString(13, dto.getAlcohl());
			stmt.bindString(14, dto.getTabaco());
			stmt.bindString(15, dto.getMemo());
			stmt.bindString(16, dto.getSendFlg());
			stmt.executeInsert();
			_db.commit();

			stmt.close();
		} catch (IOException exIo) {
			throw exIo;
		} catch (SQLException exSql) {
			Log.e("NHI:InsHealth", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on every path: it writes the changes when commit was reached and rolls them
			// back otherwise.
			_db.endTran();
		}

	}

	/**
	 * 当日の情報を削除する。
	 * @param strDay 当日
	 * @throws IOException 設定ファイルエラー
	 * @throws SQLException SQLエラー
	 * @throws Exception  その他エラー
	 */
	public void delTarget(String strDay) throws IOException, SQLException,
			Exception {
		// Has no transaction of its own; when called from ins, it runs inside that one.
		try {
			String strSql = _db.getSql(RES_SQL, "DelHealth");
			SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
			// strDay must be built as in ins: year, then month, then date, with no separator.
			stmt.bindString(1, strDay);
			stmt.executeInsert();
			stmt.close();
		} catch (SQLException exSql) {
			Log.e("NHI:DelHealth", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 挿入前に情報があるかどうかチェックする
	 *
	 */
	public boolean isCount(String strDay) throws IOException, SQLException,
			Exception {
		SQLiteStatement stmt = null;
		try {
			String strSql = _db.getSql(RES_SQL, "SelCount");
			stmt = _db.getDb().compileStatement(strSql);
			stmt.bindString(1, strDay);
			// simpleQueryForLong reads the first column of the first row, so SelCount must return
			// a single count.
			long lngCnt = stmt.simpleQueryForLong();
			return (lngCnt > 0 ? true : false);
		} catch (SQLException exSql) {
			Log.e("NHI:SelCount", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * If several rows come back, each overwrites the same DTO and the last one wins; with no rows,
	 * the DTO is returned as freshly constructed. The send flag is not read.
	 */
	public HealthSettingDto getWeightFatrate(String strDay) throws IOException,
			SQLException, Exception {
		try {
			String strSql = _db.getSql(RES_SQL, "SelWeightFatrate");

			String[] strBind = { strDay };
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);
			HealthSettingDto dto = new HealthSettingDto();

			boolean isEof = cur.moveToFirst();
			while (isEof) {
				dto.setTargetYear(cur.getString(0));
				dto.setTargetMonth(cur.getString(1));
				dto.setTargetDate(cur.getString(2));
				dto.setHealth(cur.getString(3));
				dto.setWeight(cur.getString(4));
				dto.setWeightD(cur.getString(5));
				dto.setFatrate(cur.getString(6));
				dto.setFatrateD(cur.getString(7));
				dto.setBalance(cur.getString(8));
				dto.setExercise(cur.getString(9));
				dto.setDental(cur.getString(10));
				dto.setSmile(cur.getString(11));
				dto.setAlcohl(cur.getString(12));
				dto.setTabaco(cur.getString(13));
				dto.setMemo(cur.getString(14));

				isEof = cur.moveToNext();
			}

			cur.close();
			return dto;
		} catch (SQLException exSql) {
			Log.e("NHI:selWeightFatrate", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 発信フラグで記録一覧を取得する。
	 * @param strSendFlg
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public List getHealthList(String strSendFlg) throws IOException,
			SQLException, Exception {
		// Returns one DTO per row matching strSendFlg, in query order, or an empty list when none
		// match; the raw List holds only HealthSettingDto.
		List<HealthSettingDto> lst;
		lst = new ArrayList<HealthSettingDto>();
		try {
			String strSql = _db.getSql(RES_SQL, "selHealth");

			String[] strBind = { strSendFlg };
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);

			boolean isEof = cur.moveToFirst();
			while (isEof) {
				HealthSettingDto dto = new HealthSettingDto();
				// Indexes 0 to 14 must match the selHealth column order; no send flag is copied
				// into the DTO.
				dto.setTargetYear(cur.getString(0));
				dto.setTargetMonth(cur.getString(1));
				dto.setTargetDate(cur.getString(2));
				dto.setHealth(cur.getString(3));
				dto.setWeight(cur.getString(4));
				dto.setWeightD(cur.getString(5));
				dto.setFatrate(cur.getString(6));
				dto.setFatrateD(cur.getString(7));
				dto.setBalance(cur.getString(8));
				dto.setExercise(cur.getString(9));
				dto.setDental(cur.getString(10));
				dto.setSmile(cur.getString(11));
				dto.setAlcohl(cur.getString(12));
				dto.setTabaco(cur.getString(13));
				dto.setMemo(cur.getString(14));
				lst.add(dto);

				isEof = cur.moveToNext();
			}

			cur.close();

			return lst;
		} catch (SQLException exSql) {
			Log.e("NHI:selHealth", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 発信フラグをアップデートする。
	 * @param dto
	 * @throws Exception
	 */
	public void updSendFlg(HealthSettingDto dto) throws Exception {
		try {
			String strSql;
			// Built exactly as in ins so that it matches the stored day key.
			String strDay = dto.getTargetYear() + dto.getTargetMonth()
					+ dto.getTargetDate();

			_db.beginTran();
			strSql = _db.getSql(RES_SQL, "updSendFlg");
			SQLiteStatement stmt = _db.getDb().compileStatement(strSql);
			// New flag at position 1 and day key at position 2, as updSendFlg expects.
			stmt.bindString(1, dto.getSendFlg());
			stmt.bindString(2, strDay);
			stmt.executeInsert();
			_db.commit();
			stmt.close();
		} catch (SQLException exSql) {
			Log.e("NHI:updSendFlg", exSql.getMessage());
			throw exSql;
		} catch (Exception ex) {
			throw ex;
		} finally {
			_db.endTran();
		}
	}
}
