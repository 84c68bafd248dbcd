/*
 * Runs a started service that uploads step history rows from the local database, one HTTP GET per
 * row. onStartCommand checks connectivity through setup. With a network, it gives the start id to
 * an AsyncTask whose doInBackground reads ACCOUNT_ID, fetches rows through StepHisDao, sends each
 * with its date and step count, checks the XML reply with doAnalyze and deletes the row once the
 * reply passes. The result, 0 or 1, comes back on the main thread to onTaskComplete, which posts
 * an error notice and sets an alarm ten minutes ahead on 1; stopSelf(startId) then ends that
 * start. The wake lock, database and notification manager are taken in onCreate, released in
 * onDestroy and kept in static fields shared by all instances.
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.calderen.R;
import jp.calderen.TaskCode;
import jp.calderen.db.DbAccess;
import jp.calderen.db.dao.SettingDao;
import jp.calderen.db.dao.StepHisDao;
import jp.calderen.db.dto.StepHisDto;
import jp.calderen.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @description 歩数履歴サーバ送信Service基底
 */
public abstract class SvcStepHisBase extends Service {

    /** ロータグ */
    private static final String LOG_TAG = "NHI21.SvcStepHis";
    /** <font color=red>パワーマネージャ</font>*/
    private static PowerManager pm;
    /** <font color=red>ウェイクロック</font>*/
    private static PowerManager.WakeLock wl;
    /** 通知ID<font color=red>(エラー通知)</font> */
    private static int NOTIFICATION_ERROR_ID = R.string.serviceErrorMsg;
    /** マネージャNotification */
    private static NotificationManager _ntfMgr;
    /** ローカルDBアクセス */
    protected static DbAccess _db;

    /** 通知ID<font color=red>(本体)</font> */
    private static int NOTIFICATION_ID = R.layout.history_dsp;
    /** SettingDao */
    private SettingDao _daoCfg;


