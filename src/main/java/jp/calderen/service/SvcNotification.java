/*
 * Concrete notification service whose execTask hook stores the running instance in the static
 * _svcActive, so stopResidentIfActive can stop it and cancel its alarm from any context;
 * getContext returns the service itself.
 */
package jp.calderen.service;

import android.content.Context;

public class SvcNotification extends SvcNotificationBase {

    public static final String ACTION = "Notification Service";
    public static SvcNotificationBase _svcActive;
    protected static Thread _thrSvcExec;


    protected void execTask() {

        /*
         *
         * 特に何もする必要がないのでtaskを実行する手前にthisで返すだけ。
         */

        _svcActive = this;
    }

    public static void stopResidentIfActive(Context context) {

        if (_svcActive != null) {
            _svcActive.stopResident(context);
        }
    }

    public Context getContext() {
        return this;
    }

}
