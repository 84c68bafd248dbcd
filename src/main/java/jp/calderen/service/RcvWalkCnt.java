/*
 * Starts resident services on device boot, based on stored settings read through SettingDao. The
 * walk counter starts if SERVICE_STATUS is true. The notification and wearable-data services each
 * start if their integer status is non-zero. Each check is made independently.
 */
package jp.calderen.service;

import android.content.Context;

import jp.calderen.db.dao.SettingDao;

public class RcvWalkCnt extends RcvWlkCntBase {

    @Override
    protected void onDeviceBoot(Context context) {
        SettingDao daoCfg = new SettingDao(context);
        boolean blnServiceStatus = daoCfg.getBooValue("SERVICE_STATUS");
        if (blnServiceStatus) {
            new SvcWalkCnt().startResident(context);
        }

        //通知サービス
        int notice = daoCfg.getIntValue("NOTIFICATION_STATUS");
        if (notice != 0) {
            new SvcNotification().startResident(context);
        }

        //Gear S2 cooperation
        int gearS2CoopStatus = daoCfg.getIntValue("S2GEAR_COOP_STATUS");
        if (gearS2CoopStatus != 0) {
            // The wearable-data service is given the application context rather than the
            // receiver's context.
            new SvcWearableData().startResident(context.getApplicationContext());
        }
    }
}
