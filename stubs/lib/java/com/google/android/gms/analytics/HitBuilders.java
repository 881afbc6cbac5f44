// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders.
// Plain stand-in: a hit is a map of Measurement Protocol parameters ("&t" hit type, "&ec" category,
// "&ea" action, "&el" label, "&ev" value).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder setCategory(String aCategory) {
            mHit.put("&ec", aCategory);
            return this;
        }

        public EventBuilder setAction(String aAction) {
            mHit.put("&ea", aAction);
            return this;
        }

        public EventBuilder setLabel(String aLabel) {
            mHit.put("&el", aLabel);
            return this;
        }

        public EventBuilder setValue(long aValue) {
            mHit.put("&ev", Long.toString(aValue));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
