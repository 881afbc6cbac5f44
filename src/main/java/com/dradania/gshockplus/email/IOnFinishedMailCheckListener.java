package com.dradania.gshockplus.email;

/**
 * メール受信が終了したことを受け取るためのリスナ.
 */
public interface IOnFinishedMailCheckListener {
	/**
	 * メール受け取りの終了時に呼び出される.
	 * @param aMailInfo 新着メール情報
	 * @param aResultCode 結果コード
	 */
	public void onFinishedMailCheck(NewMailInfo aMailInfo, ResultCode aResultCode);
}
