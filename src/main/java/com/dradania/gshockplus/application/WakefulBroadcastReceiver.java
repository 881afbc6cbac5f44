package com.dradania.gshockplus.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.dradania.gshockplus.util.Log;

/**
 * A receiver that starts a service and keeps the device awake until the service has handled the
 * intent. The service must call {@link #completeWakefulIntent(Intent)} with the same intent when
 * it is done.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.dradania.gshockplus.wakelockid";
    // A lock whose intent is never completed is released by the system after this time.
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;

    /**
     * Locks are kept by the id put into the intent. The map is shared by every receiver and is
     * also the monitor for sNextId.
     */
    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static int sNextId = 1;

    /**
     * Starts the service with the intent and takes a partial wake lock for it.
     *
     * @return the started service, or null if there is none (no lock is then held)
     */
    public static ComponentName startWakefulService(Context aContext, Intent aIntent) {
        synchronized (sActiveWakeLocks) {
            final int id = sNextId;
            // Id 0 means "no lock" in completeWakefulIntent, so ids wrap back to 1: after
            // Integer.MAX_VALUE the increment overflows to a negative value and is reset to 1.
            sNextId++;
            if (sNextId <= 0) {
                sNextId = 1;
            }

            // The id goes into the intent before startService, so the service receives the id it
            // must hand back.
            aIntent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            final ComponentName comp = aContext.startService(aIntent);
            // When no service was started, the id is used up but no lock is taken.
            if (comp == null) {
                return null;
            }

            final PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "gshockplus:wake:" + comp.flattenToShortString());
            // Without reference counting, one release() ends the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            // Stored inside the same synchronized block, so a completeWakefulIntent for this id
            // cannot look it up before it is stored.
            sActiveWakeLocks.put(id, wakeLock);
            return comp;
        }
    }

    /**
     * Releases the wake lock taken for an intent by {@link #startWakefulService}. An intent that
     * did not come from there is ignored.
     *
     * @return true if the intent carried a wake lock id
     */
    public static boolean completeWakefulIntent(Intent aIntent) {
        // Intents not started through startWakefulService carry no id and read as 0.
        final int id = aIntent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            final PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                sActiveWakeLocks.remove(id);
            } else {
                // The intent was completed twice.
                Log.w(Log.Tag.OTHER, "No active wake lock id #" + id);
            }
            // True as soon as the intent carried an id, even when no lock was found for it.
            return true;
        }
    }
}
