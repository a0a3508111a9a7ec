/*
 * Turns an internal event name plus loose name/value fields into a small map that holds only
 * allow-listed keys with coarse values. project() renames known events to a kind and buckets
 * durations, buffer levels and dropped frames. It also keeps client and server HTTP errors,
 * reduces error codes to a category, and ignores every other field. validProjected() re-checks a
 * finished map against the same vocabulary and rejects any key or value outside it. KINDS lists
 * exactly the kinds the switch in project() can produce.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Builds the closed diagnostics vocabulary from explicitly allow-listed fields. */
final class DiagnosticsProjector {
    static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "app_start", "first_frame", "playback_sample", "freeze_marker",
            "rebuffer", "load_error", "player_error", "reconnect",
            "buffer_timeout", "connection_open", "connection_close",
            "connection_close_failed", "connection_close_timeout"));
    static final Set<String> BUCKETS = new HashSet<>(Arrays.asList(
            "under_1s", "1_to_3s", "3_to_8s", "8_to_15s",
            "15_to_30s", "30_to_60s", "over_60s"));

    /**
     * Fields alternate name and value, and an unknown event yields null. A null event throws,
     * because a switch on a null String does.
     */
    static Map<String, Object> project(String event, Object... fields) {
        String kind;
        switch (event) {
            case "app_start": kind = "app_start"; break;
            case "first_frame": kind = "first_frame"; break;
            case "heartbeat": kind = "playback_sample"; break;
            case "user_freeze_marker": kind = "freeze_marker"; break;
            case "rebuffer_end": kind = "rebuffer"; break;
            case "load_error": kind = "load_error"; break;
            case "player_error": kind = "player_error"; break;
            case "reconnect_scheduled": kind = "reconnect"; break;
            case "buffering_timeout": kind = "buffer_timeout"; break;
            case "connection_opened": kind = "connection_open"; break;
            case "connection_closed": kind = "connection_close"; break;
            case "connection_close_failed": kind = "connection_close_failed"; break;
            case "connection_close_timeout": kind = "connection_close_timeout"; break;
            default: return null;
        }
        // The insertion order keeps kind first and the other keys in the order their fields
        // arrived.
        Map<String, Object> projected = new LinkedHashMap<>();
        projected.put("kind", kind);
        // The i + 1 bound drops an unpaired trailing element, so three fields give one pair.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            Object name = fields[i]; Object value = fields[i + 1];
            if (!(name instanceof String)) continue;
            if (value instanceof Number) {
                // longValue truncates fractions, so 2.9 becomes 2. Negative numbers are discarded
                // entirely.
                long number = ((Number) value).longValue();
                if (number < 0) continue;
                // Both names feed the same duration_bucket key, so a later pair overwrites an
                // earlier one.
                if (name.equals("duration_ms") || name.equals("first_frame_ms")) {
                    projected.put("duration_bucket", bucket(number));
                } else if (name.equals("buffer_ms")) {
                    projected.put("buffer_bucket", bucket(number));
                } else if (name.equals("http_status") && number >= 400 && number <= 599) {
                    projected.put("http_status", number);
                } else if (name.equals("frames_dropped")) {
                    // Seven dropped frames give "5_to_24", and four give "1_to_4".
                    projected.put("dropped_bucket",
                            number == 0 ? "none" : number < 5 ? "1_to_4"
                                    : number < 25 ? "5_to_24" : "25_or_more");
                }
            } else if (name.equals("network") && Arrays.asList("wifi", "ethernet",
                    "offline", "other").contains(value)) {
                projected.put("network", value);
            } else if (name.equals("error_code") && value instanceof String) {
                String code = (String) value;
                // Only the derived category is stored, never the raw code. Any code starting with
                // ERROR_CODE_DECOD becomes "decoder", and unmatched codes become "other".
                String category = code.equals("ERROR_CODE_IO_BAD_HTTP_STATUS") ? "http"
                        : code.equals("ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT") ? "timeout"
                        : code.equals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED") ? "network"
                        : code.startsWith("ERROR_CODE_DECOD") ? "decoder" : "other";
                projected.put("error_category", category);
            }
        }
        return projected;
    }

    /**
     * Each bucket includes its lower bound, so 2,999 ms gives "1_to_3s" and 3,000 ms gives
     * "3_to_8s".
     */
    static String bucket(long milliseconds) {
        return milliseconds < 1_000 ? "under_1s"
                : milliseconds < 3_000 ? "1_to_3s"
                : milliseconds < 8_000 ? "3_to_8s"
                : milliseconds < 15_000 ? "8_to_15s"
                : milliseconds < 30_000 ? "15_to_30s"
                : milliseconds < 60_000 ? "30_to_60s" : "over_60s";
    }

    /**
     * The kind must be present and known. Every other key must appear in the branches below with a
     * valid value, or the whole map is rejected.
     */
    static boolean validProjected(Map<String, Object> item) {
        if (!KINDS.contains(item.get("kind"))) return false;
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            String key = entry.getKey(); Object value = entry.getValue();
            if (key.equals("kind")) continue;
            if (key.equals("network")) {
                if (!Arrays.asList("wifi", "ethernet", "offline", "other").contains(value)) return false;
            } else if (key.equals("buffer_bucket") || key.equals("duration_bucket")) {
                if (!BUCKETS.contains(value)) return false;
            } else if (key.equals("dropped_bucket")) {
                if (!Arrays.asList("none", "1_to_4", "5_to_24", "25_or_more").contains(value)) return false;
            } else if (key.equals("http_status")) {
                // The check uses intValue, so the Long values that project() stores pass when they
                // fall within 400 to 599.
                if (!(value instanceof Number) || ((Number) value).intValue() < 400
                        || ((Number) value).intValue() > 599) return false;
            } else if (key.equals("error_category")) {
                if (!Arrays.asList("http", "timeout", "network", "decoder", "other").contains(value))
                    return false;
            } else {
                // Any key outside the vocabulary fails validation, even when its value looks
                // harmless.
                return false;
            }
        }
        return true;
    }
}
