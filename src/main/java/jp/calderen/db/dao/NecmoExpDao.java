/*
 * Keeps one record per koshinbi value, holding a tap flag and a swipe flag. updDto updates the
 * record when isExistsRecord finds one and inserts it otherwise, each write in its own
 * transaction. getDtoFromDay reads the record back. Statements are looked up by key in an XML
 * resource and run on the DbAccess connection.
 */
package jp.calderen.db.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;

import jp.calderen.R;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dto.NecmoExpDto;

public class NecmoExpDao {
	private DbAccess _db;
	private final int RES_SQL = R.xml.necmo_exp_sql;
	
	public NecmoExpDao( DbAccess db ) {
		_db = db;
	}
	
	public void updDto( NecmoExpDto dto ) throws Exception {
		try {
			String strSql;
			// The existence check runs before the transaction opens, so it is not part of the
			// write.
			if ( isExistsRecord( dto.getKoshinbi() ) ) {
				strSql = _db.getSql(RES_SQL,"UpdExp");
				_db.beginTran();
				
				SQLiteStatement stmt = _db.getDb().compileStatement( strSql );
				// koshinbi is bound twice, at positions 1 and 4, so UpdExp must take its four
				// parameters in that order.
				stmt.bindString(1,dto.getKoshinbi());
				stmt.bindString(2,dto.getTapFlg());
				stmt.bindString(3,dto.getSwipeFlg());
				stmt.bindString(4,dto.getKoshinbi());
				stmt.execute();
				_db.commit();

				stmt.close();
			}
			else {
				_db.beginTran();
				
				strSql = _db.getSql(RES_SQL,"InsExp");
				SQLiteStatement stmt = _db.getDb().compileStatement( strSql );
				stmt.bindString(1,dto.getKoshinbi());
				stmt.bindString(2,dto.getTapFlg());
				stmt.bindString(3,dto.getSwipeFlg());
				stmt.executeInsert();
				_db.commit();

				stmt.close();
			}
		} 
		catch (IOException exIo) {
			throw exIo;
		}
		catch (SQLException exSql) {
			Log.e("NHI21",exSql.getMessage());
			throw exSql;
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			// Ends the transaction on every path, writing only when commit was reached.
			_db.endTran();
		}
	}

	public NecmoExpDto getDtoFromDay( String strToday ) throws IOException,SQLException,Exception {
		try {
			String strSql = _db.getSql( RES_SQL, "GetExp" );
			
			String[] strBind = { strToday };
			Cursor cur = _db.getDb().rawQuery(strSql, strBind);
			NecmoExpDto dto = new NecmoExpDto();
			
			boolean isEof = cur.moveToFirst();
			// Each row overwrites the same DTO, so the last one wins; with no rows, the DTO is
			// returned as freshly constructed.
			while (isEof) {
				dto.setKoshinbi(cur.getString(0));
				dto.setTapFlg(cur.getString(1));
				dto.setSwipeFlg(cur.getString(2));

				isEof = cur.moveToNext();
			}
			
			cur.close();
			return dto;
		}
		catch (SQLException exSql) {
			Log.e("NHI:getDtoFromDay",exSql.getMessage());
			throw exSql;
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	public boolean isExistsRecord( String strToday ) throws IOException,SQLException,Exception {
		SQLiteStatement stmt = null;
		try {
			String strSql = _db.getSql( RES_SQL, "IsExistsExp" );
			stmt = _db.getDb().compileStatement( strSql );
			stmt.bindString(1, strToday);
			long lngCnt = stmt.simpleQueryForLong();
			// True when the IsExistsExp count for the day is above zero.
			return (lngCnt > 0 ? true : false);
		}
		catch (SQLException exSql) {
			Log.e("NHI:isExistsRecord",exSql.getMessage());
			throw exSql;
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if ( stmt != null ) {
				stmt.close();
			}
		}
	}

}
