/*
 * Schedules a daily reminder to enter health data and shows a reminder screen when today's entry
 * is missing. Each start reads NOTIFICATION_STATUS; when it is nonzero the service checks the
 * local database for today. Once the stored alarm time has passed, it either asks the web service
 * whether today's data exists (through Task, onTaskComplete and doAnalyze) or, when offline, opens
 * the reminder activity directly. scheduleNextTime then re-arms a wake-up alarm for noon or 20:00
 * and records that time in alarmSetTime, which the next start compares against the clock.
 */
package jp.calderen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import jp.calderen.TaskCode;
import jp.calderen.activity.HealthSettingActivity;
import jp.calderen.activity.NotificationDispActivity;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.HealthSettingDao;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SvcNotificationBase extends Service {

    private static final String LOG_TAG = "NHI21.SvcNotificationBase";

    private SettingDao _daoCfg;
    /**
     * Time of the currently armed alarm in epoch milliseconds, and a start triggers the check only
     * once the clock has reached it.
     */
    private long alarmSetTime;

    /**
     * Binding returns this plain Binder, and its onTransact only forwards to the default.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * Starts SvcNotification through the given context with a start-type extra, and returns this
     * for chaining.
     */
    public SvcNotificationBase startResident(Context context) {

        Log.d(LOG_TAG, "startResident Call:SvcNotifiCation");

        Intent intent = new Intent(context, SvcNotification.class);
        intent.putExtra("type", "start");
        context.startService(intent);
        return this;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate:SvcNotification");

        super.onCreate();
        // Long.MAX_VALUE means no alarm is known yet, so the first start of a fresh instance never
        // passes the time check and only schedules. The check runs on a later start, once
        // scheduleNextTime has stored a time that has passed.
        alarmSetTime = Long.MAX_VALUE;
        _daoCfg = new SettingDao(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnCode;

        Log.d(LOG_TAG, "onStartCommand:SvcNotification");

        super.onStartCommand(intent, flags, startId);
        int notice = _daoCfg.getIntValue("NOTIFICATION_STATUS");
        // A status of 0 returns START_NOT_STICKY and schedules nothing, and an alarm already armed
        // is not cancelled on this path.
        if (notice == 0) {
            returnCode = START_NOT_STICKY;
        } else {

            boolean toDayNoticeFlg = false; //当日分登録済み

            Calendar cldToday = Calendar.getInstance();

            //登録済チェック
            try {
                // Any failure in this lookup is printed and leaves toDayNoticeFlg false, which is
                // treated as no entry for today.
                DbAccess db = new DbAccess(this);
                String strParam = HealthSettingActivity.FMT_DATE.format(cldToday.getTime());
                HealthSettingDao dao = new HealthSettingDao(db);
                toDayNoticeFlg = dao.isCount(strParam);

            } catch (Exception e) {
                e.printStackTrace();
            }

            long timeNow = Calendar.getInstance().getTimeInMillis();
            Log.d(LOG_TAG, "alarmTime:" + alarmSetTime + "  Now:" + timeNow);

            // The server is asked only when today is not registered locally and the armed time has
            // come. An alarm set for 12:00 that fires at 12:00:01 passes, while a manual start at
            // 11:30 does not.
            if (!toDayNoticeFlg && (alarmSetTime <= timeNow)) {

                if (NetworkUtil.hasConnectivity(this)) {
                    // The answer arrives in onTaskComplete, which shows the reminder unless the
                    // server reports today's data.
                    new Task().prepare(TaskCode.TASK_SVC_HEALTH_SETTING_GET).execute();

                } else {
                    // Without a network the server cannot be asked, so the reminder is shown on
                    // the local check alone.
                    dispActibityStart();
                }

            }

            // This schedules while the task may still be running, and onTaskComplete schedules
            // again with the server's answer, replacing this alarm. At 12:00 with status 3 and
            // nothing local, this call arms 20:00 today; if the server then has today's data, the
            // later call moves it to 12:00 tomorrow.
            scheduleNextTime(notice, toDayNoticeFlg);
            returnCode = START_STICKY;
            execTask();

        }


        return returnCode;
    }

    /**
     * 通知表示用のアクティビティ起動
     */
    private void dispActibityStart() {

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        // EXCLUDE_FROM_RECENTS keeps the reminder out of the recent-apps list, and CLEAR_TOP
        // clears anything above an existing instance instead of stacking another copy.
        Intent dspIntent = new Intent(this, NotificationDispActivity.class);
        dspIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dspIntent);

    }


    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:SvcNotification");

        super.onDestroy();

    }

    /**
     * Chooses the next reminder time and arms a wake-up alarm for it, replacing any earlier one.
     * The target is tomorrow when today is registered, when it is 20:00 or later, or when
     * noticeFlg equals 1 at noon or later; otherwise it is today. The lowest bit of noticeFlg
     * picks 12:00, else 20:00, and today's noon is used only before 12. Flag 3 at 14:00
     * unregistered gives 20:00 today, flag 1 at 14:00 gives 12:00 tomorrow, and flag 2 at 09:00
     * gives 20:00 today.
     */
    public void scheduleNextTime(int noticeFlg, boolean toDayNoticeFlg) {

        Log.d(LOG_TAG, "scheduleNextTime:SvcNotification");

        Intent intent = new Intent(getApplicationContext(), SvcNotification.class);
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

        Calendar cld = Calendar.getInstance();
        int hour = cld.get(Calendar.HOUR_OF_DAY);
        // bit 1 of noticeFlg selects the noon notification
        if (toDayNoticeFlg || hour >= 20 || noticeFlg == 1 && hour >= 12) {

            cld.add(Calendar.DATE, 1);       //次の日
            if ((noticeFlg & 1) != 0) {
                cld.set(Calendar.HOUR_OF_DAY, 12);
                cld.set(Calendar.MINUTE, 0);
                cld.set(Calendar.SECOND, 0);
                cld.set(Calendar.MILLISECOND, 0);
            } else {
                cld.set(Calendar.HOUR_OF_DAY, 20);
                cld.set(Calendar.MINUTE, 0);
                cld.set(Calendar.SECOND, 0);
                cld.set(Calendar.MILLISECOND, 0);
            }
        } else {
            if ((noticeFlg & 1) != 0 && hour < 12) {
                cld.set(Calendar.HOUR_OF_DAY, 12);
                cld.set(Calendar.MINUTE, 0);
                cld.set(Calendar.SECOND, 0);
                cld.set(Calendar.MILLISECOND, 0);
            } else {
                cld.set(Calendar.HOUR_OF_DAY, 20);
                cld.set(Calendar.MINUTE, 0);
                cld.set(Calendar.SECOND, 0);
                cld.set(Calendar.MILLISECOND, 0);
            }
        }

        Date alDate = cld.getTime();
        Log.d(LOG_TAG, "NextTime:" + alDate.toString());

        // Stored so that the next onStartCommand can tell whether this alarm time has been
        // reached.
        alarmSetTime = cld.getTimeInMillis();

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(sender);
        // RTC_WAKEUP wakes the device at the set time. The alarm is one-shot, so each run has to
        // schedule the next one.
        am.set(AlarmManager.RTC_WAKEUP, alarmSetTime, sender);

    }

    /**
     * Cancels the reminder alarm and stops the service. The PendingIntent matches the one from
     * scheduleNextTime because both target SvcNotification with request code 0.
     */
    public void stopResident(Context context) {

        Log.d(LOG_TAG, "stopResident:SvcNotification");

        Intent intent = new Intent(context,
                SvcNotification.class);
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(sender);

        stopSelf();

    }

    /**
     * Acts on the server's answer. When doAnalyze returns true, today's data is already on the
     * server and no reminder is shown. A null result from a failed request, a rejected reply or a
     * reply without statusCd all count as unregistered and open the reminder activity. It then
     * reschedules with the current NOTIFICATION_STATUS and that answer.
     */
    public void onTaskComplete(Object result, TaskCode code) {

        Log.d(LOG_TAG, "onTaskComplete:SvcNotification");

        boolean toDayNoticeFlg = false;

        XmlPullParser xml = null;
        if (result != null) {
            xml = (XmlPullParser) result;
        }

        if (xml != null) {

            switch (code) {
                case TASK_SVC_HEALTH_SETTING_GET:
                    Log.d(LOG_TAG, "onTaskComplete:TASK_SVC_HEALTH_SETTING_GET recive");
                    toDayNoticeFlg = doAnalyze(xml);
                    break;
                default:
                    break;
            }
        }

        if (!toDayNoticeFlg){
            dispActibityStart();
        }

        int notice = _daoCfg.getIntValue("NOTIFICATION_STATUS");
        scheduleNextTime(notice, toDayNoticeFlg );

    }

    public void onTaskCancel(Object object, TaskCode taskCode) {

    }

    /**
     * Fetches today's entry from the web service off the main thread; prepare has to be called
     * before execute so that taskCode is set for onPostExecute.
     */
    private class Task extends AsyncTask<String, Integer, Object> {

        protected TaskCode taskCode;

        public Task prepare(TaskCode code) {
            taskCode = code;
            return this;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // This runs on the main thread, so the activity start and alarm scheduling in
            // onTaskComplete happen there.
            onTaskComplete(result, taskCode);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled fetch neither shows the reminder nor reschedules, so the alarm armed in
            // onStartCommand stays in place.
            onTaskCancel(null, taskCode);
        }

        @Override
        protected Object doInBackground(String... params) {

            try {

                String strId;

                strId = _daoCfg.getStrValue("ACCOUNT_ID");
                Date toDay = new Date();
                // Year, month and day come from the current date through HealthSettingActivity's
                // formatters, so their padding follows those formats.
                String strYear = HealthSettingActivity.FMT_YYYY.format(toDay);
                String strMon = HealthSettingActivity.FMT_M.format(toDay);
                String strDate = HealthSettingActivity.FMT_D.format(toDay);

                String param = new StringBuilder()
                        .append("getInputData?")
                        .append("accountId=").append(strId)
                        .append("&").append("year=").append(strYear)
                        .append("&").append("month=").append(strMon)
                        .append("&").append("day=").append(strDate)
                        .toString();

                URI uri = new URI(new StringBuilder()
                        .append("https://fitness-api.example/fitness/services/WebServiceForNhi21/")
                        .append(param).toString());

                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet();
                get.setURI(uri);


                HttpResponse res;
                res = client.execute(get);
                String strLine;
                BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));

                // The body is read in full and the connection is shut down before parsing, so the
                // returned parser works from memory and can be used on the main thread without
                // network access.
                StringBuffer xmlBuffer = new StringBuffer();
                while ((strLine = reader.readLine()) != null) {
                    xmlBuffer.append(strLine.trim());
                }
                client.getConnectionManager().shutdown();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(new StringReader(xmlBuffer.toString()));

                return xpp;


            } catch (URISyntaxException e) {
                // Every exception is logged and falls through to return null, which onTaskComplete
                // treats as not registered.
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (SQLException e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Returns true only when the reply has a statusCd element, every statusCd read is 0, and every
     * element other than the two wrappers and memo has non-empty text. The first failed check
     * returns false at once, so statusCd 0 followed by any other empty element gives false, while
     * an empty memo is accepted.
     */
    private boolean doAnalyze(XmlPullParser xml) {
        boolean result = false;
        boolean hasStatus = false;

        Log.d(LOG_TAG, "doAnalyze:SvcNotification");

        try {

            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xml.getName();

                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String strTxt = "";
                        // every element except the wrappers must carry a value (memo may be empty)
                        if (!"getInputDataResponse".equals(name) && !"return".equals(name)) {
                            strTxt = xml.nextText();
                            if ("".equals(strTxt) && !"memo".equals(name)) {
                                return result;
                            }
                        }
                        if (name.equals("statusCd") && !"0".equals(strTxt)) {
                            Log.e(LOG_TAG, "doAnalyze statusCd : " + strTxt);
                            return result;
                        }
                        // Records that a valid statusCd was seen, because without one the loop can
                        // finish cleanly and still return false.
                        hasStatus |= name.equals("statusCd");
                    }
                }
                event = xml.next();
            }

            result = hasStatus;

        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();

        } catch (Exception e) {
            Log.e(LOG_TAG, "doAnalyze");
            System.out.println(e.toString());
        }

        return result;
    }

    /**
     * Hook run at the end of every start with a nonzero NOTIFICATION_STATUS, after the next alarm
     * is armed.
     */
    abstract protected void execTask();


}
