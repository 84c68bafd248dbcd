/*
 * Runs the health-setting service for an activity. prepare stores the activity and task code and
 * returns this for chaining. doInBackground then starts the resident service on that stored
 * activity, so prepare must come first.
 */
package jp.calderen.service;

import android.content.Context;

import jp.calderen.TaskCode;
import jp.calderen.activity.BaseActivity;
import jp.calderen.activity.HealthSettingActivity;

public class SvcHealthSetting extends SvcHealthSettingBase {
    public static SvcHealthSettingBase _svcActive;
    protected static Thread _thrSvcExec;

    public static final String ACTION = "Walk Counter Service";

    private SvcHealthSetting _svc;

    protected BaseActivity targetActivity;
    protected TaskCode taskCode;

    public SvcHealthSetting() {
    }

    public SvcHealthSettingBase prepare(HealthSettingActivity activity, TaskCode code) {
        this.targetActivity = activity;
        this.taskCode = code;
        return this;
    }

    public void doInBackground() {
        startResident(targetActivity);
    }

    /**
     * This does something only when the static _svcActive holds an instance.
     */
    public static void stopResidentIfActive(Context context) {
        if (_svcActive != null) {
            _svcActive.stopResident(context);
        }
    }

    /**
     * Returns the service object itself, which serves as the Context.
     */
    public Context getContext() {
        return this;
    }
}
