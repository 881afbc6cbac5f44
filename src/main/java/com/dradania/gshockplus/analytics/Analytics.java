/*
 * Wraps a single Google Analytics tracker for the app, sending screen views and
 * category/action/label events. init must run before any send method, because every send goes
 * through the tracker it creates. A shared lock serializes tracker creation and every send, so
 * calls from different threads don't interleave. The Category and Action enums supply the fixed
 * strings for the category and action fields, and the string overloads accept free-form actions or
 * a numeric value.
 */
package com.dradania.gshockplus.analytics;

import android.content.Context;

import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class Analytics {
    /**
     * Implemented by screen identifiers; getValue supplies the screen name, and a null result
     * makes sendScreenTracker send nothing.
     */
    public interface IScreenType {
        public abstract String getValue();
    }

    public static enum Category {
        WATCH("watch"),
        CONNECTION_STATUS("connection_status");

        private final String mValue;

        private Category(String aValue) {
            this.mValue = aValue;
        }

        String getValue() {
            return mValue;
        }
    }

    public static enum Action {
        CONNECT("connect"),
        TIME_ADJUST("time_adjust");

        private final String mValue;

        private Action(String aValue) {
            this.mValue = aValue;
        }

        String getValue() {
            return mValue;
        }
    }

    private final Context mContext;

    private Tracker mTracker = null;
    private final Object mLockObject = new Object();

    public Analytics(Context aContext) {
        mContext = aContext;
    }

    /**
     * Creates the tracker from the given configuration resource and turns on advertising-ID
     * collection; calling it again replaces the tracker used by later sends.
     */
    public void init(int aConfigResId) {
        synchronized(mLockObject) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(mContext);
            mTracker = instance.newTracker(aConfigResId);
            mTracker.enableAdvertisingIdCollection(true);
        }
    }

    /**
     * The value is read outside the lock. Only the log line and, for a non-null name, setting the
     * screen name and sending the hit happen under it, so no other thread's call can fall between
     * those two tracker calls.
     */
    public void sendScreenTracker(IScreenType aScreenType) {
        final String value = aScreenType.getValue();
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendScreenTracker() debug=false, value=" + value);
            if (value != null) {
                mTracker.setScreenName(value);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    public void sendEventTracker(Category aCategory, Action aAction, String aLabel) {
        final String category = aCategory.getValue();
        final String action = aAction.getValue();
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + category + ", action=" + action + ". label=" + aLabel);
            mTracker.send(new HitBuilders.EventBuilder()
                     .setCategory(category)
                     .setAction(action)
                     .setLabel(aLabel)
                     .build());
        }
    }

    /**
     * Same as the enum overload but takes the action as a raw string; AnalyticsServer uses it to
     * put the device name in the action slot.
     */
    public void sendEventTracker(Category aCategory, String aAction, String aLabel) {
        final String category = aCategory.getValue();
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + category + ", action=" + aAction + ". label=" + aLabel);
            mTracker.send(new HitBuilders.EventBuilder()
                     .setCategory(category)
                     .setAction(aAction)
                     .setLabel(aLabel)
                     .build());
        }
    }

    public void sendEventTracker(String aCategory, String aAction, String aLabel, long aValue) {
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + aCategory + ", action=" + aAction + ". label=" + aLabel + ", value=" + aValue);
            mTracker.send(new HitBuilders.EventBuilder()
                     .setCategory(aCategory)
                     .setAction(aAction)
                     .setLabel(aLabel)
                     .setValue(aValue)
                     .build());
        }
    }
}
