/*
 * Writes and reads per-day step counts in an SQLite table through a DbAccess connection, fetching
 * each SQL text by statement name from one XML resource. ins joins the DTO's year, month and day
 * strings into one day key, starts a transaction, uses isCount and delTarget to remove any row
 * already stored for that day, then inserts the new row and commits. endTran sits in a finally
 * block, so it runs whether the insert succeeds or fails. delTarget opens no transaction of its
 * own and joins the caller's when called from ins. getStepHisList turns the rows matching a send
 * flag into StepHisDto objects.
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
import jp.calderen.db.dto.StepHisDto;

/**
 * 
 * 歩数履歴DB
 * <br>
 *
 */
public class StepHisDao {
	/** DB接続 */
	private DbAccess _db = null;
    /**
     * Every statement name used below, such as "InsStepHis" or "SelStepHisCnt", is looked up in
     * this resource.
     */
    private final int RES_SQL = R.xml.step_his_sql;

	/**
	 * 
	 * コンストラクタ
	 * <br>
	 * @param db DB接続
	 */
	public StepHisDao(DbAccess db) {
		this._db = db;
	}
	/**
	 * 
	 * 歩数履歴登録（同日ある場合は削除後登録）
	 * <br>
	 * @param dto DTO
	 * @throws Exception 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public void ins( StepHisDto dto) throws Exception{
		try{
			String strSql = "";
			SQLiteStatement stmt = null;
			//年月日セット
			String strDay = dto.getTargetYear() + dto.getTargetMonth() + dto.getTargetDate();
			//トランザクション開始
			_db.beginTran();
			//既登録確認
			if(isCount(strDay) == true){
				//同日の履歴削除
				delTarget(strDay);
			}
			//歩数履歴登録
			strSql = _db.getSql(RES_SQL, "InsStepHis");
			stmt = _db.getDb().compileStatement(strSql);
			//パラメータセット
			stmt.bindString(1, dto.getTargetYear());		//年
			stmt.bindString(2, dto.getTargetMonth());		//月
			stmt.bindString(3, dto.getTargetDate());		//日
			stmt.bindString(4, dto.getStep());				//歩数
			stmt.bindString(5, dto.getSendFlg());			//送信ﾌﾗｸ゙
			stmt.executeInsert();
			// Commit is reached only after executeInsert returns; if any step throws, the finally
			// block still calls endTran, but no commit has been made.
			_db.commit();
			stmt.close();
		}catch(IOException exIo){
            throw exIo;
		}catch(SQLException exSql){
			Log.e("NHI:InsStepHis", exSql.getMessage());
            throw exSql;
		}catch(Exception ex){
            throw ex;
		}finally{
			//ﾄﾗﾝｻﾞｸｼｮﾝ終了処理
			_db.endTran();
		}
	}

	/**
	 * 
	 * 指定した日付の歩数履歴削除
	 * <br>
	 * @param strDay 指定した日付
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public void delTarget(String strDay) throws IOException, SQLException, Exception {
		try{
			String strSql = "";
			SQLiteStatement stmt = null;
			//歩数履歴削除
			strSql = _db.getSql(RES_SQL, "DelStepHis");
			stmt = _db.getDb().compileStatement(strSql);
			//パラメータセット
			stmt.bindString(1, strDay);			//歩数履歴削除対象日
			stmt.executeInsert();
			stmt.close();
		}catch(SQLException exSql){
			Log.e("NHI:DelStepHis", exSql.getMessage());
            throw exSql;
		}catch(Exception ex){
            throw ex;
		}
	}

	/**
	 * 
	 * 指定の日付を検索して同一年月日の履歴がある場合「true」を返す
	 * <br>
	 * @param strDay 対象年月日
	 * @return 履歴有：true 履歴無：false
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public boolean isCount(String strDay) throws IOException, SQLException, Exception {
		String strSql = "";
		SQLiteStatement stmt = null;
		long lngCount = 0;
		boolean blnFlg = false;
		
		try{
			//同一年月日の歩数履歴検索SQL
			strSql = _db.getSql(RES_SQL, "SelStepHisCnt");
			stmt = _db.getDb().compileStatement(strSql);
			//パラメータセット
			stmt.bindString(1, strDay);
			//カウント取得
			lngCount = stmt.simpleQueryForLong();
			// Any count above zero means that day already has a row, which makes ins delete it
			// before inserting.
			if(lngCount > 0){
				blnFlg = true;
			}
			
		}catch(SQLException exSql){
			Log.e("NHI:SelStepHisCnt", exSql.getMessage());
            throw exSql;
		}catch(Exception ex){
            throw ex;
		}finally{
			// stmt stays null if getSql or compileStatement throws, so only a statement that was
			// compiled gets closed.
			if(stmt != null){
				stmt.close();
			}
		}
		return blnFlg;

	}

	/**
	 * 
	 * 送信フラグを指定して歩数履歴を抽出
	 * <br>
	 * @param strSendFlg 送信フラグ
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws Exception 
	 * @return 取得データリスト
	 */
	public List getStepHisList(String strSendFlg) throws IOException, SQLException, Exception {
		List lst = new ArrayList();
		Cursor cur = null;
		String strSql = "";
		String[] strBind = null;
		boolean isEof = false;
		
		try {
			strSql = _db.getSql(RES_SQL, "SelStepHis");
			//パラメータセット
			strBind = new String[1];
			int i = 0;
			strBind[i++] = strSendFlg;
			cur =_db.getDb().rawQuery(strSql, strBind);
			//検索結果セット
			isEof = cur.moveToFirst();
			
			for (;isEof;){
				StepHisDto dto = new StepHisDto();
				dto.setTargetYear(cur.getString(0));
				dto.setTargetMonth(cur.getString(1));
				dto.setTargetDate(cur.getString(2));
				// Columns are read by position 0 to 3, so the column order of the SelStepHis query
				// must match; the send flag is not read back into the DTO.
				dto.setStep(cur.getString(3));
				
				lst.add(dto);
				
				isEof = cur.moveToNext();
			}
			cur.close();
		}catch(SQLException exSql){
			Log.e("NHI:SelStepHis", exSql.getMessage());
            throw exSql;
		}catch(Exception ex){
            throw ex;
		}
		return lst;
	}
}
