/*
 * Extends the base account with a numeric user id, 0 until set, and an access token secret that
 * starts as "0", like the token.
 */
package com.dradania.gshockplus.application;

/**
 * SNSAccount情報クラス
 */
public final class TwitterAccountInfo extends SnsAccountInfoBase {
	private long mUserId = 0;
	private String mOathAccessTokenSecret = ZERO_STRING;
	
	public void setUserId(final long aUserId) {
		mUserId = aUserId;
	}
	
	public long getUserId() {
		return mUserId;
	}
	
	public void setAccessTokenSecret(final String aAccessTokenSecret) {
		mOathAccessTokenSecret = aAccessTokenSecret;
	}
	
	public String getAccessTokenSecret() {
		return mOathAccessTokenSecret;
	}
}
