package jp.calderen.db.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 設定DB
 * <br>
 *
 */
public class SettingDao {

	/** ｻｰﾋﾞｽ状態(0-未起動 1-起動中) */
	public static final String SERVICE_STATUS = "SERVICE_STATUS";
	/** センサー感度 */
	public static final String SENSITIVITY = "SENSITIVITY";
	/** センサー感度（初期値) */
	public static final String SENSITIVITY_DEFAULT = "SENSITIVITY_DEFAULT";
	/** 歩幅 */
	public static final String STEPWIDTH = "STEPWIDTH";
	/** パスワード */
	public static final String PASS_WD = "PASS_WD";
	/** ログインID */
	public static final String LOGIN_ID = "LOGIN_ID";
	/** アカウントID */
	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	/** キャラクタ名称 */
	public static final String CHAR_NAME = "CHAR_NAME";
	/** 体重 */
	public static final String WEIGHT = "WEIGHT";
	/** 上限経験値 */
	public static final String EXP = "EXP";
	/** 制限期間（月） */
	public static final String PERIOD_ID = "PERIOD_ID";
	/** 送信フラグ(0-未送信 1-送信済み) */
	public static final String SEND_FLG = "SEND_FLG";
	/** 直近体重 */
	public static final String LAST_WEIGHT = "LAST_WEIGHT";
	/** 直近体重日付 */
	public static final String LAST_WEIGHT_D = "LAST_WEIGHT_D";
	/** 直近体脂肪率 */
	public static final String LAST_FATRATE = "LAST_FATRATE";
	/** 直近体脂肪率日付 */
	public static final String LAST_FATRATE_D = "LAST_FATRATE_D";
	/** 獲得ポイント */
	public static final String OWN_POINT = "OWN_POINT";
	/** 残り目安体重 */
	public static final String REMAINED_WEIGHT = "REMAINED_WEIGHT";
	/** 運動ボーナスポイント */
	public static final String EXERCISE_PT = "EXERCISE_PT";
	/** 食事ボーナスポイント */
	public static final String MEAL_PT = "MEAL_PT";
	/** アルコールポイント */
	public static final String ALCOHOL_PT = "ALCOHOL_PT";
	/** 喫煙ポイント */
	public static final String SMOKING_PT = "SMOKING_PT";
	/** 歯科ポイント */
	public static final String DENTAL_PT = "DENTAL_PT";
	/** アプリ起動日 */
	public static final String LAST_START_DATE = "LAST_START_DATE";
	/** TODAYキータイムスタンプ*/
	public static final String TODAY = "TODAY";
	/** 通知Activity表示有否 */
	public static final String NOTIFICATION_STATUS = "NOTIFICATION_STATUS";
	/** 最終更新日 */
	public static final String LAST_UPD_DATE = "LAST_UPD_DATE";
	/** Gear連携状態 */
	public static final String S2GEAR_COOP_STATUS = "S2GEAR_COOP_STATUS";
	/** GALAXY連携アプリ起動時の経験値化処理実行有無 */
	public static final String S2GEAR_COOP_EXP_FLG = "S2GEAR_COOP_EXP_FLG";
	/** ｳｪｱﾗﾌﾞﾙ未接続通知実施有無 */
	public static final String WEARABLE_NOCONNECT_NOTIFY_FLG = "WEARABLE_NOCONNECT_NOTIFY_FLG";
	/** ｳｪｱﾗﾌﾞﾙ未接続通知実施日時 */
	public static final String WEARABLE_NOCONNECT_NOTIFY_TIME = "WEARABLE_NOCONNECT_NOTIFY_TIME";
	/** 通知再表示フラグ */
	public static final String NOTIFICATION_REDISP_FLG = "NOTIFICATION_REDISP_FLG";
	/** 通知再表示日時 */
	public static final String NOTIFICATION_REDISP_DATE = "NOTIFICATION_REDISP_DATE";
	/** コンテキスト */
	private Context _context;
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 */
		public SettingDao (Context context) {
			_context = context;
			// Runs on every construction. Only keys not yet in the file get defaults, so values
			// the user already saved are kept.
			doInitailize();
		}

