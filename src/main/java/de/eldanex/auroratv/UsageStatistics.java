/*
 * Reduces usage events to three fixed shapes: installation or usage_start carry only kind, and
 * section_open adds one of four section names. Anything else projects to null. shared lazily
 * builds one upload queue, and if the transport cannot be constructed it passes null.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Fixed minimal usage projection over the shared allowlisted diagnostics queue. */
final class UsageStatistics {
    private static DiagnosticsUploads shared;

    static synchronized DiagnosticsUploads shared(Context context) {
        if (shared == null) {
            DiagnosticsUploads.HttpsTransport transport = null;
            try { transport = new DiagnosticsUploads.HttpsTransport(BuildConfig.DIAGNOSTICS_ENDPOINT); }
            catch (Exception ignored) { }
            shared = new DiagnosticsUploads(context, "usage-consent", "usage-upload.enc", transport,
                    System::currentTimeMillis, true, "usage-1", UsageStatistics::project, UsageStatistics::valid);
        }
        return shared;
    }

    /**
     * details are read as key/value pairs, and the first section pair with an allowed value wins.
     * For example ("section_open", "section", "movies") gives {kind: section_open, section:
     * movies}, while "tv" gives null.
     */
    static Map<String, Object> project(String event, Object... details) {
        if (event.equals("installation") || event.equals("usage_start")) return Collections.singletonMap("kind", event);
        if (!event.equals("section_open")) return null;
        for (int index = 0; index + 1 < details.length; index += 2) {
            if ("section".equals(details[index]) && Arrays.asList("live", "movies", "series", "favorites").contains(details[index + 1])) {
                Map<String, Object> value = new LinkedHashMap<>(); value.put("kind", event); value.put("section", details[index + 1]); return value;
            }
        }
        return null;
    }

    /**
     * Mirrors project: a map passes only with exactly the keys project would produce.
     */
    static boolean valid(Map<String, Object> event) {
        Object kind = event.get("kind");
        if ("installation".equals(kind) || "usage_start".equals(kind)) return event.size() == 1;
        return "section_open".equals(kind) && event.size() == 2 && Arrays.asList("live", "movies", "series", "favorites").contains(event.get("section"));
    }

    /**
     * Records installation, then usage_start, in that order.
     */
    static void started(DiagnosticsUploads uploads) { uploads.record("installation"); uploads.record("usage_start"); }
}
