/*
 * Shows a week of daily step counts fetched from a server, newest day first, and lets the user
 * register a step count for one day inside that week. Each resume anchors the week on yesterday
 * and calls getHistory, which starts a Connect request; the answer comes back through
 * onTaskComplete, and doDispHistory parses it into rows that setTable draws. Tapping a row copies
 * its month, day and steps into the edit fields, and the edit button runs ChkAndUpdate on a new
 * thread, which validates the input against the shown week and then calls setHosuApi. With a
 * connection, setHosuApi sends regiSteps, and a success reloads the history; without one, it
 * stores the entry through StepHisDao and starts SvcStepHis. The fields _cldCurrent, _strYear and
 * _isInProcess are shared across these paths, and _strYear is set only by chkInput, so validation
 * must run before either registration path reads it.
 */
package jp.calderen.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.ParseException;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.calderen.Connect;
import jp.calderen.Defn;
import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dao.StepHisDao;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.service.SvcStepHis;
import jp.calderen.util.DspMsgBase;
import jp.calderen.util.DspUtil;
import jp.calderen.util.NetworkUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 歩数実績画面Activity.
 *
 */
@SuppressLint("SimpleDateFormat")
public class StepHisActivity extends BaseActivity {

    /** 処理中フラグ */
    private boolean _isInProcess = false;

    /** 入力月 */
    private TextView _txtMM;
    /**
     * Day field of the edit area, limited to two characters in doInitDsp and filled by tapping a
     * table row.
     */
    private TextView _txtDD;
    /** 歩数 */
    private TextView _txtSteps;

    /**
     * Starts a ChkAndUpdate thread, which validates the input and then registers it.
     */
    private Button _btnEdit;
    /**
     * Rebuilt by setTable for each parsed history response, newest day in the first row.
     */
    private TableLayout _tbl;
    /**
     * Moves the shown week seven days later.
     */
    private Button _btnFF;
    /**
     * Moves the shown week seven days earlier.
     */
    private Button _btnRWD;

    /**
     * サービス.
     */
    private SvcStepHis _svc;

    /**
     * カレンダークラス.
     */
    private Calendar _cldCurrent;

    /**
     * 表示年.
     */
    private String _strYear;
    /**
     * Gives the year parameter of the history request in getHistory.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat FMT_YYYY = new SimpleDateFormat("yyyy");
    /**
     * Parses the zero-padded yyyy/MM/dd string that getHistory builds from _cldCurrent.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat FMT_YYYYMMDD = new SimpleDateFormat("yyyy/MM/dd");

    /** Progress Dialog. */
    private ProgressDialog progressDialog;

    /** フォントサイズ */
    private float _scale;

    /**
     * 画面が生成された時にコールされます。
     */
    @Override
    public void onCreateDsp() {

        // キーボードを非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 画面の作成
        setContentView(R.layout.history_dsp);

        // These views are bound once per creation; doInitDsp then attaches listeners and filters
        // to them on each resume.
        this._txtMM     = (TextView)    findViewById(R.id.txtMM);
        this._txtDD     = (TextView)    findViewById(R.id.txtDD);
        this._txtSteps  = (TextView)    findViewById(R.id.txtStep);
        this._tbl       = (TableLayout) findViewById(R.id.tblStepHis);
        this._btnEdit   = (Button)      findViewById(R.id.btnEditStepHistory);
        this._btnFF     = (Button)      findViewById(R.id.btnStepHisFwd);
        this._btnRWD    = (Button)      findViewById(R.id.btnStepHisRwd);

        this.setViewAllTextSize(findViewById(R.id.StepHisLayout));
    }

