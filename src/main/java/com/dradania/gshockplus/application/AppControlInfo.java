/*
 * Plain mutable record of an app's package name, display name and an owner flag meant to be
 * OWNER_USER or OWNER_THIS; both names start as null and the owner starts as OWNER_USER.
 */
package com.dradania.gshockplus.application;

public final class AppControlInfo {
	public static final int OWNER_USER = 0;
	public static final int OWNER_THIS = 1;

	private String mPackageName = null;
	private String mAppName = null;
	private int mOwner = OWNER_USER;

	public AppControlInfo() {
		super();
	}

	/**
	 * Copies package and app names and the owner.
	 */
	public AppControlInfo(AppControlInfo aInfo) {
		mPackageName = aInfo.mPackageName;
		mAppName = aInfo.mAppName;
		mOwner = aInfo.mOwner;
	}

	public void setPackageName(String aPackageName) {
		mPackageName = aPackageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setAppName(String aAppName) {
		mAppName = aAppName;
	}

	public String getAppName() {
		return mAppName;
	}

	/**
	 * There is no range check: any int is stored, not only OWNER_USER or OWNER_THIS.
	 */
	public void setOwner(int aOwner) {
		mOwner = aOwner;
	}

	public int getOwner() {
		return mOwner;
	}

}
