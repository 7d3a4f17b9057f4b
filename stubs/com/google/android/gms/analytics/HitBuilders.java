// Stand-in for Google Analytics' hit builders, an analytics service that isn't served here: a
// screen view hit is a map that names its type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // The real builder stores this value under "&t".
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
