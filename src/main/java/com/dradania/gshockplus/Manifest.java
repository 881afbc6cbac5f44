/*
 * Holds the app's custom permission name strings as compile-time constants, grouped under a nested
 * permission class.
 */
package com.dradania.gshockplus;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dradania.gshockplus.permission.C2D_MESSAGE";
    public static final String WATCH = "com.dradania.gshockplus.permission.WATCH";
  }
}