    /** サービスオブジェクト */
    protected final IBinder binder = new Binder() {
        // Passes every transaction to Binder's default handling, so a bound client gets a plain
        // Binder with no service-specific calls.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Broadcasts action MY_ACTION with the step count as a decimal string and the calorie and
     * distance text as given; for example, 450 steps travels as STEPS = "450". Any exception while
     * sending is swallowed, so the caller cannot tell whether the broadcast went out.
     */
    protected void sendBroadcast(long lngSteps, String strCalory, String strDistance) {

        Intent broadcastIntent = new Intent();
        try {
            broadcastIntent.setAction("MY_ACTION");
            broadcastIntent.putExtra("STEPS", String.valueOf(lngSteps));
            broadcastIntent.putExtra("CALORY", strCalory);
            broadcastIntent.putExtra("DISTANCE", strDistance);

            getBaseContext().sendBroadcast(broadcastIntent);
        } catch (Exception e) {
        }
    }

    /** 常駐サービス開始 */
    public SvcStepHisBase startResident(Context context) {
        // サービス開始準備
        Intent intent = new Intent(context, SvcStepHis.class);
        // The intent names SvcStepHis by class, so the request reaches its onStartCommand whether
        // the service is already running or must be created first. startService on a running
        // service does not call onCreate again.
        intent.putExtra("type", "start");

        // サービス開始
        context.startService(intent);

        return (this);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();

        // サービス優先指定
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the row uploads can
        // finish. It stays held until onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NHI21_SvcStepHisBase");
        wl.acquire();

        // The database must be open before a task starts, because the task's StepHisDao reads and
        // deletes rows through the static _db.
        _db = new DbAccess(this);
        _daoCfg = new SettingDao(this);
        _ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * バックグラウンド処理実行メソッド
     * <p>ネットワーク未接続時は再実行を予約
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        // When there is no connection, setup blocks this thread for about two seconds and then
        // returns false.
        if (setup()) {
            // The start id travels with the task so that onPostExecute stops only this start. A
            // newer start request keeps the service alive.
            new Task().prepare(TaskCode.TASK_SVC_HOSU_JISSEKI, startId).execute();
        } else {
            // Without a network, no task runs. The ten-minute alarm is set and this start is
            // stopped, so the next attempt comes from the alarm.
            scheduleRetry();
            stopSelf(startId);
        }

        // START_STICKY asks the system to recreate the service if it is killed while started.
        return Service.START_STICKY;
    }

    /**
     * タスク完了後の処理
     * <ul>
     * <li>正常以外は通知メッセージ出力後「再登録するAlaram」を設定</li>
     * <li>SERVICE_STATUSがfalseの場合<font color=red>START_NOT_STICKY</font>を返す</li>
     * </ul>
     * @param result 処理結果
     * @param taskCode 処理コード
     * @return START_STICKY または START_NOT_STICKY
     */
    public int onTaskComplete(Object result, TaskCode taskCode) {
        // isResult starts at 1, so a null result or a task code other than TASK_SVC_HOSU_JISSEKI
        // counts as failure. Example: result 0 with TASK_SVC_HOSU_JISSEKI skips the notice, while
        // result 1 posts it and sets the alarm.
        int ret = Service.START_STICKY;
        int isResult = 1;

        if (null == result) {
            // A null result sets the alarm here and, because isResult stays 1, again below.
            // scheduleRetry cancels the earlier alarm each time, so one alarm remains, ten minutes
            // from the second call.
            scheduleRetry();
        } else {
            switch (taskCode) {
            case TASK_SVC_HOSU_JISSEKI:
                // The cast expects the Integer that Task.doInBackground returns.
                isResult = (Integer) result;
                break;
            default:
                break;
            }
        }

        if(isResult == 1){
            noticeError();
            scheduleRetry();
        }

        // The notice and retry above happen either way; the SERVICE_STATUS setting only changes
        // which start mode is returned.
        if (!_daoCfg.getBooValue("SERVICE_STATUS")) {
            ret = Service.START_NOT_STICKY;
        }

        return ret;
    }

    /** タスクキャンセル後の処理 */
    public void onTaskCancel(Object result, TaskCode taskCode) {
    }

    /**
     * {@inheritDoc}
     * <p>ウェイクロック、Notficationマネージャを開放
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock and clears any notification under NOTIFICATION_ID. The error
        // notice uses NOTIFICATION_ERROR_ID, so it is not touched here.
        if (null != wl) {
            wl.release();
        }

        if (null != _ntfMgr) {
            _ntfMgr.cancel(NOTIFICATION_ID);
        }
        // _db is static, so closing it here affects every holder of that reference, including a
        // StepHisDao built on it.
        _db.close();
    }


    /** 次回のService起動時刻設定 */
    public void scheduleRetry() {
        // Request code 0 and an intent naming only the class make this PendingIntent match the one
        // stopResident builds, because extras and flags take no part in the match. This is what
        // lets stopResident cancel the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, SvcStepHis.class), 0);

        // Example: called at 21:50 local time, the alarm is set for 22:00.
        Calendar cld = Calendar.getInstance();
        // 10分後に再実行
        cld.add(Calendar.MINUTE, 10);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps at most one pending retry for this PendingIntent.
        am.cancel(pendingIntent);
        // RTC uses wall-clock time and does not wake the device, so a retry that falls due while
        // the device sleeps runs at the next wake.
        am.set(AlarmManager.RTC, cld.getTimeInMillis(), pendingIntent);
    }


    /**
     * 常駐サービス終了
     * @param context コンテキスト
     */
    public void stopResident(Context context){
        // サービス終了準備
        Intent intent = new Intent(context, SvcStepHis.class);
        // Builds the same service PendingIntent as scheduleRetry, so the cancel below removes a
        // pending retry alarm before the service stops.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // AlarmManager解除
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);

        // サービス終了
        stopSelf();
    }




    /**
     * バックグラウンドタスク準備
     * @return boolean
     * <ul>
     * <li>true：ネットワーク正常</li>
     * <li>false：ネットワーク異常</li>
     * </ul>
     */
    protected boolean setup() {
        // Only the connection check decides the result; an interrupted sleep still ends with
        // false.
        boolean isSuccess = true;

        // ネットワークに接続されているかチェック
        if (!NetworkUtil.hasConnectivity(this)) {
            try {
                // エラーの場合少し待つ(2秒)
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "setup");
                e.printStackTrace();
            }
            isSuccess = false;
        }

