// Stand-in for Google Analytics' HitBuilders: each builder collects its fields into a map.
// Keys: hitType (event, screenview, timing), category, action, variable, label, value, dimension<i>.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    static class Hit {

        final Map<String, String> m = new LinkedHashMap<>();

        Hit(String hitType) {
            m.put("hitType", hitType);
        }

        // label
        public Hit setLabel(String label) { m.put("label", label); return this; }

        public Hit setCustomDimension(int index, String value) { m.put("dimension" + index, value); return this; }

        /**
         * The library's maps use Measurement Protocol keys such as &t and &ec; this stub uses the
         * readable keys named at the top of the file.
         */
        public Map<String, String> build() { return new LinkedHashMap<>(m); }
    }

    public static class EventBuilder extends Hit {

        public EventBuilder(String category, String action) {
            super("event");
            m.put("category", category);
            m.put("action", action);
        }

        public EventBuilder setValue(long value) { m.put("value", Long.toString(value)); return this; }
    }

    public static class ScreenViewBuilder extends Hit {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends Hit {

        public TimingBuilder(String category, String variable, long value) {
            super("timing");
            m.put("category", category);
            m.put("variable", variable);
            m.put("value", Long.toString(value));
        }
    }
}
