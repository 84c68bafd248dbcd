/*
 * Uploads locally queued health records to a web service in the background and keeps retrying
 * until they are sent. Each start first checks connectivity in setup. With no network it arms a
 * ten-minute alarm and stops; otherwise the inner Task walks the queued records, sends each as a
 * GET request, checks the XML reply in doAnalyze and marks the record sent. onTaskComplete turns a
 * failed pass into an error notification plus another retry alarm. The partial wake lock taken in
 * onCreate and the DbAccess held in a static field stay open until onDestroy releases and closes
 * them.
 */
package jp.calderen.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HealthSettingDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dto.HealthSettingDto;
import jp.calderen.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SvcHealthSettingBase extends Service {

    private static final String LOG_TAG = "NHI21.SvcHealthSetting";

    private static NotificationManager _ntfMgr;
    /**
     * Resource ids serve here only as distinct int keys for NotificationManager, and posting again
     * under the same id replaces the earlier notification instead of adding one.
     */
    private static int NOTIFICATION_ID = R.layout.health_settiing;
    private static int NOTIFICATION_ERROR_ID = R.string.serviceErrorMsg;
    /**
     * Static, so each onCreate overwrites them, and onDestroy releases whichever lock the latest
     * onCreate acquired.
     */
    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;

    private SettingDao _daoCfg;

    /**
     * Binding returns this plain Binder whose onTransact only forwards to the default, so clients
     * can bind but no custom transaction codes are handled.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Publishes step, calorie and distance values as string extras on a broadcast with action
     * MY_ACTION; steps go through String.valueOf, so 1234 becomes "1234". Any exception while
     * sending is swallowed, so callers get no failure signal.
     */
    protected void sendBroadcast(long lngSteps, String strCalory, String strDistance) {
        Intent broadcastIntent = new Intent();

        try {
            broadcastIntent.setAction("MY_ACTION");
            broadcastIntent.putExtra("STEPS", String.valueOf(lngSteps));
            broadcastIntent.putExtra("CALORY", strCalory);
            broadcastIntent.putExtra("DISTANCE", strDistance);
            this.getBaseContext().sendBroadcast(broadcastIntent);

        } catch (Exception e) {

        }

    }

    /**
     * Asks the given context to start SvcHealthSetting with a start-type extra, and returns this
     * so calls can be chained.
     */
    public SvcHealthSettingBase startResident(Context context) {
        Intent intent = new Intent(context, SvcHealthSetting.class);
        intent.putExtra("type", "start");
        context.startService(intent);
        return this;
    }

    /**
     * Static and replaced on each onCreate. Task reads it from its background thread and onDestroy
     * closes it, so it has to stay open while a Task runs.
     */
    protected static DbAccess _db;

    @Override
    public void onCreate() {

        super.onCreate();
        // The partial wake lock keeps the CPU running with the screen off, and it is held from
        // creation until onDestroy, not just during a request.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NHI21_SvcHealethSettingBase");
        wakeLock.acquire();

        _db = new DbAccess(this);
        _daoCfg = new SettingDao(this);
        _ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // When offline, setup blocks for two seconds on the thread that delivers onStartCommand
        // before it reports failure.
        if (setup()) {
            // startId travels with the task, so onPostExecute stops only this start, and a newer
            // start that arrived meanwhile keeps the service alive.
            new Task().prepare(TaskCode.TASK_SVC_SETTING, startId).execute();
        } else {
            // With no network nothing is sent: a retry alarm is armed ten minutes out and only
            // this start is ended.
            scheduleRetry();
            stopSelf(startId);
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Decides what follows a finished upload pass. A null result or a result of 1 posts the error
     * notification and re-arms the retry alarm, while 0 does nothing more. It returns
     * START_NOT_STICKY when the SERVICE_STATUS setting is false, and START_STICKY otherwise.
     */
    public int onTaskComplete(Object result, TaskCode code) {
        int returnCode = START_STICKY;
        // 1 means the upload failed
        int taskResult = 1;

        if (result == null) {
            // A null result also leaves taskResult at 1, so the block below runs as well;
            // scheduleRetry cancels the pending alarm before setting a new one, so the second call
            // only replaces the first.
            scheduleRetry();
        } else {
            switch (code) {
                case TASK_SVC_SETTING:
                    // doInBackground returns a boxed 0 or 1 for this task code; any other code
                    // leaves taskResult at 1 and counts as a failure.
                    taskResult = (Integer) result;
            }
        }

        if (taskResult == 1) {
            noticeError();
            scheduleRetry();
        }

        if (!_daoCfg.getBooValue("SERVICE_STATUS")) {
            returnCode = START_NOT_STICKY;
        }

        return returnCode;
    }

    public void onTaskCancel(Object object, TaskCode taskCode) {
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases the lock taken in onCreate. The error notification from noticeError is not
        // cancelled here and stays until the user dismisses or taps it.
        if (wakeLock != null) {
            wakeLock.release();
        }

        if (_ntfMgr != null) {
            _ntfMgr.cancel(NOTIFICATION_ID);
        }

        // Closes the static handle shared with Task, so _db is unusable until the next onCreate
        // opens a new one.
        _db.close();
    }

    /**
     * Arms a single one-shot alarm that restarts SvcHealthSetting ten minutes from now, so a call
     * at 09:55 targets 10:05. Any pending alarm for the same intent is cancelled first, which
     * makes repeated calls move the time rather than stack alarms. An RTC alarm does not wake a
     * sleeping device; it is delivered when the device next wakes.
     */
    public void scheduleRetry() {
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, SvcHealthSetting.class), 0);
        Calendar cld = Calendar.getInstance();

        cld.add(Calendar.MINUTE, 10);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(pi);
        am.set(AlarmManager.RTC, cld.getTimeInMillis(), pi);

    }

    /**
     * Cancels the retry alarm and stops the service. The PendingIntent matches the one from
     * scheduleRetry because both wrap an intent for the same component with request code 0.
     * stopSelf without an id stops the service even if other starts are pending.
     */
    public void stopResident(Context context) {
        Intent intent = new Intent(context, SvcHealthSetting.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        stopSelf();

    }

    /**
     * Runs one upload pass off the main thread. prepare has to be called before execute so that
     * taskCode and startId are set when onPostExecute uses them.
     */
    private class Task extends AsyncTask<String, Integer, Object> {

        protected TaskCode taskCode;
        protected int startId;

        public Task prepare(TaskCode code, int id) {
            taskCode = code;
            startId = id;
            return this;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            onTaskComplete(result, taskCode);
            // the run is over: stop unless a later start is pending; a retry alarm starts it again
            stopSelf(startId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task never reaches onPostExecute, so this start is not stopped and no
            // retry alarm is set here.
            onTaskCancel(null, taskCode);
        }

        @Override
        protected Object doInBackground(String... params) {

            // 0 = every queued record sent (or none queued), 1 = failure
            int result = 0;
            try {

                String strId;
                // Read once per pass, so every record in the pass is sent under this id.
                strId = _daoCfg.getStrValue("ACCOUNT_ID");

                DbAccess db = _db;
                SettingDao setDao = new SettingDao(SvcHealthSettingBase.this);
                HealthSettingDao dao = new HealthSettingDao(db);

                String strYear; // 対象年
                String strMonth; // 対象月
                String strDate; // 対象日

                // Queued records are the ones the DAO returns for "1". A successful send writes
                // "0" to the same send flag, so a record sent in this pass is not picked up again.
                // An empty list skips the loop and the pass reports 0.
                List<HealthSettingDto> lst = dao.getHealthList("1");
                HealthSettingDto dto;
                Iterator<HealthSettingDto> ite = lst.iterator();
                while (ite.hasNext()) {

                    dto = ite.next();
                    strYear = dto.getTargetYear();
                    // Passing month and day through Integer leaves no leading zeros, so the
                    // request carries values such as month=7 and day=5.
                    strMonth = Integer.valueOf(dto.getTargetMonth()).toString();
                    strDate = Integer.valueOf(dto.getTargetDate()).toString();

                    StringBuffer strParam = new StringBuffer();
                    strParam.append("regiInputData?");
                    strParam.append("accountId=" + strId);
                    strParam.append("&year=" + strYear);
                    strParam.append("&month=" + strMonth);
                    strParam.append("&day=" + strDate);
                    // Integer and decimal parts are stored separately and joined with a dot here,
                    // so 65 and 4 give weight=65.4.
                    strParam.append("&weight=" + dto.getWeight() + "." + dto.getWeightD());
                    strParam.append("&bodyfat=" + dto.getFatrate() + "." + dto.getFatrateD());
                    strParam.append("&smoking=" + dto.getTabaco());
                    // Only the memo is URL-encoded, as UTF-8, and String.valueOf turns a null memo
                    // into the text null before encoding.
                    strParam.append("&memo=" + URLEncoder.encode(String.valueOf(dto.getMemo()), "UTF-8"));
                    strParam.append("&weightCtrl=" + dto.getHealth());
                    strParam.append("&healthy=" + dto.getBalance());
                    strParam.append("&exercise=" + dto.getExercise());
                    strParam.append("&dental=" + dto.getDental());
                    strParam.append("&smile=" + dto.getSmile());
                    strParam.append("&alcohol=" + dto.getAlcohl());

                    URI uri = new URI("https://fitness-api.example/fitness/services/WebServiceForNhi21/"
                            + strParam.toString());
                    // A new client is made for each record, and its connection manager is shut
                    // down once the body has been read.
                    HttpClient client = new DefaultHttpClient();

                    HttpGet get = new HttpGet();
                    get.setURI(uri);

                    HttpResponse res;
                    res = client.execute(get);
                    String strLine;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            res.getEntity().getContent(), "UTF-8"));

                    StringBuffer xmlBuffer = new StringBuffer();
                    while ((strLine = reader.readLine()) != null) {
                        // Lines are trimmed and joined without separators, so the XML is parsed as
                        // one string with its indentation removed.
                        xmlBuffer.append(strLine.trim());
                    }
                    client.getConnectionManager().shutdown();

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = Xml.newPullParser();
                    xpp.setInput(new StringReader(xmlBuffer.toString()));

                    // A rejected reply ends the whole pass at once with 1. Records already sent in
                    // this pass stay marked, while this one and the rest keep their flag and are
                    // tried again by the next pass.
                    if (!doAnalyze(xpp)) {
                        Log.e(LOG_TAG, strYear + strMonth + strDate + " : " + "doAnalyze false");
                        return 1;
                    } else {
                        // 送信済み
                        dto.setSendFlg("0");
                        dao.updSendFlg(dto);
                        // 前回登録値更新
                        setDao.setStrValue("LAST_WEIGHT", dto.getWeight());
                        setDao.setStrValue("LAST_WEIGHT_D", dto.getWeightD());
                        setDao.setStrValue("LAST_FATRATE", dto.getFatrate());
                        setDao.setStrValue("LAST_FATRATE_D", dto.getFatrateD());

                        result = 0;

                    }
                    Log.i(LOG_TAG, strYear + strMonth + strDate + " : " + "update success");
                }

            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
                result = 1;
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
                result = 1;
            } catch (IOException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
                result = 1;
            } catch (SQLException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
                result = 1;
            } catch (Exception e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
                result = 1;
            }

            return result;
        }

    }

    /**
     * Returns true only when statusCd is "0"; a statusCd other than "0", a response without a
     * statusCd element or one that cannot be parsed gives false.
     */
    private boolean doAnalyze(XmlPullParser xml) {
        boolean result = false;

        try {

            int event = xml.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags, which is why it is compared only
                // inside the START_TAG case.
                String name = xml.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("statusCd")) {
                            // nextText leaves the parser on the closing tag, so the next() below
                            // moves past the element. A statusCd of 0 does not end the loop, and a
                            // later statusCd that is not 0 still makes the result false.
                            String strValue = xml.nextText();
                            if (!"0".equals(strValue)) {
                                Log.e(LOG_TAG, "doAnalyze statusCd : " + strValue);
                                return false;
                            }
                            result = true;
                        }
                }
                event = xml.next();

            }

        } catch (XmlPullParserException e) {
            result = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();

        } catch (Exception e) {
            result = false;
            Log.e(LOG_TAG, "doAnalyze");
            System.out.println(e.toString());
        }
        return result;
    }

    /**
     * Posts the failure notice with the auto-cancel flag under NOTIFICATION_ERROR_ID, so repeated
     * failures replace one notification rather than piling up.
     */
    private void noticeError() {

        NotificationManager ntfMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String strShowText = getResources().getString(R.string.serviceErrorMsgHealthSetting);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        NotificationCompat.Builder bldNotify = new NotificationCompat.Builder(this);
        bldNotify.setTicker("歩数計");
        bldNotify.setContentTitle("歩数計");
        bldNotify.setContentText(strShowText);
        bldNotify.setSmallIcon(R.drawable.icon);
        bldNotify.setWhen(System.currentTimeMillis());
        bldNotify.setContentIntent(contentIntent);
        bldNotify.build();
        Notification ntf = bldNotify.build();

        ntf.flags = Notification.FLAG_AUTO_CANCEL;
        ntfMgr.notify(NOTIFICATION_ERROR_ID, ntf);
    }

    /**
     * Reports whether a network is available. When offline it sleeps two seconds on the calling
     * thread before returning false; an interrupt during the sleep is logged and the method still
     * returns false.
     */
    protected boolean setup() {
        if (!NetworkUtil.hasConnectivity(this)) {
            try {
                Thread.sleep(2000L);

            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "setup");
                e.printStackTrace();
            }

            return false;
        }

        return true;
    }

}