		/**
		 * 初期値セット
		 */
		private void doInitailize() {
			//現在日取得
			Date dtToday = new Date();
			// Dates in this file are eight-digit yyyyMMdd strings, so numeric order matches
			// calendar order (setWeight relies on this).
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			String strToday = fmt.format(dtToday);
			
			initPrefFile(SERVICE_STATUS,"0");
			initPrefFile(SENSITIVITY,"50");
			initPrefFile(SENSITIVITY_DEFAULT,"50");
			initPrefFile(STEPWIDTH,"70");
			initPrefFile(PASS_WD,"");
			initPrefFile(LOGIN_ID,"");
			initPrefFile(ACCOUNT_ID,"");
			initPrefFile(CHAR_NAME,"\u30cd\u30af\u30e2");
			initPrefFile(LOGIN_ID,"");
			// Seeds WEIGHT in "date:weight" form with today's date; setWeight replaces it with a
			// weight of the same or a later day.
			initPrefFile(WEIGHT,strToday + ":" + "60.0");
			initPrefFile(EXP,"");
			initPrefFile(PERIOD_ID,"");
			initPrefFile(SEND_FLG,"");
			initPrefFile(LAST_WEIGHT,"");
			initPrefFile(LAST_WEIGHT_D,"");
			initPrefFile(LAST_FATRATE,"");
			initPrefFile(LAST_FATRATE_D,"");
			initPrefFile(NOTIFICATION_STATUS,"0");
			initPrefFile(S2GEAR_COOP_STATUS,"0");
			initPrefFile(S2GEAR_COOP_EXP_FLG,"0");
			initPrefFile(WEARABLE_NOCONNECT_NOTIFY_FLG,"1");
			initPrefFile(WEARABLE_NOCONNECT_NOTIFY_TIME,"");
			initPrefFile(NOTIFICATION_REDISP_FLG,"0");
			initPrefFile(NOTIFICATION_REDISP_DATE,"");
			
		}
		/**
		 * 設定プロパティ初期値セット
		 * @param strCategory 設定したいフィールドの名称
		 * @param strDefaultVal 初期値
		 */
		private void initPrefFile(String strCategory, String strDefaultVal){
			// Every accessor opens the same "Setting" file with MODE_PRIVATE, and all values are
			// stored as strings.
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			//未設定の項目のみ
			if (!pf.contains(strCategory)){
				updCategory(strCategory,strDefaultVal);
			}
			
		}
		/**
		 * 
		 * getter(String value)
		 * <br>
		 * @param strCategory 取得フィールド名
		 * @return String
		 */
		public String getStrValue(String strCategory){
			String strRet = "";
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			if (pf.contains(strCategory)){
				// A missing key returns "", never null.
				strRet = pf.getString(strCategory, "");
			}
			return strRet;
		}
		/**
		 * 
		 * getter(int value)
		 * <br>
		 * @param strCategory 取得フィールド名
		 * @return int
		 */
		public int getIntValue(String strCategory){
			int intRet = 0;
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			String strRet="0";
			if (pf.contains(strCategory)){
				// A missing key reads as "0". An empty or non-numeric value makes parseInt throw,
				// and the catch leaves 0. For example, EXP seeded as "" reads as 0.
				strRet = pf.getString(strCategory, "0");
			}
			try{
				intRet = Integer.parseInt(strRet);
			}catch(Exception e){
			}
			return intRet;
		}
		/**
		 * 
		 * getter(double value)
		 * <br>
		 * @param strCategory 取得フィールド名
		 * @return double
		 */
		public double getDblValue(String strCategory){
			double dblRet = 0D;
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			String strRet="0";
			if (pf.contains(strCategory)){
				strRet = pf.getString(strCategory, "0");
			}
			try{
				// Same fallback as getIntValue: "60.5" gives 60.5, while "" or a missing key gives
				// 0.0.
				dblRet = Double.parseDouble(strRet);
			}catch(Exception e){
			}
			return dblRet;
		}
		/**
		 * 
		 * getter(boolean value)
		 * <br>
		 * @param strCategory 取得フィールド名
		 * @return bool
		 */
		public boolean getBooValue(String strCategory){
			boolean blnRet = false;
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			String strRet="0";
			if (pf.contains(strCategory)){
				strRet = pf.getString(strCategory, "0");
			}
			// Only the exact string "1" is true. "0", "" and "true" all read as false, matching
			// the "1"/"0" that setBooValue writes.
			if(strRet.equals("1")){
				blnRet = true;
			}
			return blnRet;
		}
		/**
		 * 
		 * string型の設定値設定
		 * <br>
		 * @param strCategory 設定項目名
		 * @param strValue 設定値
		 */
		public void setStrValue(String strCategory, String strValue){
			 updCategory(strCategory,strValue);
		}
		/**
		 * 
		 * boolean型の設定値設定
		 * <br>
		 * @param strCategory 設定項目名
		 * @param blnValue 設定値
		 */
		public void setBooValue(String strCategory, boolean blnValue){
			String strValue = "0";
			if(blnValue){
				strValue = "1";
			}
			updCategory(strCategory,strValue);
		}
		/**
		 * 
		 * int型設定値設定
		 * <br>
		 * @param strCategory 設定項目名
		 * @param intValue 設定値
		 */
		public void setIntValue(String strCategory, int intValue){
			String strValue = String.valueOf(intValue);
			updCategory(strCategory,strValue);
		}

