/*
 * Stand-in for Google Analytics' HitBuilders, which the registries here do not serve. Test class
 * path only: an event's values as Analytics names them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> values = new HashMap<>();

        /**
         * Unlike Analytics, no &t hit type of event is set, so the built map holds only these
         * values.
         */
        public EventBuilder(String category, String action) {
            values.put("&ec", category);
            values.put("&ea", action);
        }

        public EventBuilder setCustomDimension(int index, String value) {
            values.put("&cd" + index, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }
}
