package jp.calderen.service;

import android.os.Binder;

/**
 * <p>
 * タイトル： [ サービス ] 歩数計 バインダ
 * </p>
 */
public class WalkCntBinder extends Binder {

	/**
	 * 歩数計
	 */
	SvcWalkCnt service;

	/**
	 * コンストラクタ
	 */
	public WalkCntBinder(SvcWalkCnt service) {
		// getService returns this same instance unchanged.
		this.service = service;
	}

	/**
	 * 歩数計取得
	 * @return 歩数計
	 */
	public SvcWalkCnt getService() {
		return service;
	}
}
