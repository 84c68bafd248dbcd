/*
 * Resident Android service base that takes data broadcast from the wearable consumer component,
 * stores pedometer and heart-rate readings in SQLite through the DAOs, and uploads them by HTTP
 * GET to a web service whose XML reply is judged by its statusCd element. onCreate registers the
 * RcvWearableData receiver and creates the settings DAO. onStartCommand then runs the subclass's
 * execTask, restarts the consumer's polling and re-arms an alarm that starts the service again
 * every 15 minutes. Received JSON is handled off the main thread by wearableDataUpdater, which
 * writes rows, uploads unsent ones and prunes rows older than three days. The static fields _db,
 * handler, gearAppConsumer and _rcvWearableData are the state shared between the service instance,
 * the receiver and the task.
 */
package jp.calderen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import cn.cydalio.nhi21gearsappconsumer.Config;
import cn.cydalio.nhi21gearsappconsumer.NHI21GearAppConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.calderen.R;
import jp.calderen.activity.NotificationNoConnectDispActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HRDao;
import jp.calderen.db.dao.PedmetorWearableDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.HRDto;
import jp.calderen.db.dto.PedmetorDto;
import jp.calderen.util.DateUtil;
import jp.calderen.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SvcWearableDataBase extends Service {

    private static final String LOG_TAG = "NHI21.SvcWearableDataBa";
    private static int NOTIFICATION_ERROR_ID = R.string.serviceErrorMsg;
    /**
     * Interval handed to DateUtil.chkElapsedTime when deciding whether the no-connection screen
     * may be shown again after a failed peer status.
     */
    private static final int COMMUNICATION_DISCONNECTED_DIALOG_INTERVAL = 30;
    /**
     * Seconds between alarm restarts: 15 * 60 = 900, added with Calendar.SECOND in
     * scheduleNextTime.
     */
    public static final int walkCntInterval = 15 * 60;

    private static PowerManager pm;
    private static PowerManager.WakeLock wl;

    /**
     * Cap for step text: a step count longer than this five-character value is replaced by it, so
     * the highest stored count is 99999.
     */
    private static final String WALK_MAX= "99999";

    /**
     * Subclass work, run first on every onStartCommand, before polling is restarted and the next
     * alarm is set.
     */
    protected abstract void execTask();

    private static final boolean DEBUG_LOGWRITEAPI_FLG = true;

    /**
     * Binder returned to every client that binds; onTransact only defers to the default, so it
     * offers no custom transactions.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    /**
     * Addition of "GEAR"
     **/
    public static RcvWearableData _rcvWearableData = null;
    /**
     * Created lazily in onStartCommand and cleared in stopResident; it is static, so it outlives a
     * single service instance and is reused by later starts.
     */
    public static NHI21GearAppConsumer gearAppConsumer = null;
    /**
     * Values put under RESULT_CODE in the message sent to the registered handler after a
     * peer-status broadcast.
     */
    private static final int GEARS2_SUCCESS = 1;
    private static final int GEARS2_FAIL = 2;

    /**
     * One-shot target for the next peer-status result: set by registerHandler and cleared by the
     * receiver after one message.
     */
    public static Handler handler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts the concrete SvcWearableData class with the caller's context. Starting a service that
     * is already running only delivers another onStartCommand; this instance is returned for
     * chaining.
     */
    public SvcWearableDataBase startResident(Context context) {
        Intent i = new Intent(context, SvcWearableData.class);
        context.startService(i);
        return this;
    }

    /**
     * Replaced with a new DbAccess on every broadcast the receiver gets; the DAOs in the parse and
     * upload paths read this static, so they depend on a broadcast having arrived first.
     */
    protected static DbAccess _db;
    /**
     * Settings store for LOGIN_ID, ACCOUNT_ID and the no-connection notice flag and time; created
     * in onCreate, so onStartCommand and the receiver rely on onCreate having run.
     */
    private SettingDao _daoCfg;

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is an inner class, so it can reach _daoCfg and startActivity of this
        // service instance.
        _rcvWearableData = new RcvWearableData();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.RPTLOGS_ACTION);
        filter.addAction(Config.RCVGEARDATA_ACTION);
        filter.addAction(Config.RPTSAPSTATUS_ACTION);
        // only senders holding the app's own signature permission (HealthConsumerService) reach it
        this.registerReceiver(this._rcvWearableData, filter, "jp.calderen.permission.WEARABLE_DATA", null);

        _daoCfg = new SettingDao(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(LOG_TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // do it first
        execTask();

        try {
            if(gearAppConsumer == null){
                gearAppConsumer = new NHI21GearAppConsumer();
            }
            // LOGIN_ID is read on every start and set before polling restarts, so the restarted
            // polling gets the current id. Any failure here is only printed, so the next alarm is
            // still scheduled below.
            String strLoginId = _daoCfg.getStrValue("LOGIN_ID");
            gearAppConsumer.setUserID(strLoginId);
            gearAppConsumer.stopPollingService(getApplicationContext());
            gearAppConsumer.startPollingService(getApplicationContext(), -1);

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // reScheduler(start service at some time)
        this.scheduleNextTime();

        // START_STICKY
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();

        // The static is nulled after unregistering, so a second onDestroy does not unregister the
        // same receiver again. Polling is not stopped here; that happens only in stopResident.
        if (_rcvWearableData != null) {
            this.unregisterReceiver(_rcvWearableData);
            _rcvWearableData = null;

        }
    }

    /**
     * Stops polling, drops the consumer, cancels the alarm and stops the service. The
     * PendingIntent matches the one made in scheduleNextTime because the Intent and request code
     * are equal. This needs onStartCommand to have created gearAppConsumer; otherwise the first
     * call throws and the cancel and stop are skipped, with the exception only printed.
     */
    public void stopResident(Context context) {
        try{
            gearAppConsumer.stopPollingService(context);
            gearAppConsumer = null;
            Intent intent = new Intent(getApplicationContext(), SvcWearableData.class);
            PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(mAlarmSender);
            this.stopSelf();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Uploads all stored heart-rate rows for the saved ACCOUNT_ID. A failed upload is only logged,
     * and unsent rows stay in the table for the next call.
     */
    private void upHRData() {
        String accountId;

        try {
            accountId = _daoCfg.getStrValue("ACCOUNT_ID");
            if (!this.connectApiForHR(accountId)) {
                Log.e(LOG_TAG, " : update false");
            }

        } catch (SQLException e) {
            Log.e(LOG_TAG, "upHRData");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "upHRData");
            e.printStackTrace();
        }
    }

    /**
     * Uploads one day's unsent step total. It returns true when nothing needs sending (no
     * unregistered row, or UPD flag already 1) and after a successful upload. For example, a row
     * with steps 8000 and flag 0 is sent as steps=8000&autoFlg=1; a statusCd of 0 sets the flag to
     * 1 so the day is not sent again. Any failure returns false and sends a log line through
     * logWriteAPi.
     */
    private boolean connectApiForStep(String dateStr, String accountId,
                                      int year, int month, int day) {
        boolean _blnStr = false;

        // Declared outside the try so that the failure log after the catch blocks can include it;
        // null is replaced by empty text there.
        String 	steps = "";

        try {
            // Insert Data Exists?
            PedmetorWearableDao pwd = new PedmetorWearableDao(_db);
            PedmetorDto getDto = pwd.getDtoFromDayUnregist(dateStr);
            steps 	= getDto.getSteps();
            String strTemp = getDto.getDay();

            // An empty day field means the DAO found no unregistered row for dateStr, which counts
            // as success.
            if ((strTemp == null) || (strTemp.length() == 0)) {
                _blnStr = true;
                Log.i(LOG_TAG, dateStr + " : no data");
                return _blnStr;
            }

            if (1L == getDto.getUpdFlg()) {
                _blnStr = true;
                Log.i(LOG_TAG, dateStr + " : already update");
                return _blnStr;
            }

            // Http request
            String params = "regiSteps?"
                    + "accountId=" + accountId + "&"
                    + "year="      + year + "&"
                    + "month="     + month + "&"
                    + "day="       + day + "&"
                    + "steps="     + getDto.getSteps() + "&"
                    + "autoFlg="   + "1";
            // The query is joined by plain concatenation with no encoding, so accountId must
            // already be valid URI text, or new URI throws URISyntaxException. That exception is
            // caught below and the call returns false.
            URI uri = new URI("https://api.service.example/fitness/services/WebServiceForNhi21/" + params);
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            HttpResponse response = client.execute(httpGet);

            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"));

            // Each line is trimmed and joined with no separator before parsing, so whitespace
            // between tags is dropped.
            StringBuffer xmlBuf = new StringBuffer();
            String strLine = null;
            while ((strLine = rd.readLine()) != null) {

                xmlBuf.append(strLine.trim());
            }
            // The client is made per call and its connection manager is shut down once the whole
            // body has been read.
            client.getConnectionManager().shutdown();

            // XML
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xmlBuf.toString()));

            // doAnalyze is true only when the reply holds a statusCd of "0" and no other statusCd
            // value.
            boolean blnRet = this.doAnalyze(xpp);
            if (!blnRet) {
                Log.e(LOG_TAG, dateStr + " : doAnalyze false");
                /***********DBG LOG**********/
                logWriteAPi("connectApiForStep_Error!!"
                        + "[ACCOUNT_ID]" + accountId
                        + "[year]"       + year
                        + "[month]"      + month
                        + "[day]"        + day
                        + "[steps]"      + steps);

                // Returning here skips the Exception log after the catch blocks, so a rejected
                // reply sends only the Error log. The flag stays 0, so the day is tried again on
                // the next upload.
                return _blnStr;
            }

            // The flag is set only after the reply was accepted, so a failed request leaves the
            // row eligible for a retry.
            getDto.setUpdFlg(1L);
            pwd.updDto(getDto);

            _blnStr = true;
            Log.i(LOG_TAG, dateStr + " : update success");

        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "connectApiForStep");
            e.printStackTrace();

        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "connectApiForStep");
            e.printStackTrace();

        } catch (IOException e) {
            Log.e(LOG_TAG, "connectApiForStep");
            e.printStackTrace();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "connectApiForStep");
            e.printStackTrace();

        } catch (Exception e) {
            Log.e(LOG_TAG, "connectApiForStep");
            e.printStackTrace();
        }

        // Reached with false only when one of the catch blocks ran.
        if(!_blnStr){
            if(steps == null){
                steps = "";
            }
            logWriteAPi("connectApiForStep_Exception!!"
                    + "[ACCOUNT_ID]" + accountId
                    + "[year]"       + year
                    + "[month]"      + month
                    + "[day]"        + day
                    + "[steps]"      + steps);
        }

        return _blnStr;
    }

    /**
     * Sends every stored heart-rate row in batches of 100 and deletes each batch by id range once
     * the server accepts it. For example, 250 rows go as 100, 100 and 50; if the second batch
     * fails, the method returns false and 150 rows stay stored. An empty or null list returns true
     * at once.
     */
    private boolean connectApiForHR(String accountId) {
        boolean _blnHR = false;

        try {
            // SQLite
            HRDao hd = new HRDao(_db);
            List<HRDto> listHR = hd.getHR();

            if (null == listHR || 0 == listHR.size()) {
                // no data
                _blnHR = true;
                return _blnHR;
            }

            int hdlCnt = 0; // records in the current batch
            // First and last id seen in the current batch; delHR is given this range after the
            // batch is accepted.
            int inserInfoHdrMin = 0;
            int inserInfoHdrMax = 0;

            String strParam1 = "";

            for (HRDto hdt2 : listHR) {

                if (hdlCnt == 0) {
                    // A new batch restarts the query text, so the previous batch's parameters are
                    // dropped.
                    strParam1 = "?accountid=" + accountId;
                    inserInfoHdrMin = hdt2.getId();
                    inserInfoHdrMax = hdt2.getId();
                } else {
                    inserInfoHdrMax = hdt2.getId();
                }
                // Four parameters per row, so a full batch puts 400 name-value pairs into one GET
                // query.
                strParam1 += "&" + "monitorMode="  + hdt2.getMonitorMode();
                strParam1 += "&" + "hrTimeStamp="  + hdt2.getTimeStamp();
                strParam1 += "&" + "heartRate="    + hdt2.getHeartRate();
                strParam1 += "&" + "rrInterval="   + hdt2.getRRInterval();


                hdlCnt++;

                // Do Web method
                // send every 100 records
                if (hdlCnt == 100) {

                    // On success the batch is deleted and counting restarts at zero. On failure
                    // the method returns at once, so later rows are neither sent nor deleted.
                    _blnHR = callRegiHeartRate(strParam1);
                    if(_blnHR){
                        hd.delHR(inserInfoHdrMin, inserInfoHdrMax);

                        // reset
                        hdlCnt = 0;
                    }else{
                        return _blnHR;
                    }

                }
            }

            // remaining data
            if (hdlCnt > 0) {

                // Sends the last partial batch. When the row count is a multiple of 100, hdlCnt is
                // 0 here and nothing more is sent.
                _blnHR = callRegiHeartRate(strParam1);
                if(_blnHR){
                    hd.delHR(inserInfoHdrMin, inserInfoHdrMax);
                }else{
                    return _blnHR;
                }
            }

            _blnHR = true;
            Log.i(LOG_TAG, " : update success");

        } catch (URISyntaxException e) {
            _blnHR = false;
            Log.e(LOG_TAG, "connectApiForHR");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            _blnHR = false;
            Log.e(LOG_TAG, "connectApiForHR");
            e.printStackTrace();
        } catch (IOException e) {
            _blnHR = false;
            Log.e(LOG_TAG, "connectApiForHR");
            e.printStackTrace();
        } catch (SQLException e) {
            _blnHR = false;
            Log.e(LOG_TAG, "connectApiForHR");
            e.printStackTrace();
        } catch (Exception e) {
            _blnHR = false;
            Log.e(LOG_TAG, "connectApiForHR");
            e.printStackTrace();
        }

        return _blnHR;
    }

    /**
     *
     * @param params
     * @return boolean
     * @retrun true 	is api success
     * @retrun false 	is api fail
     */
    private boolean callRegiHeartRate(String params) throws Exception {
        // params already begins with "?", so it is appended straight after the method name.
        // Exceptions propagate to connectApiForHR, which turns them into false.
        boolean retval = false;

        URI uri = new URI("https://api.service.example/fitness/services/WebServiceForNhi21/" + "regiHeartRate" + params);
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        httpGet.setURI(uri);
        HttpResponse response = client.execute(httpGet);

        BufferedReader rd = new BufferedReader(new InputStreamReader(
                response.getEntity().getContent(), "UTF-8"));

        StringBuffer xmlBuf = new StringBuffer();
        String strLine = null;
        while ((strLine = rd.readLine()) != null) {

            xmlBuf.append(strLine.trim());
        }
        client.getConnectionManager().shutdown();

        // XML
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader(xmlBuf.toString()));

        boolean blnRet = this.doAnalyze(xpp);

        if (blnRet) {
            retval = true;
        } else {
            Log.e(LOG_TAG, " : doAnalyze false");
            retval = false;
        }
        return retval;
    }

    /**
     * Walks the reply event by event and reads the text of each statusCd start tag. The first
     * value other than "0" returns false at once; a document with at least one "0" and no other
     * value returns true. For example, <r><statusCd>0</statusCd></r> gives true, and "1" gives
     * false. A reply without statusCd, or one that fails to parse, gives false.
     */
    private boolean doAnalyze(XmlPullParser xml) {
        boolean blnRet = false;

        try {
            int eventType = xml.getEventType();
            String elementName;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events; it is dereferenced only in the START_TAG
                // case.
                elementName = xml.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (elementName.equals("statusCd")) {
                            // nextText leaves the parser on the matching end tag, and the next()
                            // call below moves on from there.
                            String strAut = xml.nextText();

                            if (!"0".equals(strAut)) {
                                Log.e(LOG_TAG, "doAnalyze statusCd : " + strAut);
                                blnRet = false;
                                return blnRet;
                            }
                            blnRet = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            blnRet = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (IOException e) {
            blnRet = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (Exception e) {
            blnRet = false;
            Log.e(LOG_TAG, "doAnalyze");
        }
        return blnRet;
    }

    /**
     * Network connection confirmation. If it is not connected, the thread is
     * paused briefly and false is returned.
     *
     * @return boolean
     * @retrun true 	network is connect
     * @retrun false 	network is disconnect
     */
    protected boolean setup() {

        // network connect?
        if (!NetworkUtil.hasConnectivity(this)) {
            // Sleeps two seconds on the calling thread before reporting no network. The caller
            // runs inside the background task, so the main thread does not wait here.
            try {
                // Disconnect
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "setup");
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }

    /**
     * Waits three seconds before every attempt after the first, then inserts. It returns true or
     * rethrows, so the caller counts failed attempts by the exceptions; with three attempts, the
     * most it waits in total is six seconds.
     */
    private boolean InsHRData(int cnt, HRDao hd, HRDto hdt2) throws Exception {
        boolean _blnRet = false;
        try {

            if (cnt > 0) {
                // after next 3 seconds
                Thread.sleep(3000);
            }
            hd.insHR(hdt2);

            // success
            _blnRet = true;

        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            throw e;
        }
        return _blnRet;
    }

    public void registerHandler(Handler locationUpdateHandler) {
        // The handler is stored statically. The receiver sends it one RESULT_CODE message for the
        // next peer-status broadcast and then clears it, so a caller must register again for each
        // query.
        handler = locationUpdateHandler;
    }

    /*
     * debug func
     */
    private void logWriteAPi(String _msg) {

        // Fire-and-forget GET to logWriteApi with the message as query text. The response is not
        // read, and any failure is only written to logcat.
        final int LOG_TYPE = 1;

        try {
            URI uri = new URI("https://api.service.example/fitness/services/WebServiceForNhi21/" + "logWriteApi" +
                    "?logType=" + LOG_TYPE + "&msg=" + _msg);
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            client.execute(httpGet);
            client.getConnectionManager().shutdown();

        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void DEBUG_logWriteAPi(String _msg) {

        // Sends the same logWriteApi request as logWriteAPi.
        final int LOG_TYPE = 1;

        try {
            URI uri = new URI("https://api.service.example/fitness/services/WebServiceForNhi21/" + "logWriteApi" +
                    "?logType=" + LOG_TYPE + "&msg=" + _msg);
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            client.execute(httpGet);
            client.getConnectionManager().shutdown();

        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Turns createDate into a yyyyMMdd day key and writes that day's row only when none exists or
     * the stored createDate is numerically smaller. For example, a stored 1000 and a new 1200
     * means the row is written, while a new 900 is skipped. It returns updDto's result, -1 when
     * skipped, or -2 when the update error message holds the marker text.
     */
    private int updSteps(String createDate, long g_steps, long g_distance, long g_wltime) throws Exception {

        int dayStatus = -1;

        PedmetorWearableDao pwd = new PedmetorWearableDao(_db);
        PedmetorDto pdo		= new PedmetorDto();

        Date dt = DateUtil.strUnixTimeToDate(createDate);

        // SimpleDateFormat uses the default time zone, so the day boundary follows the device's
        // zone.
        SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyyMMdd");
        String strToday = dateformat2.format(dt.getTime());

        PedmetorDto getDtoBerfore = pwd.getDtoFromDay(strToday);

        // update only when no record exists yet or the stored one is older
        if(getDtoBerfore.getCreateDate() == null || getDtoBerfore.getCreateDate().isEmpty()
                || Long.parseLong(getDtoBerfore.getCreateDate()) < Long.parseLong(createDate)){

            // SQLite Insert
            PedmetorDto psd = new PedmetorDto();
            // A fresh DTO is built with the day, time and totals. wlkTime comes from g_wltime,
            // which the only caller passes as 0.
            psd.setDay(strToday);
            psd.setCreateDate(createDate);
            psd.setSteps(String.valueOf(g_steps));
            psd.setWlkTime(String.valueOf(g_wltime));
            psd.setDistance(String.valueOf(g_distance));

            try{
                dayStatus = pwd.updDto(psd);
            }catch(Exception e){
                // ErrorCode:1555
                if(e.getMessage().indexOf("Error Code : 1555") > 0){
                    // The marker is matched only past the message's first character. -2 tells
                    // handleGReportPedoData to call updSteps once more.
                    dayStatus = -2;
                }else{
                    throw e;
                }
            }
        }
        return dayStatus;
    }

    /**
     * Returns the largest id in the list, or 0 for an empty list or when no id is above 0.
     */
    private int getMaxId(List<HRDto> listHeartRate) throws Exception {
        int max = 0;
        for(HRDto hdt2: listHeartRate) {
            if(max < hdt2.getId()) max = hdt2.getId();
        }

        return max;
    }

    /**
     * Handles the peer-status, gear-data and log actions. Any intent without a msg extra is
     * ignored, but only after _db has been replaced.
     */
    public class RcvWearableData extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg, action;
            int resultCode;
            Log.d(LOG_TAG, "onReceive");

            // A new DbAccess is made for every broadcast, even one without msg, because the parse
            // task reads this static.
            _db = new DbAccess(context);
            msg = intent.getStringExtra("msg");
            if (msg == null) {
                return;
            }
            action = intent.getAction();
            Log.d(LOG_TAG, "action->" + action);
            Log.d(LOG_TAG, "LastTime->" + _daoCfg.getStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME"));
            Log.d(LOG_TAG, "FLAG->" + _daoCfg.getIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG"));

            // Each status maps to success or failure as its log label shows. Any code not listed
            // counts as failure.
            if (action.equals(Config.RPTSAPSTATUS_ACTION)) {
                Log.d(LOG_TAG, "BroadcastReceiver@RPTSAPSTATUS_ACTION, gearPeerAgentStatus=" + msg);

                switch (Integer.parseInt(msg, 10)) {
                    case 0:
                        Log.d(LOG_TAG, "PEER_AGENT_FOUND");
                        resultCode = GEARS2_SUCCESS;
                        break;
                    case 1793:
                        Log.d(LOG_TAG, "FINDPEER_DEVICE_NOT_CONNECTED");
                        resultCode = GEARS2_FAIL;
                        break;
                    case 1794:
                        Log.d(LOG_TAG, "FINDPEER_SERVICE_NOT_FOUND");
                        resultCode = GEARS2_FAIL;
                        break;
                    case 3085:
                        Log.d(LOG_TAG, "FINDPEER_DUPLICATE_REQUEST");
                        resultCode = GEARS2_FAIL;
                        break;
                    case 1:
                        Log.d(LOG_TAG, "PEER_AGENT_AVAILABLE");
                        resultCode = GEARS2_SUCCESS;
                        // clear the last no-connection notice time
                        _daoCfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", "");
                        break;
                    case 2:
                        Log.d(LOG_TAG, "PEER_AGENT_UNAVAILABLE");
                        resultCode = GEARS2_FAIL;
                        break;
                    default:
                        Log.d(LOG_TAG, "default");
                        resultCode = GEARS2_FAIL;
                        break;
                }

                // With a handler waiting, the result goes only to it, and the notice state is
                // reset whatever the result, so no screen is shown.
                if (handler != null) {
                    Log.d(LOG_TAG, "handler not equal null");

                    // pass the result to the registered handler, then release it
                    Message msg_hand = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESULT_CODE", resultCode);
                    msg_hand.setData(bundle);
                    handler.sendMessage(msg_hand);
                    handler = null;
                    _daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 1);
                    _daoCfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", "");
                } else {
                    Log.d(LOG_TAG, "handler equal null");
                    // With no handler, success re-arms the notice flag and clears the time.
                    // Failure shows NotificationNoConnectDispActivity only when the flag is 1 and
                    // the stored time is empty or chkElapsedTime reports the interval has passed.
                    // It then stores the current time, so a run of failures shows the screen at
                    // most once per interval.
                    if (resultCode == GEARS2_SUCCESS) {
                        _daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 1);
                        _daoCfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", "");
                    } else {
                        if (_daoCfg.getIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG") == 1) {
                            String lastTime = _daoCfg.getStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME");
                            if ((lastTime == null) || lastTime.isEmpty() || DateUtil.chkElapsedTime(lastTime, COMMUNICATION_DISCONNECTED_DIALOG_INTERVAL)) {
                                Intent dspIntent = new Intent(context, NotificationNoConnectDispActivity.class);
                                // NEW_TASK is required because the activity is started from a
                                // service context, not from an activity.
                                dspIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        |Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(dspIntent);
                                _daoCfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", DateUtil.formatToString(new Date()));
                            }
                        }
                    }
                }

            } else if (action.equals(Config.RCVGEARDATA_ACTION)) {
                // Any data from the watch counts as a live connection, so the notice state is
                // reset before the JSON is handed to the background task.
                _daoCfg.setIntValue("WEARABLE_NOCONNECT_NOTIFY_FLG", 1);
                _daoCfg.setStrValue("WEARABLE_NOCONNECT_NOTIFY_TIME", "");
                Log.d(LOG_TAG, "BroadcastReceiver@RCVGEARDATA_ACTION, data=" + msg);
                new wearableDataUpdater().execute(msg);

            } else if (action.equals(Config.RPTLOGS_ACTION)) {
                Log.d(LOG_TAG, "BroadcastReceiver@RPTLOGS_ACTION, Log=" + msg);
                // abortBroadcast stops an ordered broadcast from reaching lower-priority
                // receivers; the log text itself is only written to logcat.
                this.abortBroadcast();
            }
        }
    }

    /**
     * Background task for one JSON message. doInBackground picks a handler by a substring of the
     * action field, only prints errors, and always returns null.
     */
    public class wearableDataUpdater extends AsyncTask<String, Integer, Object> {

        String _strMsg;

        @Override
        protected Object doInBackground(String... param) {
            _strMsg = param[0];

            try {

                JSONObject dataJson = new JSONObject(_strMsg);
                if (dataJson != null) {
                    if (!dataJson.isNull("action")) {
                        // contains matching means any action text that includes the name matches;
                        // the pedometer name is checked first.
                        if (dataJson.getString("action").contains("GReportPedoData"))                          {
                            handleGReportPedoData(dataJson);
                        } else if (dataJson.getString("action").contains("GReportHRMData"))                 {
                            handleGReportHRData(dataJson);
                        }

                    }
                }

            } catch (Exception ex) {
                Log.e(LOG_TAG, "wearableDataUpdater");
                ex.printStackTrace();
            }

            return null;
        }
        /**
         * Stores each healthInfo's day totals through updSteps, then uploads the two previous days
         * and deletes rows older than three days. An empty source returns true with nothing
         * changed. An exception in one entry stops the later entries and the upload, and the
         * method returns false.
         */
        private boolean handleGReportPedoData(JSONObject dataJson) {
            boolean blnResult = false;

            Log.i(LOG_TAG, "Gear - handleGReportPedoData().data=" + dataJson.toString());

            try {
                if(dataJson.getString("source").isEmpty()){
                    return true;
                }
                JSONObject soureJSON = dataJson.getJSONObject("source");
                JSONArray healthInfoArray = soureJSON.getJSONArray("healthInfos");
                for (int i = 0, l = healthInfoArray.length(); i < l; i++) {
                    JSONObject healthInfo = healthInfoArray.getJSONObject(i);
                    PedmetorDto getDto 	= new PedmetorDto();
                    if(!healthInfo.getString("ctotalstepcount").isEmpty()){
                        // Only length is tested: "123456" (six characters) becomes "99999", while
                        // "12345" is kept as is.
                        if(healthInfo.getString("ctotalstepcount").length() > WALK_MAX.length()){
                            getDto.setSteps(WALK_MAX);
                        }else{
                            getDto.setSteps(healthInfo.getString("ctotalstepcount"));
                        }
                    }
                    if(!healthInfo.getString("cdistance").isEmpty()) {
                        getDto.setDistance(healthInfo.getString("cdistance"));
                    }
                    if(!healthInfo.getString("createdate").isEmpty()) {
                        getDto.setCreateDate(healthInfo.getString("createdate"));
                    }

                    // Distance text is rounded to a whole number, e.g. "1234.6" becomes 1235; text
                    // that does not parse throws and ends the loop.
                    long lngDistance = Math.round(Double.parseDouble(getDto.getDistance()));

                    int status = updSteps(getDto.getCreateDate(),Long.parseLong(getDto.getSteps()),lngDistance,Long.parseLong("0"));
                    // The second updSteps call is the only retry, and its result is not checked.
                    if(status == -2){
                        updSteps(getDto.getCreateDate(),Long.parseLong(getDto.getSteps()),lngDistance,Long.parseLong("0"));
                    }
                }

                // upload PedmetorWearable data
                upStepsDate();

                // The cutoff is three days before now, formatted by formatToStringHosu. The upload
                // above runs first, and the two days it sends fall inside the kept window.
                Date dt = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);
                cal.add(Calendar.DATE, -3);
                String strUpDay = DateUtil.formatToStringHosu(cal.getTime());
                PedmetorWearableDao pwd = new PedmetorWearableDao(_db);
                pwd.delPwAllDate(strUpDay);

                blnResult = true;

            } catch (JSONException e) {
                Log.e(LOG_TAG, "handleGReportPedoData");
                e.printStackTrace();
                blnResult = false;
            } catch (Exception ex) {
                Log.e(LOG_TAG, "handleGReportPedoData");
                ex.printStackTrace();
                blnResult = false;
            }

            return blnResult;
        }

        /**
         * Parses the nested hrmData arrays shown below and inserts each reading with up to three
         * attempts. It then deletes readings older than three days and uploads when the network is
         * up. A missing source or hrmData key returns false; an empty source returns true.
         */
        private boolean handleGReportHRData(JSONObject dataJson) {
            boolean blnResult = false;
            JSONArray hrmData = new JSONArray();

            try {
                if(dataJson.getString("source").isEmpty()){
                    return true;
                }
                JSONObject soureJSON = dataJson.getJSONObject("source");
                hrmData = soureJSON.getJSONArray("hrmData");
            } catch(JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
                return blnResult;
            }

            /*
             * [{
             *      "rrIntervalMonitorMode":0,            //0:non R-R interval monitor mode  1:R-R interval monitor mode
             *      "hrmDataArray":[{
             *         "timeStamp":1540254539059,        //UTC [ms]
             *         "hrmData":{
             *                 "heartRate":77,          //[bpm]
             *                 "rRInterval":0
             *         }
             *      }]
             * }]
             */
            try {
                for (int i = 0, l = hrmData.length(); i < l; i++) {
                    JSONObject hrmData_i = hrmData.getJSONObject(i);
                    int monitorMode = hrmData_i.getInt("rrIntervalMonitorMode");
                    JSONArray hrmDataArray = hrmData_i.getJSONArray("hrmDataArray");
                    for (int j = 0, m = hrmDataArray.length(); j < m; j++) {
                        HRDto hdt2 = new HRDto();
                        JSONObject hrm         = hrmDataArray.getJSONObject(j);
                        JSONObject hrmInfo     = hrm.getJSONObject("hrmData");
                        long hrmInfoTimestamp  = hrm.getLong("timeStamp");
                        // The heart rate is read as int and widened. All four values are stored as
                        // text in the DTO.
                        long hrmInfoHeartRate  = hrmInfo.getInt("heartRate");
                        long hrmInfoRRinterval = hrmInfo.getLong("rRInterval");
                        StringBuilder str = new StringBuilder();
                        str.append("Gear - handleGReportHRData().data[");
                        str.append(j);
                        str.append("]. timeStamp=");
                        str.append(hrmInfoTimestamp);
                        str.append(" hrmData.heartRate=");
                        str.append(hrmInfoHeartRate);
                        str.append(" hrmData.rRinterval=");
                        str.append(hrmInfoRRinterval);
                        hdt2.setMonitorMode(String.valueOf(monitorMode));
                        hdt2.setTimeStamp(String.valueOf(hrmInfoTimestamp));
                        hdt2.setHeartRate(String.valueOf(hrmInfoHeartRate));
                        hdt2.setRRInterval(String.valueOf(hrmInfoRRinterval));

                        // Insert
                        boolean _blnInsHR = false;
                        HRDao hd = new HRDao(_db);
                        // Up to three attempts; InsHRData waits three seconds before the second
                        // and third. Only a failure on the third attempt (cnt == 2) sends a log
                        // line, and the loop then moves to the next reading.
                        for (int cnt = 0; cnt < 3; cnt++) {
                            try {
                                _blnInsHR = InsHRData(cnt, hd, hdt2);

                                if (_blnInsHR) {
                                    // correct
                                    break;
                                }

                            } catch (SQLException e) {
                                // third attempt
                                if (cnt == 2) {
                                    // finally fail
                                    logWriteAPi("HRData_SQLite_Insert_Error!!"
                                            + "[ACCOUNT_ID]" + _daoCfg.getStrValue("ACCOUNT_ID")
                                            + "[monitorMode]" + monitorMode
                                            + "[hrmInfoTimestamp]" + hrmInfoTimestamp
                                            + "[hrmInfoHeartRate]" + hrmInfoHeartRate
                                            + "[hrmInfoRRinterval]" + hrmInfoRRinterval);
                                }

                            } catch (Exception e) {
                                // third attempt
                                if (cnt == 2) {
                                    // finally fail
                                    logWriteAPi("HRData_SQLite_Insert_Error!!"
                                            + "[ACCOUNT_ID]" + _daoCfg.getStrValue("ACCOUNT_ID")
                                            + "[monitorMode]" + monitorMode
                                            + "[hrmInfoTimestamp]" + hrmInfoTimestamp
                                            + "[hrmInfoHeartRate]" + hrmInfoHeartRate
                                            + "[hrmInfoRRinterval]" + hrmInfoRRinterval);
                                }

                            }
                        }

                    }
                }

                // The cutoff passed to delHrDay is three days ago in milliseconds, the same unit
                // as the stored timeStamp values.
                HRDao hd = new HRDao(_db);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -3);
                Log.d(LOG_TAG, "DelHrDay:" + cal.getTimeInMillis());
                hd.delHrDay(cal.getTimeInMillis());

                // To avoid falling Thread when there is no  Network
                if (setup()) {
                    // Runs only when setup found a network; otherwise the rows stay stored for the
                    // next message.
                    upHRData();
                }


                blnResult = true;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "handleGReportHRData");
                e.printStackTrace();
                blnResult = false;
            } catch (Exception ex) {
                Log.e(LOG_TAG, "handleGReportHRData");
                ex.printStackTrace();
                blnResult = false;
            }



            return blnResult;
        }

    }
    /**
     * Sets a one-shot RTC_WAKEUP alarm 900 seconds ahead. Cancelling the equal PendingIntent first
     * leaves only one alarm pending. Because each restart through onStartCommand calls this again,
     * the one-shot alarms form a repeating cycle.
     */
    public void scheduleNextTime() {
        Intent intent = new Intent(getApplicationContext(), SvcWearableData.class);
        PendingIntent mAlarmSender = PendingIntent.getService(SvcWearableDataBase.this, 0, intent, 0);

        Calendar cld = Calendar.getInstance();
        cld.add(Calendar.SECOND, walkCntInterval);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);

        am.set(AlarmManager.RTC_WAKEUP, cld.getTimeInMillis(), mAlarmSender);
    }

    /**
     * Uploads the step totals of yesterday and the day before; today's total is not sent. For
     * example, run on the 3rd of a month it sends the 2nd and the 1st, and run on the 1st,
     * Calendar rolls back into the previous month.
     */
    private void upStepsDate() {
        String strUpDay;

        int year, month, day;
        int yestYear, yestMonth, yestDay;
        String strYestDay;

        String accountId;
        try {
            accountId = _daoCfg.getStrValue("ACCOUNT_ID");

            Date dt = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.DATE, -1);
            strYestDay = DateUtil.formatToStringHosu(cal.getTime());

            yestYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to give the month number the API
            // receives.
            yestMonth = cal.get(Calendar.MONTH) + 1;
            yestDay = cal.get(Calendar.DATE);

            // cal is reset to now before going back two days; without the reset it would land
            // three days back.
            cal.setTime(dt);
            cal.add(Calendar.DATE, -2);
            strUpDay = DateUtil.formatToStringHosu(cal.getTime());

            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DATE);

            // Each day is uploaded on its own, so a failure for yesterday does not stop the older
            // day.
            if (!this.connectApiForStep(strYestDay, accountId, yestYear, yestMonth, yestDay)) {
                Log.e(LOG_TAG, strYestDay + " : update false");
            }

            // Insert XML?
            if (!this.connectApiForStep(strUpDay, accountId, year, month, day)) {
                Log.e(LOG_TAG, strUpDay + ":update false");
            }

        } catch (SQLException e) {
            Log.e(LOG_TAG, "upStepsDate");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "upStepsDate");
            e.printStackTrace();
        }
    }

}
