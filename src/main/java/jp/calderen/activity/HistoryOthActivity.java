/*
 * Shows a month-by-month table of daily input status for one of six categories, fetched from the
 * server. Picking a category in the spinner or pressing a month button opens a progress dialog,
 * sets _isInProcess and calls getHistory, which starts an asynchronous Connect task.
 * onTaskComplete then hands the parsed XML to doDispHistory, which rebuilds the table, and closes
 * the dialog. _strDispDay, a yyyy/MM/dd string, is the shared record of the shown month: the
 * buttons move it through _cldCurrent and getDay, and both getHistory and doDispHistory read it
 * back.
 */
package jp.calderen.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.ParseException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.calderen.Connect;
import jp.calderen.Defn;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.parts.ExSpinner;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.DspUtil;
import jp.calderen.util.NetworkUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryOthActivity extends BaseActivity 
{
	/**
	 * FMT_YYYYMMDD both writes and parses _strDispDay. Its parsing is lenient, and doDispHistory
	 * relies on that when a day number runs past the month's end.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat FMT_YYYYMMDD = new SimpleDateFormat("yyyy/MM/dd");
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat FMT_YYYY     = new SimpleDateFormat("yyyy");
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat FMT_MONTH    = new SimpleDateFormat("M 月");
	/**
	 * FMT_WEEK gives the Japanese short weekday name shown in each row's third column.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat FMT_WEEK     = new SimpleDateFormat("EEE", Locale.JAPANESE);
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat FMT_MM       = new SimpleDateFormat("MM");

	/**
	 * The position of each label fixes the category number sent to the server. The first label is
	 * 1, and the sixth, whose status symbols are reversed in doDispHistory, is 6.
	 */
	private String[] STR_ITEMS = {"ウエイト ","エクササイズ ","スマイル ","ヘルシー ","デンタル ","アルコール "};
	/**
	 * True while a request is pending and the progress dialog is up. Every path that ends a
	 * request clears it after dismissProgress; while it stays true, later clicks open no new
	 * dialog.
	 */
	private boolean _isInProcess = false;
	private float   _scale;
	/**
	 * Maps each spinner label, trailing space included, to its category number as a string, "1" to
	 * "6". onCreateDsp fills it, and lookups need the exact label text.
	 */
	private HashMap _spinnerMap = new HashMap();
	private String _strDispDay   = null;
	/**
	 * Category number of the last spinner choice. doDispHistory reads it to decide whether the
	 * status symbols are reversed.
	 */
	private String selectType = null;
	private ProgressDialog progressDialog;
	private ExSpinner _cboHisCategory;
	private Button _btnSettingDateFWD;
	private Button _btnSettingDateRWD;
	private Button _btnSettingDateFWD2;
	private Button _btnSettingDateRWD2;
	private TableLayout _tbl;
	private Calendar _cldCurrent;

    public void onCreateDsp() 
    {
		setContentView(R.layout.history_oth_dsp);

		_cboHisCategory   = (ExSpinner) findViewById(R.id.cboHisCategory   );
		_btnSettingDateFWD = (Button) findViewById(R.id.btnSettingDateFWD );
		_btnSettingDateRWD = (Button) findViewById(R.id.btnSettingDateRWD );
		_btnSettingDateFWD2 = (Button) findViewById(R.id.btnSettingDateFWD2);
		_btnSettingDateRWD2 = (Button) findViewById(R.id.btnSettingDateRWD2);
		_tbl               = (TableLayout) findViewById(R.id.tblStepHis);

		_cboHisCategory.setData(STR_ITEMS);
		
	    for(Integer i = 1; i <= STR_ITEMS.length; i++) 
	    {
	        _spinnerMap.put(STR_ITEMS[i - 1],i.toString());
	    }
	    
		// Runs after setData and the map are filled, because the spinner listener it installs
		// looks labels up in _spinnerMap.
		doInitDsp();
  	}
    
    public void onResume() 
	{
    	super.onResume();
	}

	public void onDestroy() 
	{ 
		super.onDestroy();
	}
	
	/**
	 * Wires the four month buttons and the spinner, then sets _strDispDay to today's date, which
	 * makes the current month the first one requested.
	 */
	@SuppressLint("SimpleDateFormat")
	private void doInitDsp()
	{
		Date now = null;
		
		// 現在時刻取得
		Calendar cldToday = Calendar.getInstance();
		_btnSettingDateFWD.setOnClickListener(new ButtonEvent());
		_btnSettingDateRWD.setOnClickListener(new ButtonEvent());
		_btnSettingDateFWD2.setOnClickListener(new ButtonEvent());
		_btnSettingDateRWD2.setOnClickListener(new ButtonEvent());

		//スピナーイベント設定
		SupinnerEvent();
		
		// カレント設定
		_cldCurrent = (Calendar)cldToday.clone();
		
		now = new Date();
		
 		int intYear  = Integer.valueOf(FMT_YYYY.format(now));
		int intMonth = Integer.valueOf(FMT_MM.format(now));
 		// ButtonEvent resets this calendar before reading it, so only _strDispDay carries the
 		// starting month.
 		_cldCurrent.set(intYear,intMonth,1);
 		
		_strDispDay = FMT_YYYYMMDD.format(now); 
	}
    
	/**
	 * Starts the history request for the month held in _strDispDay and returns true only if the
	 * task was started; ButtonEvent undoes its month change on false. Without connectivity it
	 * shows the connection message and closes the dialog itself, since no onTaskComplete will
	 * follow.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean getHistory(String strHisCategory)
	{
		String strId   = null;
		String strYear = null;
		String strMon  = null;
		Date date      = null;
		
		try 
		{
			if (!NetworkUtil.hasConnectivity(this))
			{
				putMessage(Defn.ERR_CONNECT); // インターネット未接続
				
				if (_isInProcess) 
				{
					dismissProgress();
					_isInProcess = false;
		        }
				
				return false;
			}
			
			strId = getAccountId();

			date = FMT_YYYYMMDD.parse(_strDispDay);
			strYear  = FMT_YYYY.format(date);
			// The month is sent without a leading zero, so 2024/05/10 gives year=2024 and month=5.
			strMon   = new SimpleDateFormat("M").format(date) ;
			
			//Task実行
			new Connect().prepare(this,TaskCode.TASK_HISTORY)
			.execute("getInputHistory?" + 
					 "accountId=" + strId         + 
					 "&year="     + strYear       + 
					 "&month="    + strMon        + 
					 "&dispFlg="  + strHisCategory);
			return true;
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Rebuilds the table from the XML, one row per day taken from elements named inputItem01,
	 * inputItem02 and so on. It also shows a message when statusCd is not "0".
	 */
	@SuppressLint("SimpleDateFormat")
	private void doDispHistory(XmlPullParser xml)
	{
		Integer i = 1;
		String strXml = null;
		Date dateYmd = null;
		Date ymd = null;
		StringBuffer day = null;
		TableRow row = null;
		String strItem = "";
		String min = "0";
		String middle = "1";
		String max = "2";
		String strValue = null;
		String elementName = null;
		String strDate = null;

		try 
		{
			_scale = Settings.System.getFloat(getContentResolver(),
	                Settings.System.FONT_SCALE, 1f);
			
			_tbl.removeAllViews();
			
			dateYmd = FMT_YYYYMMDD.parse(_strDispDay);
			// Status values "2", "1" and "0" normally show ◎, ○ and △. For category 6 the outer
			// two swap, so "0" shows ◎ and "2" shows △.
			if("6".equals(selectType))
			{
				min  = "2";
				max  = "0";
			}

			int eventType = xml.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) 
	        {
	        	// i is the next expected day and rises only when that day's element is found. Day
	        	// elements must therefore arrive in order, and one missing day stops all later
	        	// rows.
	        	if(i < 10) 
				{
	        		strDate = "0" + i.toString();
				}
				else
				{
					strDate = i.toString();
				}
	        	
	        	// Builds the date for day i in the shown month. Past the month's end the lenient
	        	// parse rolls over, for example 2024/02/30 becomes March 1, so the month check
	        	// below stops adding rows.
	        	ymd = FMT_YYYYMMDD.parse(new SimpleDateFormat("yyyy/MM").format(dateYmd) + "/" + strDate);
	        	elementName=xml.getName();

	        	if (eventType == XmlPullParser.START_TAG) 
	        	{
					if (FMT_MM.format(ymd).equals(FMT_MM.format(dateYmd)))
					{
						row = new TableRow(this);
		                row.setGravity(Gravity.CENTER);

		                // 1行づつ表示
   	            		if(elementName.equals("inputItem" + strDate))
   	            		{


			                //年月
			                addNewLbl(row,FMT_MONTH.format(dateYmd), 53, Gravity.RIGHT,   i, 0);
			    			//日
			                day = new StringBuffer(i.toString());
			                day.append(" 日");
   	            			addNewLbl(row, day.toString()              ,47, Gravity.RIGHT,   i, 4);
			                //曜日
   	            			addNewLbl(row, FMT_WEEK.format(ymd)          , 40, Gravity.CENTER, i, 4);
		   	            	//入力状況
   	            			strXml = xml.nextText();
   	            			// An empty or unrecognised value leaves the status cell blank.
   	            			strItem = "";
   	            			if(strXml != null)
   	            			{
   	            				if(strXml.equals(max))
   	            				{
   	            					strItem  = "◎";
   	            				}
   	            				else if(strXml.equals(middle))
   	            				{
   	            					strItem  = "○";
   	            				}
   	            				else if(strXml.equals(min))
   	            				{
   	            					strItem  = "△";
   	            				}
   	            			}
   	            			
			                addNewLbl(row, strItem         , 90, Gravity.CENTER, i, 0);
		            		i++;
		            		
		            		_tbl.addView(row);
   	            		}
					}
				
					// statusCd is checked apart from the day rows, so it may appear anywhere in
					// the reply.
					if(elementName.equals("statusCd"))
        			{
        				strValue = xml.nextText();
        				if(!"0".equals(strValue))
        				{
        					putMessage(strValue);
        				}
        			}
	        	}
	            eventType = xml.next();
	        }
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
			// Parse and read errors show the generic error dialog through putMessage(null).
			putMessage(null);
		} catch (IOException e) {
			e.printStackTrace();
			putMessage(null);
		} catch (Exception e) {
			System.out.println(e.toString());
			putMessage(null);
		}
	}
	
	private void putMessage(String strStatusCd)
	{
		// "201" gives E05001, Defn.ERR_CONNECT gives E0Z002, and anything else, null included,
		// gives E0Z001. The OK listener ignores the click.
		if ("201".equals(strStatusCd)) 
        {
        	super.showMsg("E05001",listenOkOnly);
        }
		else if(Defn.ERR_CONNECT.equals(strStatusCd))
		{
			super.showMsg("E0Z002",listenOkOnly); // インターネット未接続
		}
		else
		{
        	super.showMsg("E0Z001",listenOkOnly);
        }
	}
	
	public void onTaskComplete(Object result, TaskCode code) 
    {
		// A null result skips the table update, but the dialog is closed in both cases.
		if(result != null)
		{
			switch(code) 
			{
			case TASK_HISTORY: // 一覧取得処理
				XmlPullParser xml = (XmlPullParser) result;
				doDispHistory(xml);
				break;
			default:
				break;
			} 
		}
		
		if (_isInProcess) 
        {
			dismissProgress();
			_isInProcess = false;
        }
	
	}
	
	//テーブル作成
	private void addNewLbl(TableRow row,String strText, int intWidth, int intGravity, int cnt, int rMargin) 
	{
		String strColor = "#f1f1f1";
		
		// The colour follows the parity of cnt, the day number: odd days get #929be0 and even days
		// #f1f1f1.
		if ((cnt & 1) == 0) 
		{
			strColor = "#f1f1f1";
		}
		else
		{
			strColor = "#929be0";
		}
		
        TextView lblNew = new TextView(this);
        
        lblNew.setGravity(intGravity);
        lblNew.setText(strText);
        lblNew.setBackgroundColor(Color.parseColor(strColor));
        // Dividing by the system font scale offsets it. For example, a scale of 1.25 gives 13.6,
        // which is drawn at about the size 17 gives at scale 1.
        lblNew.setTextSize(17.0f / _scale);
        lblNew.setTextColor(Color.parseColor("#1d1da1"));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // The width is given in dp and converted to pixels, while rightMargin and bottomMargin are
        // raw pixels.
        params.width = DspUtil.toDpToPx(this, intWidth);
        params.rightMargin = rMargin;
        params.bottomMargin = 4;
        row.addView(lblNew, params);
	}
	
	// /**
	// * このリスナは何もしないです。
	// */
	private DspMsgBase.DialogListener listenOkOnly = new DspMsgBase.DialogListener() 
	{

		public void onOkClick() 
		{
			// 何も処理しない
		}

		public void onCancelClick() 
		{
			// 何も処理しない
		}
	};
	
	/**
	 * Each selection opens the dialog if none is up, records the category in selectType and
	 * requests the month held in _strDispDay.
	 */
	private void SupinnerEvent() 
	{
		_cboHisCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				int selectPosition = position;
				String item = null;

				if (!_isInProcess) 
		        {
					showProgress();
		            _isInProcess = true;
		        }
				
				item           = (String) _cboHisCategory.getItemAtPosition(selectPosition);
				selectType     = (String) _spinnerMap.get(item);	

				//入力履歴取得
				getHistory(selectType);
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});
	}

	/**
	 * Returns the category number of the current spinner item. ButtonEvent uses it to reload the
	 * same category for the new month.
	 */
	private String getSpinner()
	{
		String item = (String) _cboHisCategory.getSelectedItem();
		return (String) _spinnerMap.get(item);
	}

	/**
	 * 設定よりアカウントIDを取得します。
	 * @return　アカウントID
	 */
	private String getAccountId() 
	{
		SettingDao dao = new SettingDao(this);
		return dao.getStrValue("ACCOUNT_ID");
	}
	
	/**
	 * Writes _cldCurrent back into _strDispDay with month and day zero-padded. The month field
	 * counts from zero, so index 6 with date 1 in 2024 gives 2024/06/01.
	 */
	private void getDay()
	{
		Integer intYear  = _cldCurrent.get(Calendar.YEAR);
		Integer intMonth = _cldCurrent.get(Calendar.MONTH);
		Integer intDate  = _cldCurrent.get(Calendar.DATE);
		
		String strMonth = null;
		String strDay  = null;
		
		if(intMonth < 10)
		{
			strMonth = "0" + intMonth.toString();
		}
		else
		{
			strMonth = intMonth.toString();
		}
		
		if(intDate < 10)
		{
			strDay = "0" + intDate.toString();
		}
		else
		{
			strDay = intDate.toString();
		}

		_strDispDay = intYear.toString() + "/" + strMonth + "/" + strDay;
	}
	
	/**
	 * Each call creates a new non-cancellable dialog, and dismissProgress closes only the latest
	 * one. That is why callers check _isInProcess before showing it.
	 */
	public void showProgress()
	{
		progressDialog = new ProgressDialog(this); 
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_mes_get_deta));
		progressDialog.setCancelable(false); 
		progressDialog.show();	
	}

	/**
	 * Needs a prior showProgress call, since progressDialog is null until then.
	 */
	public void dismissProgress()
	{
		progressDialog.dismiss();
	}
	
	// /**
	// * 日付変更
	// */
	private class ButtonEvent implements View.OnClickListener 
	{

		/**
		 * The RWD buttons move the shown month forward and the others move it back. If getHistory
		 * returns false the move is undone, so _strDispDay stays on the month the table shows.
		 */
		@SuppressLint("SimpleDateFormat")
		public void onClick(View v) 
		{
			Date dateYmd = null;
			int  intYear  = 0;
			int  intMonth = 0;
			
			if (!_isInProcess) 
	        {
				showProgress();
				_isInProcess = true;
	        }
			
			try {
					dateYmd = FMT_YYYYMMDD.parse(_strDispDay);
					
			 		intYear  = Integer.valueOf(FMT_YYYY.format(dateYmd));
					intMonth = Integer.valueOf(FMT_MM.format(dateYmd));

			 		// FMT_MM counts months from 1 but Calendar counts from 0, so 2024/05/10 sets
			 		// June 1. Adding one then gives index 6, and getDay writes 2024/06/01;
			 		// subtracting one gives 2024/04/01.
			 		_cldCurrent.set(intYear,intMonth,1);

					if (v.getId() == R.id.btnSettingDateRWD ||
						v.getId() == R.id.btnSettingDateRWD2) 
					{
						// 一月進める
						_cldCurrent.add(Calendar.MONTH, 1);
						getDay();
						//一覧取得
						if(!getHistory(getSpinner()))
						{
							// 一月戻す
							_cldCurrent.add(Calendar.MONTH, -1);
							getDay();

						}
					}
					else
					{
						// 一月戻す
						_cldCurrent.add(Calendar.MONTH, -1);
						getDay();

						//一覧取得
						if(!getHistory(getSpinner()))
						{
							// 一月進める
							_cldCurrent.add(Calendar.MONTH, 1);
							getDay();
						}
					}
			} 
			catch (java.text.ParseException e) 
			{
				// An unparsable _strDispDay ends the click with the dialog closed and no request
				// sent.
				if (_isInProcess) 
				{
					dismissProgress();
					_isInProcess = false;
				}
				
				e.printStackTrace();
			}
		}
	}

}
