package com.dradania.gshockplus.email;

/**
 * 結果コード.
 */
public enum ResultCode {

    //正常にメール送受信等の処理が完了
    SUCCESS,

    // サーバに接続や応答がない場合
    NOT_RESPONDING_SERVER,

    // 不正アカウント(アカウント名又はパスワード不正)
    INCORRECT_ACCOUNT,

    // 未対応サーバ
    UNSUPPORTED_SERVER,

    // 不明なエラー
    UNKNOWN_ERR,

    /**
     * No description given; treat its meaning as defined by callers.
     */
    DISABLE_ALERT,

    // アプリを起動していないため処理できない
    BEFORE_RUNNING,

}