		/**
		 * プロパティ項目セット
		 * @param strCategory 設定したいフィールドの名称
		 * @param strValue セットする値
		 */
		private void updCategory(String strCategory, String strValue){
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
		    SharedPreferences.Editor edt = pf.edit();
		    edt.putString(strCategory, strValue);
		    // commit() writes synchronously before returning. Its boolean result is not checked.
		    edt.commit();    
		}
		/**
		 * 
		 * setter(体重 「日付:体重」形式で保存)
		 * <br>
		 * @param strDate 日付(yyyyMMdd)
		 * @param strWeight 体重
		 */
		public void setWeight(String strDate,String strWeight){
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = null;
			String strValue = "";
			if(pf.contains(WEIGHT)){
				//値が新しい場合のみ更新
				String strStored = pf.getString(WEIGHT, "0");
				String[] strStored2 = strStored.split(":");
				// The stored date part must be numeric. Otherwise NumberFormatException reaches
				// the caller, because nothing here catches it.
				long lngSvdDate = Long.parseLong(strStored2[0]);
				long lngDate = Long.parseLong(strDate);
				// An older date is ignored; the same or a later day replaces the stored weight.
				if(lngSvdDate <= lngDate ){
					strValue = strDate + ":" + strWeight;
					edt = pf.edit();
				    edt.putString(WEIGHT, strValue);
				    edt.commit();    
				}
			}else{
				Date dtToday = new Date();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
				// When no WEIGHT key exists, the strDate argument is ignored and today's date is
				// used.
				String strToday = fmt.format(dtToday);
				//体重未保存なら現在日付でセット
				strValue = strToday + ":" + strWeight;
				edt = pf.edit();
			    edt.putString(WEIGHT, strValue);
			    edt.commit();    
			}
		}
		/**
		 * 
		 * setter(体重)
		 * <br>
		 * @param strDate 日付(yyyyMMdd)
		 * @param dblWeight 体重
		 */
		public void setWeight(String strDate,double dblWeight){
			// Formats to one decimal place: 62.37 becomes "62.4" and 5 becomes "5.0".
			DecimalFormat fmt = new DecimalFormat("#0.0");
			String strWeight = fmt.format(dblWeight);
			setWeight(strDate,strWeight);
		}
		/**
		 * 
		 * getter(体重)
		 * <br>
		 * @return 体重
		 */
		public double getWeight(){
			double dblWeight = 0D;
			SharedPreferences pf = _context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
			// A missing key yields "0", which has no ":" part. Index 1 then throws, and the catch
			// returns 0.0. "yyyyMMdd:60.0" returns 60.0.
			String strStored = pf.getString(WEIGHT, "0");
			String[] strStored2 = null;
			try{
				strStored2 = strStored.split(":");
				dblWeight = Double.parseDouble(strStored2[1]);
			}catch(Exception e){
			}
			return dblWeight;
		}
}
