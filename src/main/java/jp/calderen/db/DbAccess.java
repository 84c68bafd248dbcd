/*
 * Opens or creates the app's SQLite database and gives the DAOs one shared writable connection,
 * plus helpers around it. When the database is first created, the helper runs every text node of
 * an XML resource as a creation statement inside one transaction. After that, DAOs load named
 * statements from their own XML resources through getSql and compile them against getDb. They wrap
 * writes in beginTran, commit and endTran, called in that order.
 */
package jp.calderen.db;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import jp.calderen.R;

/**
 * DBアクセス共通モジュール。
 */
public class DbAccess {
	// DB名
	private static final String DB_NAME = "NHI21";
	// DBバージョン
	private static final int DB_VER = 1;

	/**
	 * Single connection opened in the constructor and shared by every caller, so a transaction
	 * begun by one DAO also covers statements run by another.
	 */
	private SQLiteDatabase _db;
	private Context _context;

	/**
	 * DBヘルパークラス。
	 */
	public class DbHelper extends SQLiteOpenHelper {

		/*---------------------------------------------------------------
	     * コンストラクタ。
	     *---------------------------------------------------------------*/
		public DbHelper(Context context) {
			// Version is fixed at 1, and onUpgrade does nothing, so raising DB_VER would change no
			// tables.
			super(context, DB_NAME, null, DB_VER);
		}

		/**
		 * Runs only when the database does not exist yet; endTransaction rolls back unless
		 * setTransactionSuccessful was reached, so a failing statement leaves no partial schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) throws SQLException {
			// トランザクション開始
			db.beginTransaction();
			try {
				// テーブル作成用SQL取得
				ArrayList<String> arlSql = getSql(R.xml.create_tbl_sql);
				for (String strSql : arlSql) {
					db.execSQL(strSql);
				}
				// コミット
				db.setTransactionSuccessful();
			} catch (SQLException exSql) {
				Log.e(DB_NAME, exSql.getMessage());
				throw exSql;
			} catch (Exception ex) {
				throw new SQLException(ex.getMessage());
			} finally {
				// トランザクション終了
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	};

	/**
	 * コンストラクタ。
	 * @param context
	 */
	public DbAccess(Context context) {
		// Must be set before getWritableDatabase below, because that call can trigger onCreate,
		// which reads resources through this context.
		_context = context;
		DbHelper dbHelper = new DbHelper(context);
		_db = dbHelper.getWritableDatabase();
	}

	/**
	 * SQL文実行
	 * @param arlSql 実行SQL文リスト
	 * @throws Exception 
	 */
	public void execSql(ArrayList<String> arlSql) throws Exception {
		// Statements run one by one with no transaction of their own; if one fails, those before
		// it stay applied unless the caller opened one with beginTran.
		try {
			for (String strSql : arlSql) {
				_db.execSQL(strSql);
			}
		} catch (SQLException e) {
			Log.e(DB_NAME, e.getMessage());
			// Rethrown as a plain Exception carrying only the message, so callers cannot catch
			// SQLException specifically.
			throw new Exception(e.getMessage());
		} catch (Exception ex) {
			Log.e(DB_NAME, ex.getMessage());
			throw new Exception(ex.getMessage());
		}

	}

	/**
	 * SQL文取得
	 * @param intSqlRes xmlResourceParserリソースID
	 * @return SQL文リスト
	 * @throws Exception
	 */
	public ArrayList<String> getSql(int intSqlRes) throws Exception {
		Resources res;
		XmlResourceParser xpp;

		ArrayList<String> arlSql = new ArrayList<String>();

		try {
			res = _context.getResources();
			xpp = res.getXml(intSqlRes);

			// Skips the document start; the loop then visits every later event and keeps only text
			// nodes.
			xpp.next();
			for (int EventType = xpp.getEventType(); EventType != XmlPullParser.END_DOCUMENT; EventType = xpp.next()) {
				switch (EventType) {
				case XmlPullParser.TEXT:
					// Each text node becomes its own entry with tabs removed, e.g. "\tCREATE TABLE
					// t (a)" gives "CREATE TABLE t (a)".
					String strSql = xpp.getText().replace("\t", "");
					arlSql.add(strSql);
					break;
				}
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, so the caller gets the statements read before the
			// failure, or an empty list.
			Log.e(DB_NAME + ":Sql", e.getMessage());
		}
		return arlSql;
	}

	/**
	 * Returns the text of the first sql element whose first attribute equals strKey; only the
	 * attribute's position is checked, not its name. Returns an empty string when nothing matches
	 * or parsing fails.
	 */
	public String getSql(int intSqlRes, String strKey) {
		Resources res;
		XmlResourceParser xpp;
		String strSql = "";

		try {
			res = _context.getResources();
			xpp = res.getXml(intSqlRes);

			boolean isExistsCode = false;
			xpp.next();
			for (int EventType = xpp.getEventType(); EventType != XmlPullParser.END_DOCUMENT; EventType = xpp.next()) {
				switch (EventType) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("sql")) {
						if (xpp.getAttributeCount() > 0) {
							if (xpp.getAttributeValue(0).equals(strKey)) {
								isExistsCode = true;
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (isExistsCode) {
						// Returns at the first text after a match, so a later element with the
						// same key is never read.
						strSql += xpp.getText();
						xpp.close();
						return strSql;
					}
					isExistsCode = false;
					break;
				}
			}
			xpp.close();
		} catch (Exception e) {
			Log.e(DB_NAME + ":Sql", e.getMessage());
		}

		return strSql;
	}

	/**
	 * ファイル読み込み
	 * @param isr 
	 * @return ファイル内容
	 * @throws IOException ファイルI/Oエラー
	 */
	private String readFile(InputStream isr) throws IOException {
		// Trims each line, drops blank ones and ends kept lines with a newline; e.g. "  SELECT 1
		// ", "" and "FROM t" give "SELECT 1\nFROM t\n".
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(isr, "UTF-8"));

			// ファイルを読み込む
			StringBuilder sb = new StringBuilder();
			String str;
			while ((str = br.readLine()) != null) {
				str = str.trim();
				if ((str.trim()).length() > 0) {
					sb.append(str.trim() + "\n");
				}
			}
			return sb.toString();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * DB接続を取得。
	 * @return
	 */
	public SQLiteDatabase getDb() {
		return _db;
	}

	/**
	 * SQLトランザクション開始
	 */
	public void beginTran() {
		// Transactions nest; an inner one ended without commit makes the outermost one roll back.
		_db.beginTransaction();
	}

	/**
	 * SQLコミット
	 */
	public void commit() {
		_db.setTransactionSuccessful();
	}

	/**
	 * SQLトランザクション終了
	 */
	public void endTran() {
		// Writes only if commit was called since the matching beginTran, otherwise rolls back;
		// call it once per beginTran, usually in finally.
		_db.endTransaction();
	}

	/**
	 * SQLステートメント作成
	 * @param strSql SQL文
	 * @return SQLステートメント
	 * @throws SQLiteException SQLエラー
	 */
	public SQLiteStatement crtStmt(String strSql) throws SQLiteException {
		return _db.compileStatement(strSql);
	}

	/**
	 * SQL接続を閉じる。
	 */
	public void close() {
		_db.close();
	}

	public void executeSql(String strSql) throws SQLiteException {
		// Unlike execSql, lets SQLiteException propagate unchanged.
		_db.execSQL(strSql);
	}

}
