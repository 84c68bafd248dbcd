/*
 * Concrete service that SvcStepHisBase starts and reschedules by class name, with an entry point
 * for an activity. Call prepare first to store the activity and task code, then doInBackground,
 * which uses that activity as the Context for starting this service. Without prepare,
 * targetActivity is null when startResident runs.
 */
package jp.calderen.service;

import android.content.Context;

import jp.calderen.TaskCode;
import jp.calderen.activity.BaseActivity;
import jp.calderen.activity.StepHisActivity;

/**
 * @description 歩数計Service
 */
public class SvcStepHis extends SvcStepHisBase {

    /** ACTION */
    public static final String ACTION = "Walk Counter Service";
    /** Thread実行中サービス */
    public static SvcStepHisBase _svcActive;
    /** スレッドタスク */
    protected static Thread _thrSvcExec;
    /** サービス */
    private SvcStepHis _svc;
    /** {@link BaseActivity} */
    protected BaseActivity targetActivity;
    /** {@link TaskCode} */
    protected TaskCode taskCode;

    /**
     * 実行準備
     * @param activity {@link StepHisActivity}
     * @param taskCd {@link TaskCode}
     * @return サービス本体
     */
    public SvcStepHisBase prepare(StepHisActivity activity, TaskCode taskCd) {
        // Returns this so prepare(...).doInBackground() can be chained.
        targetActivity = activity;
        this.taskCode = taskCd;
        return (this);
    }

    /** バックグラウンド実行 */
    public void doInBackground() {

        startResident(targetActivity);

    }

    /** 常駐サービス終了 */
    public static void stopResidentIfActive(Context context){
        // Does nothing while _svcActive is null. Otherwise it stops that instance and cancels its
        // retry alarm.
        if (null != _svcActive) {
            _svcActive.stopResident(context);
        }
    }

    /** Context取得 */
    public Context getContext() {
        // A Service is itself a Context, so the service object is returned as is.
        return (this);
    }

}