    /**
     * 画面が終了する時にコールされます。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * 画面が表示された時にコールされます。
     */
    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back to the screen resets the week to end
        // yesterday and clears the edit fields.
        doInitDsp();

    }


    /**
     * 初期処理
     */
    private void doInitDsp() {
        // The dialog and flag are raised before the request so that either onTaskComplete or the
        // no-connection branch of getHistory can close the dialog.
        showProgress();
        _isInProcess = true;

        // 本日の日付を取得
        Calendar cldToday = Calendar.getInstance();
        // _cldCurrent is the newest day of the shown week. getHistory, doDispHistory and chkInput
        // read it, and the week buttons move it by seven days.
        _cldCurrent =(Calendar) cldToday.clone();

        // 当日が表示されないように１日前の日付で設定する。
        int intYear =  _cldCurrent.get(Calendar.YEAR);
        int intMonth = _cldCurrent.get(Calendar.MONTH);
        int intDate =  _cldCurrent.get(Calendar.DATE);
        // Stepping back one day lets Calendar roll over month and year, so the first day of a
        // month becomes the last day of the month before.
        _cldCurrent.set(intYear, intMonth,intDate);
        _cldCurrent.add(Calendar.DATE, -1);

        // All three buttons share one ButtonEvent logic, which dispatches on the view id.
        this._btnEdit.setOnClickListener(new ButtonEvent());
        this._btnFF.setOnClickListener(new ButtonEvent());
        this._btnRWD.setOnClickListener(new ButtonEvent());

        // 入力エリアクリア
        this.doClrEditInput();

        // Month and day accept at most two characters and steps at most five, the same limit that
        // chkInput checks again.
        InputFilter[] fil ={new InputFilter.LengthFilter(2)};

        _txtDD.setFilters(fil);
        _txtMM.setFilters(fil);

        InputFilter[] fil2 ={new InputFilter.LengthFilter(5)};
        this._txtSteps.setFilters(fil2);

        // 歩数履歴取得
        this.getHistory();
    }


    /**
     * 歩数取得処理
     *
     * @return スレッドを呼び出す場合、true、呼び出さなかった場合、false
     */
    @SuppressLint("SimpleDateFormat")
    private boolean getHistory() {

        try {
            // Without a connection, putMessage maps ERR_CONNECT to message E0Z002 and no request
            // is made.
            if (!NetworkUtil.hasConnectivity(this)) {
                // 「通信エラーの場合」
                // エラー画面表示
                putMessage(Defn.ERR_CONNECT, false);
                if (_isInProcess) {
                    dismissProgress();
                }
                // Returning false makes the week buttons undo their seven-day shift.
                return false;
            }

            // The account id is read from the local settings under the key ACCOUNT_ID.
            String strId = new SettingDao(this).getStrValue("ACCOUNT_ID");
            Integer intYear = _cldCurrent.get(Calendar.YEAR);
            // Calendar months are zero-based, so one is added to get the month number people use.
            Integer intMonth = _cldCurrent.get(Calendar.MONTH) + 1;
            Integer intDate  = _cldCurrent.get(Calendar.DATE);
            String  strCldMonth = "";
            String  strCldDate = "";

            // 月を0年埋めする。
            if(intMonth < 10){
                strCldMonth = "0" + intMonth.toString();
            }else{
                strCldMonth = intMonth.toString();
            }

            // 日を0年埋めする。
            if(intDate < 10){
                strCldDate = "0" + intDate.toString();
            }else{
                strCldDate = intDate.toString();
            }

            // Month 3 and day 5 give yyyy/03/05 here.
            String strCldDay = intYear.toString() + "/" + strCldMonth + "/" + strCldDate;

            // The string is parsed back to a Date and then formatted with M and d, which drops the
            // zero padding, so the request carries month=3&day=5.
            Date date = FMT_YYYYMMDD.parse(strCldDay);

            String strYear = FMT_YYYY.format(date);
            String strMon = new SimpleDateFormat("M").format(date);
            String strDate = new SimpleDateFormat("d").format(date);

            // 非同期タスク
            Connect conn = new Connect();
            // The query names the newest day of the week. The response arrives later in
            // onTaskComplete under TASK_HOSU_JISSEKI_GET, so true only means the request was
            // started.
            conn.prepare(StepHisActivity.this, TaskCode.TASK_HOSU_JISSEKI_GET).execute("getStepsRecord"
                    + "?accountId=" + strId + "&year=" + strYear + "&month=" + strMon + "&day=" + strDate);

            return true;

        } catch (android.net.ParseException e) {
            e.printStackTrace();
            return false;
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void onTaskComplete(Object result, TaskCode code) {

        // A null result skips both branches but still closes the progress dialog below.
        if (result != null) {

            switch (code) {
            // 「歩数履歴取得」の場合
            case TASK_HOSU_JISSEKI_GET:

                XmlPullParser xml = (XmlPullParser) result;

                // 歩数履歴表示
                doDispHistory(xml);
                break;

            // 「歩幅登録」の場合
            case TASK_HOHABA_SET:

                XmlPullParser xml2 = (XmlPullParser) result;
                // When statusCd is 0, the history is fetched again so the table shows the new
                // value. Because _isInProcess is cleared below, the completion of that reload does
                // not dismiss the dialog a second time.
                if (setHosu(xml2)) {
                    getHistory();
                }
                break;

            default:
                break;
            }
        }

        // Closes the dialog raised by doInitDsp or by a button press, and clears the flag so later
        // completions do not close it again.
        if (_isInProcess) {
            // ダイアログを閉じる
            dismissProgress();
            _isInProcess = false;
        }

    }

    /**
     * 取得したXMLパースを行う。
     * <p>
     * <br />
     * @param xml
     *            XmlPullParser XmlPullParserオブジェクト
     */
    public void doDispHistory(XmlPullParser xml) {

        try {
            int eventType;
            eventType = xml.getEventType();
            String strStepCnt = "steps";

            // 日にちを初期化する
            Integer i = 1;

            // 表示開始日を設定
            Calendar cldToday = Calendar.getInstance();
            // cld starts on the newest day of the week and goes back one day for each element it
            // matches, so steps1, steps2 and steps3 are labelled with the newest day, the day
            // before it, and two days before it.
            Calendar cld = (Calendar) cldToday.clone();

            int intYear =  _cldCurrent.get(Calendar.YEAR);
            int intMonth = _cldCurrent.get(Calendar.MONTH);
            int intDate =  _cldCurrent.get(Calendar.DATE);
            cld.set(intYear, intMonth,intDate);

            // 変数設定
            List<Map<String, String>> resultArray = new ArrayList<Map<String, String>>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementName = xml.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    Map<String, String> addMap = new HashMap<String, String>();
                    // Only the next expected name, stepsN for the current i, matches. If one
                    // number is missing, i stops advancing and the later elements are not shown.
                    if (elementName.equals(strStepCnt + i.toString())) {
                        Date date = cld.getTime();
                        addMap.put("month", new SimpleDateFormat("M 月").format(date));
                        addMap.put("day", new SimpleDateFormat("d 日").format(date));

                        String strHosu = xml.nextText();
                        // An empty count is shown as 0, followed by the 歩 suffix.
                        addMap.put("hosu", ("".equals(strHosu) ? "0" : strHosu) + "歩");

                        resultArray.add(addMap);
                        i++;
                        cld.add(Calendar.DATE, -1);
                    }

                    // A non-zero status is passed with isFlg true, so putMessage stays silent for
                    // 199 and shows a message for the other codes.
                    if (elementName.equals("statusCd")) {
                        String strValue = xml.nextText();
                        if (!"0".equals(strValue)) {
                            putMessage(strValue, true);
                        }
                    }

                }
                eventType = xml.next();
            }
            // The table is replaced only if parsing reaches the end of the document; any exception
            // leaves the previous rows in place.
            setTable(resultArray);
        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (Exception e) {

            System.out.println(e.toString());

        }
    }

    /**
     * テーブル設定
     *
     * @param list
     *            テーブルを設定するリスト
     */
    public void setTable(List<Map<String, String>> list) {

        // Removes the previous week's rows before the new rows are added.
        _tbl.removeAllViews();
        Integer cnt = 1;

        // The system font scale divides the 17 sp label size in addNewLbl, so the text renders at
        // about the same size at any scale; a scale of 1.3 gives about 13.08 sp.
        _scale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1);

        for (Map<String, String> resultMap : list) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER);
            row.setOnClickListener(listTap);

            // The labels are added in the order month, day, steps, and listTap reads them back by
            // that child index. The widths are in dp, and lblCnt 1 to 3 forms part of each label's
            // id.
            this.addNewLbl(row, resultMap.get("month"), 60, Gravity.RIGHT, cnt, 1, 0);

            this.addNewLbl(row, resultMap.get("day"), 47, Gravity.RIGHT, cnt, 2, 4);

            this.addNewLbl(row, resultMap.get("hosu"), 140, Gravity.CENTER, cnt, 3, 0);

            _tbl.addView(row);
            cnt++;
        }
    }

    /**
     * クリック時の処理
     */
    private View.OnClickListener listTap = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Relies on setTable's child order: 0 is the month, 1 the day and 2 the steps.
            TableRow tapRow = (TableRow) v;
            TextView month = (TextView) tapRow.getChildAt(0);
            TextView day   = (TextView) tapRow.getChildAt(1);
            TextView hosu  = (TextView) tapRow.getChildAt(2);

            String strMonth = month.getText().toString();
            strMonth = strMonth.replace("月", "");
            // Removes half-width and full-width spaces left after dropping the 月 suffix, so the
            // label "3 月" becomes "3".
            strMonth = strMonth.replaceAll("[ 　]", "");

            _txtMM.setText(strMonth);

            String strDay = day.getText().toString();
            strDay = strDay.replace("日", "");
            strDay = strDay.replaceAll("[ 　]", "");

            _txtDD.setText(strDay);

            String strHosu = hosu.getText().toString();
            strHosu = strHosu.replace("歩", "");
            // The same stripping turns a label such as "1234歩" into "1234" for the steps field.
            strHosu = strHosu.replaceAll("[ 　]", "");

            _txtSteps.setText(strHosu);
        }
    };


    /**
     * 歩数登録処理
     *
     * @return trueの場合 スレッドを呼び出す。　falseの場合、スレッドを呼び出さない
     */
    private boolean setHosuApi() {

        try {
            // With no connection the entry is saved locally and this method returns false, so the
            // caller closes the dialog because no response will come.
            boolean isConnectivity = NetworkUtil.hasConnectivity(this);
            if (!isConnectivity) {
                // テーブルを登録
                insStepHis(isConnectivity);
                // 「通信エラーの場合」
                // 常駐処理を呼び出す
                _svc = new SvcStepHis();
                // Starts the resident service from a background thread through ThSvcOn.
                Thread th = new ThSvcOn();
                th.start();

                // 通信エラーのため、ステップテーブルに書き込みました。
                super.showMsg("E0Z003", this.listenOkOnly);

            } else {

                String strId = new SettingDao(this).getStrValue("ACCOUNT_ID");
                // Integer.valueOf removes leading zeros, so "05" is sent as 5.
                String strMM = Integer.valueOf(_txtMM.getText().toString()).toString();
                String strDD = Integer.valueOf(_txtDD.getText().toString()).toString();
                String strSteps = Integer.valueOf(_txtSteps.getText().toString()).toString();

                // 非同期タスク
                Connect conn = new Connect();
                // _strYear comes from chkInput, which must have succeeded before this call. The
                // response arrives in onTaskComplete as TASK_HOHABA_SET.
                conn.prepare(StepHisActivity.this, TaskCode.TASK_HOHABA_SET).execute("regiSteps" + "?accountId="
                        + strId + "&year=" + _strYear + "&month=" + strMM + "&day=" + strDD + "&steps=" + strSteps
                        + "&autoFlg=0");

                return true;
            }

        } catch (android.net.ParseException e) {
            e.printStackTrace();
            return false;
        }

        // Reached after the offline save, so ChkAndUpdate closes the dialog.
        return false;
    }

    /**
     * ステップ登録
     *
     * @param isAPI
     *            APIの起動
     */
    private void insStepHis(boolean isAPI) {

        try {
            DbAccess db = new DbAccess(this);

            final String strMM = _txtMM.getText().toString().trim();
            final String strDD = _txtDD.getText().toString().trim();
            // Steps are normalised through Integer, while month and day are stored trimmed but as
            // typed.
            final String strSteps = Integer.valueOf(_txtSteps.getText().toString()).toString();

            StepHisDto dto = new StepHisDto();

            dto.setTargetYear(_strYear);
            dto.setTargetMonth(strMM);
            dto.setTargetDate(strDD);
            dto.setStep(strSteps);
            // The only caller passes false, the connectivity result, so these offline entries get
            // sendFlg "1".
            dto.setSendFlg(isAPI ? "0":"1");

            StepHisDao dao = new StepHisDao(db);

            // Any failure while writing is caught below, and the offline message is still shown
            // afterwards.
            dao.ins(dto);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * エラーチェック処理
     *
     * @param xml
     *            XmlPullParser XmlPullParserオブジェクト
     *
     * @return 正常の場合、true エラーの場合、false
     */
    private boolean setHosu(XmlPullParser xml) {

        boolean isChk = false;

        try {
            int eventType;
            eventType = xml.getEventType();
            // With no statusCd element (a server error), the result counts as failure.
            String strStatusCd = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementName = xml.getName();
                if (eventType == XmlPullParser.START_TAG) {

                    if (elementName.equals("statusCd")) {
                        // If statusCd appears more than once, the last value is kept.
                        strStatusCd = xml.nextText();
                    }
                }

                eventType = xml.next();
            }
            // isFlg is false here, so status 0 shows the success message and 199 shows the generic
            // failure message.
            putMessage(strStatusCd, false);

            if (strStatusCd.equals("0")) {
                isChk = true;
            } else {
                isChk = false;
            }

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (Exception e) {

            System.out.println(e.toString());

        }

        // Stays false on any parse or I/O exception, so no reload happens.
        return isChk;
    }



    /** ダイアログリスナー. */
    private DspMsgBase.DialogListener listenOkOnly = new DspMsgBase.DialogListener() {

        // The OK and cancel handlers do nothing, so every message shown with this listener only
        // informs the user.
        @Override
        public void onOkClick() {
            // Okボタン押下
        }

        @Override
        public void onCancelClick() {
            // Cancelなし
        }
    };

    /**
     * メッセージ表示
     *
     * @param strStatusCd
     *            ステータス
     * @param isFlg
     *            修正の場合、true　登録のみ(ゼロ扱い)、false
     */
    private void putMessage(String strStatusCd, boolean isFlg) {

        // Messages by status: "0" shows success only when isFlg is false; "202" and ERR_CONNECT have
        // their own messages; "199" is silent only when isFlg is true; any other code, and "0"
        // with isFlg true, shows the generic failure message.
        boolean isMes = true;

        if ("0".equals(strStatusCd)) {
            if (!isFlg) {
                // 受信に成功しました
                super.showMsg("I00001", listenOkOnly);
                isMes = false;
            }

        } else if ("202".equals(strStatusCd)) {
            // 当画面表示に必要なパラメータが渡されなかった場合
            super.showMsg("E11001", listenOkOnly);
            isMes = false;
        } else if (Defn.ERR_CONNECT.equals(strStatusCd)) {
            // 通信エラーメッセージ
            super.showMsg("E0Z002", listenOkOnly);
            isMes = false;
        } else if ("199".equals(strStatusCd)) {
            // 件数０の場合
            if (isFlg) {
                isMes = false;
            }
        }

        // Reached for unknown codes, for 199 when isFlg is false, and for 0 when isFlg is true.
        if (isMes) {
            // 受信に失敗しました
            super.showMsg("E0Z001", listenOkOnly);
        }

    }

    /**
     * 編集エリアをクリアします。
     */
    private void doClrEditInput() {
        // Only the edit fields are cleared; the table is left as it is.
        _txtMM.setText("");
        _txtDD.setText("");
        _txtSteps.setText("");
    }

    /**
     * 動的ラベル追加用
     *
     * @param row
     *            テーブルの行
     * @param strText
     *            セットする文字
     * @param intWidth
     *            ラベル横サイズ
     * @param intGravity
     *            配置
     * @param cnt
     *            行カウント
     * @param lblCnt
     *            ラベルカウント
     * @param rMargin
     *            右マージン
     */
    private void addNewLbl(TableRow row, String strText, int intWidth, int intGravity, Integer cnt, Integer lblCnt, int rMargin) {

        // 偶数と奇数の判断
        String strColor = "#f1f1f1";
        // Odd rows, starting with the first, get the blue background and even rows get the grey
        // one.
        if ((cnt & 1) != 0) {
            // 行背景色
            strColor = "#929be0";
        }

        TextView lblNew = new TextView(this);
        // The id joins the row and label numbers as digits, so row 3, label 2 gets id 32.
        String strId = cnt.toString() + lblCnt.toString();
        lblNew.setId(Integer.valueOf(strId));    // ID

        lblNew.setGravity(intGravity);
        lblNew.setText(strText);
        lblNew.setBackgroundColor(Color.parseColor(strColor));
        lblNew.setTextSize(17 / _scale);
        lblNew.setTextColor(Color.parseColor("#1d1da1"));

        TableRow.LayoutParams params = new TableRow.LayoutParams();

        // Only the width is converted from dp to pixels; the right and bottom margins are set as
        // raw pixel values.
        params.width = DspUtil.toDpToPx(this, intWidth);
        params.rightMargin = rMargin;
        params.bottomMargin = 4;

        row.addView(lblNew, params);
    }

    /**
     *歩数登録チェック＆更新
     *
     */
    public class ChkAndUpdate extends Thread {

        /**
         * メインスレッド
         */
        @Override
        public void run() {
            boolean isFlg = false;

            // An empty result means the input was rejected. chkInput has already shown its own
            // message, except when its exception path returns empty.
            if (chkInput().length() > 0) {
                // 歩幅修正APIの実行
                isFlg = setHosuApi();
                // false comes from the offline path or a ParseException; either way no response is
                // coming, so the dialog is closed here.
                if (!isFlg) {
                    if (_isInProcess) {
                        dismissProgress();
                        _isInProcess = false;
                    }
                }
            } else {
                // プログレスダイアログを閉じる。
                dismissProgress();
            }
        }


        /**
         * 入力チェック
         *
         * @return 最終更新日をフォマットで設定（数字のみ８桁）。<br />
         *         エラーの場合は、""を返す。<br />
         */
        private String chkInput() {

            // Checks run in a fixed order: all fields empty (E04003), month or day missing
            // (E04004), steps missing (E04005), steps too long (E04006), date outside the week
            // (E04002), then a date that does not exist (E04001).
            String strMM = _txtMM.getText().toString().trim();
            String strDD = _txtDD.getText().toString().trim();
            String strSteps = _txtSteps.getText().toString().trim();
            String strResult = "";

            // 全項目未入力チェック
            if (strMM.length() == 0 && strDD.length() == 0 && strSteps.length() == 0) {
                // 履歴データ未入力エラー
                StepHisActivity.super.showMsg("E04003", listenOkOnly);

                return strResult;
            }
            // 月日未入力チェック
            if (strMM.length() == 0 || strDD.length() == 0) {
                // 歩幅日付未入力エラー
                StepHisActivity.super.showMsg("E04004", listenOkOnly);

                return strResult;
            }

            // 歩数未入力チェック
            if (strSteps.length() == 0) {
                // 歩幅履歴歩数未入力エラー
                StepHisActivity.super.showMsg("E04005", listenOkOnly);

                return strResult;
            }

            // 入力データチェック
            if(5 < strSteps.length()) {
                // 歩幅履歴歩数入力エラー
                StepHisActivity.super.showMsg("E04006", listenOkOnly);

                return strResult;
            }

            try {
                // 現在の日付
                Integer intFYear = _cldCurrent.get(Calendar.YEAR);
                Integer intFMonth = _cldCurrent.get(Calendar.MONTH) + 1;
                Integer intFDate  = _cldCurrent.get(Calendar.DATE);

                // 月を0年埋めする。
                String strFMonth = "";
                if(intFMonth < 10){
                    strFMonth = "0" + intFMonth;
                } else {
                    strFMonth = String.valueOf(intFMonth);
                }

                // 日を0年埋めする。
                String strFDate = "";
                if(intFDate < 10){
                    strFDate = "0" + intFDate.toString();
                }else{
                    strFDate = intFDate.toString();
                }

                // strFromDay is the newest day of the week as an eight-digit yyyyMMdd number.
                String strFromDay = intFYear.toString() + strFMonth + strFDate;

                // 表示期間の開始日を算出
                Calendar cldToday = Calendar.getInstance();
                Calendar cld = (Calendar) cldToday.clone();
                cld.set(intFYear, intFMonth - 1, intFDate);
                // Going back six days from the newest day covers exactly seven days, counting both
                // ends.
                cld.add(Calendar.DATE, -6);

                // 6日前の日付
                Integer intTYear = cld.get(Calendar.YEAR);
                Integer intTMonth = cld.get(Calendar.MONTH) + 1;
                Integer intTDate  = cld.get(Calendar.DATE);

                // 月を０年埋めする。
                String strTMonth = "";
                if(intTMonth < 10){
                    strTMonth = "0" + intTMonth ;
                } else {
                    strTMonth = String.valueOf(intTMonth);
                }

                // 日を０年埋めする。
                String strTDate = "";
                if(intTDate < 10){
                    strTDate = "0" + intTDate.toString();
                }else{
                    strTDate = intTDate.toString();
                }

                // The week can cross a year end, so the typed month chooses the year: it takes the
                // newest day's year when the month matches that day's month, and otherwise the
                // oldest day's year.
                String strToDay = intTYear.toString() + strTMonth + strTDate;

                // 当該年を設定
                _strYear = Integer.valueOf(strMM) == intFMonth ? intFYear.toString() : intTYear.toString();

                // 日付整形
                if(strMM.length() == 1){
                    // Padding month and day keeps strDay at eight digits, so it can be compared as
                    // an integer with the two ends of the week.
                    strMM = "0" + strMM;
                }

                if(strDD.length() == 1){
                    strDD = "0" + strDD;
                }
                String strDay = _strYear + strMM + strDD;

                // 日付妥当性
                if(!(Integer.valueOf(strToDay) <= Integer.valueOf(strDay) &&
                        Integer.valueOf(strDay) <= Integer.valueOf(strFromDay))){
                    // 歩幅履歴日付不正入力エラー
                    StepHisActivity.super.showMsg("E04002", listenOkOnly);

                    // Returns an empty string, so ChkAndUpdate closes the dialog without
                    // registering anything.
                    return strResult;
                }

                Calendar cal = Calendar.getInstance();
                // Calendar rolls over dates that do not exist, so a typed 02/30 formats as 03/01
                // or 03/02; the mismatch below then shows E04001.
                cal.set(Integer.valueOf(_strYear),Integer.valueOf(strMM)-1,Integer.valueOf(strDD));

                String strDateFmt = "yyyyMMdd";
                SimpleDateFormat fmt = new SimpleDateFormat(strDateFmt);

                // 日付形式のチェック
                strResult = fmt.format(cal.getTime());

                if(!(strDay.equals(strResult)))  {
                    // 歩幅履歴日付入力形式不正エラー
                    StepHisActivity.super.showMsg("E04001", listenOkOnly);

                    strResult = "";
                }

            } catch (Exception e) {
                // Any exception here, such as a non-numeric month, day or steps value, gives an
                // empty result without a message.
                strResult = "";
            }

            return strResult;
        }
    }


    /**
     * ボタン押下イベント
     *
     */
    private class ButtonEvent implements View.OnClickListener  {

        /**
         * ボタン押下時の処理を行う
         *
         * @param view
         *            View
         */
        public void onClick(View view) {

            // Each branch must close this dialog: the edit button through ChkAndUpdate or
            // onTaskComplete, and the week buttons through onTaskComplete or the failure branch of
            // getHistory.
            showProgress();
            _isInProcess = true;

            switch (view.getId()) {

                // データ登録
                case R.id.btnEditStepHistory:
                    Thread th = new ChkAndUpdate();
                    th.start();
                    break;

                // 1週間戻る
                case R.id.btnStepHisRwd:

                    // If getHistory returns false, the shift is undone so the shown week stays
                    // unchanged.
                    _cldCurrent.add(Calendar.DATE, -7);
                    if (!getHistory()) {
                        // エラーの場合は元の日付に戻す
                        _cldCurrent.add(Calendar.DATE, 7);
                    }

                    break;

                // 1週間進む
                case R.id.btnStepHisFwd:

                    _cldCurrent.add(Calendar.DATE, 7);
                    if (!getHistory()) {
                        // エラーの場合は元の日付に戻す
                        _cldCurrent.add(Calendar.DATE, -7);
                    }

                    break;

                // Any other id closes the dialog at once, because no work is started.
                default:
                    // プログレスダイアログを閉じる。
                    if (_isInProcess) {
                        dismissProgress();
                        _isInProcess = false;
                    }

                    break;
            }

        }
    }

    /**
     * 常駐サービスを開始する
     */
    private class ThSvcOn extends Thread {

        private DspMsgBase.DialogListener Listener = new DspMsgBase.DialogListener() {
            @Override
            public void onOkClick() {
                // Okボタン押下
            }

            @Override
            public void onCancelClick() {
                // Cancelボタン押下
            }
        };

        public ThSvcOn() {
        }

        /**
         * Runs on the new thread, after insStepHis has stored the entry.
         */
        @Override
        public void run() {
            // 常駐サービスの開始
            _svc.startResident(StepHisActivity.this);

        }
    }

    /**
     * Showing progress
     * */
    public void showProgress() {
        // A dialog still shown is closed before the new one replaces the field, so none is left
        // that dismissProgress can no longer reach.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_mes_get_deta));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismiss progress dialog
     * */
    public void dismissProgress() {
        // Needs an earlier showProgress call, because the field stays null until then.
        progressDialog.dismiss();
    }
}
