/*
 * Routes all app logging to android.util.Log under a per-category tag taken from Tag. Every method
 * is gated on isLoggable for the single tag gshockplus at the message's level, so output is
 * switched on or off for all categories together. For example, setting that tag's log level to
 * DEBUG enables d for every Tag.
 */
package com.dradania.gshockplus.util;

/**
 * Logクラス ログ出力に関する機能を提供する場合、すべてこちらを利用してください。
 */
public final class Log {

    private static final String LOGGABLE_TAG = "gshockplus";

    /**
     * 利用しないでください。
     */
    private Log() {
    }

    public static boolean isLoggable(int aLevel) {
        // Asks Android whether the fixed tag gshockplus is enabled at aLevel; the category tag
        // passed to the log methods plays no part in this check.
        return android.util.Log.isLoggable(LOGGABLE_TAG, aLevel);
    }

    public static void d(Tag aTag, String aMsg) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(aTag.getTag(), aMsg);
        }
        if (aTag == Tag.GTS) {
        }
    }

    public static void w(Tag aTag, String aMsg) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aTag.getTag(), aMsg);
        }
        if (aTag == Tag.GTS) {
        }
    }

    public static void w(Tag aTag, String aMsg, Throwable aThrowable) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aTag.getTag(), aMsg, aThrowable);
        }
        if (aTag == Tag.GTS) {
        }
    }

    public static void e(Tag aTag, String aMsg) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aTag.getTag(), aMsg);
        }
        if (aTag == Tag.GTS) {
        }
    }

    public static void e(Tag aTag, String aMsg, Throwable aThrowable) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aTag.getTag(), aMsg, aThrowable);
        }
        if (aTag == Tag.GTS) {
        }
    }

    public static enum Tag {
        USER("User"),
        BLUETOOTH("Bluetooth"),
        FILE("File"),
        MAIL("Mail"),
        GTS("GTS"),
        OTHER("Other");

        /**
         * Tag string printed in the log. getTag is package-private, so only classes in this
         * package read it.
         */
        private String mTag;

        Tag(String aTag) {
            mTag = aTag;
        }

        String getTag() {
            return mTag;
        }
    }
}
