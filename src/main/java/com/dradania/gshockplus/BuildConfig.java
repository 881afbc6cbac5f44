package com.dradania.gshockplus;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.dradania.gshockplus";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "A";
  public final static int VERSION_CODE = 1181704140;
  public final static String VERSION_NAME = "2.2.4(0414A)";
}