        return (isSuccess);
    }

    /**
     * Passes only on a statusCd element whose text is "0". Another statusCd, a response with no
     * statusCd or a parse error fails.
     */
    private boolean doAnalyze(XmlPullParser xpp){

        // ret stays false until a statusCd element with text 0 is seen. With several statusCd
        // elements each must be 0, because the first other value returns false at once. Example:
        // <res><statusCd>0</statusCd></res> gives true, and a reply with no statusCd gives false.
        boolean ret = false;

        try {
            String strTagName;
            String txt;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // タグ名を確認
                strTagName = xpp.getName();

                switch (eventType) {

                case XmlPullParser.START_TAG:
                    if(strTagName.equals("statusCd")){
                        // nextText reads the element's text and leaves the parser on its END_TAG,
                        // so the next() below moves past the element.
                        txt = xpp.nextText();
                        if(!"0".equals(txt)){
                            ret = false;
                            Log.e(LOG_TAG, "doAnalyze statusCd : " + txt);
                            return(ret);
                        }
                        ret = true;
                    }
                    break;
                }

                // 次のイベントタイプへ
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // A malformed or empty body ends here with false, which the task turns into result 1
            // and stops at the current row.
            ret = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (IOException e) {
            ret = false;
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (Exception e) {
            ret = false;
            Log.e(LOG_TAG, "doAnalyze");
            System.out.println(e.toString());
        }

        return (ret);
    }

    /**
     * Posts the step-history error notice under the fixed NOTIFICATION_ERROR_ID, the same id the
     * step-width service uses, so a newer failure from either service replaces the shown notice.
     * The content intent wraps an empty Intent.
     */
    private void noticeError() {


        NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String strShowText = this.getResources().getString(R.string.serviceErrorMsgStepHis);

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), 0);

        NotificationCompat.Builder bldNotify = new NotificationCompat.Builder(this);
        bldNotify.setTicker("歩数計");
        bldNotify.setContentTitle("歩数計");
        bldNotify.setContentText(strShowText);
        bldNotify.setSmallIcon(R.drawable.icon);
        bldNotify.setWhen(System.currentTimeMillis());
        bldNotify.setContentIntent(pi);
        bldNotify.build();

        // FLAG_AUTO_CANCEL, set next, removes the notice when the user taps it. Assigning flags
        // replaces any flags the builder set.
        Notification ntf = bldNotify.build();

        //ユーザーが操作するまで通知状態
        ntf.flags = Notification.FLAG_AUTO_CANCEL;

        //通知状態の表示
        ntfMgr.notify(NOTIFICATION_ERROR_ID, ntf);
    }



    /**
     * Carries the row uploads off the main thread. doInBackground returns 0 when every fetched row
     * was sent and deleted, or when there were none, and 1 at the first failure; onPostExecute
     * passes that to onTaskComplete on the main thread and then stops its start id.
     */
    private class Task extends AsyncTask<String, Integer, Object> {

        /** {@link TaskCode} */
        protected TaskCode taskCode;
        /** このタスクを始めたstartId */
        protected int startId;

        /**
         * 実行準備
         * @param taskCode {@link TaskCode}
         * @param startId onStartCommandのstartId
         */
        public Task prepare(TaskCode taskCode, int startId) {
            this.taskCode = taskCode;
            this.startId = startId;
            return (this);
        }

        /** タスク後処理 */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onTaskComplete runs before stopSelf, so the notice and alarm are set while this
            // start is still active.
            onTaskComplete(result, this.taskCode);
            // 送信を終えたらサービス終了(後の開始があれば続行)。再実行はAlarmが起動する
            stopSelf(this.startId);
        }

        /** 処理中断時 */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask does not call onPostExecute for a cancelled task, so on this path neither
            // onTaskComplete nor stopSelf runs.
            onTaskCancel(null, this.taskCode);
        }


        /** {@inheritDoc} */
        @Override
        protected Object doInBackground(String... params) {

            // An empty row list sends nothing and returns 0: no notice, no retry.
            int ret = 0;

            try {
                //設定情報
                String strId = _daoCfg.getStrValue("ACCOUNT_ID");

                // The DAO shares the static database opened in onCreate and closed in onDestroy.
                StepHisDao dao = new StepHisDao(SvcStepHisBase._db);

                // An empty list skips the loop and keeps ret at 0.
                List<StepHisDto> lst = dao.getStepHisList("1");

                StepHisDto objStepHisDto;
                Iterator<StepHisDto>ite = lst.iterator();

                while(ite.hasNext()){
                    objStepHisDto = ite.next();

                    String strYear = objStepHisDto.getTargetYear();
                    // Month and day pass through Integer.valueOf and then toString, so the query
                    // carries plain decimal numbers. If a getter returns text such as "03", it is
                    // sent as 3.
                    String strMonth = Integer.valueOf(objStepHisDto.getTargetMonth()).toString();
                    String strDate = Integer.valueOf(objStepHisDto.getTargetDate()).toString();

                    //歩数通信
                    StringBuffer strParam = new StringBuffer();
                    // For account A1 and a row for year 2023, month 4, day 9 with 8000 steps, the
                    // path ends
                    // regiSteps?accountId=A1&year=2023&month=4&day=9&steps=8000&autoFlg=0. A value
                    // the URI parser rejects raises URISyntaxException and yields 1.
                    strParam.append("regiSteps?");
                    strParam.append("accountId=" + strId);
                    strParam.append("&year=" + strYear);
                    strParam.append("&month=" + strMonth);
                    strParam.append("&day=" + strDate);
                    strParam.append("&steps=" + objStepHisDto.getStep());
                    strParam.append("&autoFlg=" + "0");

                    // 接続先API指定
                    URI uri = new URI("https://stepsvc.example/fitness/services/WebServiceForNhi21/" + strParam.toString());

                    // リクエスト作成
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    request.setURI(uri);

                    // リクエスト送信
                    HttpResponse httpResponse = httpClient.execute(request);

                    // レスポンスを確認(XML)
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                    StringBuffer xmlBuffer = new StringBuffer();
                    String strLine = null;
                    while ((strLine = reader.readLine()) != null) {
                        // Each line is trimmed and joined with no separator, so whitespace between
                        // tags disappears and text split across lines becomes one piece.
                        xmlBuffer.append(strLine.trim());
                    }
                    httpClient.getConnectionManager().shutdown();

                    // XMLPullParserのインスタンス取得
                    XmlPullParserFactory pullParserFactory;
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);

                    XmlPullParser xpp = Xml.newPullParser();
                    xpp.setInput(new StringReader(xmlBuffer.toString()));

                    if(!doAnalyze(xpp)){
                        Log.e(LOG_TAG, strYear + strMonth + strDate + " : doAnalyze false");
                        // Returning 1 stops at this row. Rows confirmed earlier in the loop are
                        // already deleted, while this row and any later rows stay for the next
                        // run.
                        return (1);
                    }


                    // The delete key joins the raw getter values, not the Integer-formatted month
                    // and day used in the query. A row is deleted only after its reply passes
                    // doAnalyze.
                    dao.delTarget(objStepHisDto.getTargetYear() + objStepHisDto.getTargetMonth() + objStepHisDto.getTargetDate());

                    // A failure leaves the loop by return or exception, so reaching the end of the
                    // loop means every fetched row was confirmed.
                    ret = 0;
                    Log.i(LOG_TAG, strYear + strMonth + strDate + " : update success");
                }


            } catch (URISyntaxException e) {
                // Every caught failure becomes 1, which onTaskComplete answers with the error
                // notice and a ten-minute retry. Rows deleted before the exception stay deleted.
                ret = 1;
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                ret = 1;
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (IOException e) {
                ret = 1;
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (SQLException e) {
                ret = 1;
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            } catch (Exception e) {
                ret = 1;
                Log.e(LOG_TAG, "connectApi");
                e.printStackTrace();
            }

            return (ret);

        }

    }

}
