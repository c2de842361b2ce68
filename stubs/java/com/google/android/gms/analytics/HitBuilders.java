// Stand-in for the analytics service's hit builders, a plain local version (events only).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders for hit parameter maps.
 */
public class HitBuilders {

    /** Builds an event hit; only the fields that were set appear in the map. */
    public static class EventBuilder {

        /**
         * Unlike the real EventBuilder, there is no setValue here; only category, action and label
         * go in.
         */
        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }
}
