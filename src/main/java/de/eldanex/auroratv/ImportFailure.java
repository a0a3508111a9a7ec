/*
 * Builds a short German message for the user from a failed import step, choosing its category from
 * the step name and the exception's cause chain.
 */
package de.eldanex.auroratv;

final class ImportFailure {
    static String describe(Exception exception, String phase) {
        // A failure while saving is reported as a storage error.
        if ("Speichern".equals(phase)) return "SPEICHER: Die Sender konnten auf diesem TV nicht verschlüsselt gespeichert werden.";
        // Walks causes from the outermost inward and returns the text for the first recognised
        // type, so a wrapped timeout or DNS error is still reported as such; a SourceException
        // supplies its own safeReason.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof Playlist.SourceException)
                return ((Playlist.SourceException) cause).safeReason;
            if (cause instanceof java.net.UnknownHostException)
                return "DNS: Der Servername konnte vom Fernseher nicht aufgelöst werden.";
            if (cause instanceof java.net.SocketTimeoutException)
                return "ZEITLIMIT: Der Anbieter antwortet zu langsam oder sendet keine Daten.";
            if (cause instanceof javax.net.ssl.SSLException)
                return "TLS: Die HTTPS-Verbindung oder das Serverzertifikat wurde vom Fernseher abgelehnt.";
            if (cause instanceof java.net.ConnectException)
                return "VERBINDUNG: Der Fernseher erreicht den Server oder Port nicht.";
            if (cause instanceof java.net.NoRouteToHostException)
                return "NETZWERK: Keine Netzwerkroute zum Anbieter verfügbar.";
        }
        // With no recognised cause, a failed playlist read counts as a format problem; any other
        // step gets a generic text naming the step and the exception's simple class name.
        if ("Playlist lesen".equals(phase))
            return "FORMAT: Die Antwort enthält keine lesbare M3U-Senderliste.";
        return "IMPORT: Fehler beim Schritt „" + phase + "“ (" + exception.getClass().getSimpleName() + ").";
    }
}
