/*
 * Concrete step-counter service. The base class calls execTask after the sensor starts, which
 * stores this instance in the static _svcActive. The threshold and stop helpers then go through
 * that running instance.
 */
package jp.calderen.service;

import android.content.Context;

/**
 * <p>タイトル : 歩数計 サービス </p>
 * <p>説明 : 歩数計 サービス用マスタ</p>
 */
public class SvcWalkCnt extends SvcWalkCntBase {

  public static SvcWalkCntBase _svcActive;

  public final static String ACTION = "Walk Counter Service";

  protected static Thread _thrSvcExec;

  /**
   * サービス開始後処理
   */
  protected void execTask() {
    _svcActive = this;
  }

  /**
   * 歩数集計閾値レベルの値を変更します。
   * @param intLvl
   */
  public void setThresLvl(int intLvl) {
    // _svcActive stays null until a start command with the service enabled has run execTask, so a
    // level set before that is silently dropped.
    if (_svcActive != null) {
      _svcActive.doUpdThresLvl(intLvl);
    }
  }

  /**
   * サービスが起動中の場合、停止します。
   */
  public static void stopResidentIfActive(Context context) {
    if (_svcActive != null) {
      _svcActive.stopResident(context);
    }
  }

  public Context getContext() {
    return this;
  }
}
