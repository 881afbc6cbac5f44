// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker.
// Plain stand-in: each hit sent, merged with the tracker's screen name ("&cd"), is kept in memory
// for a run to read (getSentHits); nothing goes to a server.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Hits sent by every tracker, oldest first. */
    private static final List<Map<String, String>> sSentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> mParams = new HashMap<String, String>();
    private boolean mAdvertisingIdCollection = false;

    Tracker() {
    }

    /** Stand-in hook: the hits sent so far (a live list; a run may clear it). */
    public static List<Map<String, String>> getSentHits() {
        return sSentHits;
    }

    public void enableAdvertisingIdCollection(boolean aEnabled) {
        mAdvertisingIdCollection = aEnabled;
    }

    public void setScreenName(String aScreenName) {
        mParams.put("&cd", aScreenName);
    }

    public void send(Map<String, String> aHit) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(aHit);
        sSentHits.add(hit);
    }
}
