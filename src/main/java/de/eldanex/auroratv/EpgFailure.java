/*
 * Walks the cause chain from the outermost throwable inward and returns the code of the first
 * recognized type. If nothing matches, it returns PARSE_OR_IO.
 */
package de.eldanex.auroratv;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/** Maps a failure's cause chain to a fixed diagnostic code. */
final class EpgFailure {

    static String code(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof Playlist.SourceException) {
                String reason = ((Playlist.SourceException) current).safeReason;
                // The pattern needs three digits and a colon at the very start of the text. So a
                // reason such as "HTTP 404: …" gives HTTP_404.
                Matcher matcher = Pattern.compile("^HTTP ([0-9]{3}):").matcher(reason);
                if (matcher.find()) {
                    return "HTTP_" + matcher.group(1);
                }
                // A source exception ends the walk even when its own cause is a network exception.
                // A reason with any prefix not listed here becomes SOURCE_ERROR.
                return reason.startsWith("ZEITLIMIT") || reason.startsWith("GESAMTZEIT") ? "TIMEOUT"
                        : reason.startsWith("DATEIGRÖSSE") ? "TOO_LARGE"
                        : reason.startsWith("WEITERLEITUNG") ? "REDIRECT" : "SOURCE_ERROR";
            }
            if (current instanceof UnknownHostException) {
                return "DNS";
            }
            if (current instanceof SSLException) {
                return "TLS";
            }
            if (current instanceof SocketTimeoutException) {
                return "TIMEOUT";
            }
            if (current instanceof ConnectException) {
                return "CONNECTION";
            }
        }
        return "PARSE_OR_IO";
    }
}
