/*
 * Checks a JSON release feed for a newer build of this app and downloads its APK into the cache,
 * keeping it only after several checks pass. check picks the feed by package name, reads at most
 * 16 KiB and turns it into a Release through parse. download then streams the APK through open,
 * hashes it, and hands the file to validate, which compares package name, version code and signing
 * certificates with the installed app. Every connection comes from open, which allows only HTTPS
 * on the feed host and port, and is returned through RequestScope.release when done.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdates {
    static final String FEED = "https://updates.example/release.json";
    static final String LEGACY_FEED = "https://updates.example/legacy-release.json";
    /**
     * Upper bound of 128 MiB (134,217,728 bytes), applied both to the announced content length and
     * to the bytes actually read.
     */
    static final long MAX_APK = 128L * 1024L * 1024L;

    /**
     * Maps the running app's package name to its feed; any other package name fails with an
     * IOException instead of falling back to a default channel.
     */
    static String feedFor(String packageName) throws IOException {
        if ("app.aurora.tvplayer".equals(packageName)) return FEED;
        if ("de.eldanex.auroratv".equals(packageName)) return LEGACY_FEED;
        throw new IOException("Kein passender Update-Kanal.");
    }

    static Release parse(String text, URL feed) throws Exception {
        JSONObject object = new JSONObject(text);
        String version = object.getString("version");
        String packageName = object.getString("applicationId");
        String hash = object.getString("sha256");
        int code = object.getInt("versionCode");
        // The apk value is resolved against the feed URL, so a bare file name lands next to the
        // feed, while an absolute URL replaces it and must then pass trusted.
        URL apk = new URL(feed, object.getString("apk"));
        // Rejects metadata whose version exceeds 40 characters, whose package name exceeds 160,
        // whose hash is not exactly 64 hex digits, whose version code is below 1, or whose APK
        // address leaves the feed's scheme, host and port.
        if (version.length() > 40 || packageName.length() > 160 || !hash.matches("[0-9a-fA-F]{64}") || code < 1 || !trusted(apk, feed)) {
            throw new IOException("Ungültige Update-Metadaten.");
        }
        // The hash is lowercased here because download compares it with equals against a lowercase
        // hex string.
        return new Release(version, packageName, hash.toLowerCase(Locale.ROOT), code, apk);
    }

    /**
     * Requires HTTPS, the same host and the same written port; getPort returns -1 when no port is
     * given, so a URL naming port 443 explicitly does not match one that omits it. User info and
     * fragments are refused.
     */
    private static boolean trusted(URL value, URL feed) {
        return "https".equals(value.getProtocol()) && value.getHost().equals(feed.getHost()) && value.getPort() == feed.getPort()
                && value.getUserInfo() == null && value.getRef() == null;
    }

    // Follows redirects manually so that every hop stays on the update host.
    private static HttpURLConnection open(URL value) throws Exception {
        // Every hop is checked against the main feed's host, also when the legacy channel is being
        // read.
        URL feed = new URL(FEED);
        // At most five requests are made; a fifth redirect, or a redirect without Location, ends
        // in the exception after the loop.
        for (int redirect = 0; redirect < 5; redirect++) {
            if (!trusted(value, feed)) throw new IOException("Unsichere Update-Adresse.");
            HttpURLConnection connection = RequestScope.open(value);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Automatic redirects are off so each Location can pass trusted before it is
            // requested.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ZapFasterIPTV/0.2.9 Android");
            // Asking for identity encoding keeps the bytes read equal to the bytes counted and
            // hashed.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code;
            try {
                code = connection.getResponseCode();
            } catch (Exception failure) {
                RequestScope.release(connection);
                throw failure;
            }
            // Only a 200 response is handed back; from here the caller must release the
            // connection.
            if (code == HttpURLConnection.HTTP_OK) return connection;
            // Codes outside 3xx, such as 204 or 404, end the attempt with the status in the
            // message.
            if (code < 300 || code >= 400) {
                RequestScope.release(connection);
                throw new IOException("Update-Server antwortet mit HTTP " + code + ".");
            }
            String location = connection.getHeaderField("Location");
            RequestScope.release(connection);
            if (location == null) break;
            // A relative Location is resolved against the current hop and then checked by trusted
            // at the top of the next pass.
            value = new URL(value, location);
        }
        throw new IOException("Update-Weiterleitung fehlgeschlagen.");
    }

    static Release check(String packageName) throws Exception {
        URL feed = new URL(feedFor(packageName));
        HttpURLConnection connection = open(feed);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps the feed body at 16,384 bytes, checked before each write so the buffer
                // never grows past it.
                if (output.size() + read > 16_384) throw new IOException("Update-Metadaten zu groß.");
                output.write(buffer, 0, read);
            }
            // The original feed URL, not the last redirected one, is the base for the APK address.
            return parse(output.toString("UTF-8"), feed);
        } finally {
            RequestScope.release(connection);
        }
    }

    static File download(Context context, Release release) throws Exception {
        // Refuses a release announced for the other package name, so one edition never fetches the
        // other's APK.
        if (!context.getPackageName().equals(release.packageName)) throw new IOException("Dieses Update gehört zu einer anderen ZapFaster-Ausgabe. Die bestehende Installation bleibt erhalten.");
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update-Speicher nicht verfügbar.");
        File partial = new File(directory, "download.part");
        File target = new File(directory, "aurora-update.apk");
        // A leftover APK from an earlier run is removed first; if that deletion fails, nothing is
        // downloaded.
        if (target.exists() && !target.delete()) throw new IOException("Update-Datei konnte nicht ersetzt werden.");
        HttpURLConnection connection = open(release.apk);
        try {
            // getContentLengthLong returns -1 when no length is sent, which passes here and leaves
            // the limit to the loop below.
            if (connection.getContentLengthLong() > MAX_APK) throw new IOException("Update-Datei zu groß.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long started = System.currentTimeMillis();
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Each chunk checks for thread interruption and a five-minute budget (300,000
                    // ms) counted from before the stream was opened.
                    if (Thread.currentThread().isInterrupted() || System.currentTimeMillis() - started > 300_000) throw new IOException("Update-Download abgebrochen.");
                    total += read;
                    if (total > MAX_APK) throw new IOException("Update-Datei zu groß.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            // Each byte is masked and printed as two lowercase hex digits, e.g. byte -1 becomes
            // ff, giving 64 characters to compare with the lowercased release hash.
            for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            if (!actual.toString().equals(release.hash)) throw new IOException("Update-Prüfsumme stimmt nicht. Datei wurde verworfen.");
            // Package checks run on the partial file before the rename, so target only ever holds
            // an APK that passed them.
            validate(context, partial, release);
            if (!partial.renameTo(target)) throw new IOException("Update konnte nicht gespeichert werden.");
            return target;
        } finally {
            RequestScope.release(connection);
            // After a successful rename the partial file no longer exists; on any failure the
            // half-written or rejected file is removed here.
            if (partial.exists()) partial.delete();
        }
    }

    static void validate(Context context, File apk, Release release) throws Exception {
        PackageManager packages = context.getPackageManager();
        // From API 28 the signing-certificate flag is used, below it the older signature flag;
        // signatures reads the matching field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // The archive must parse, carry both this app's and the release's package name, have
        // exactly the announced version code, and be strictly higher than the installed version
        // code.
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName) || !release.packageName.equals(downloaded.packageName)
                || downloaded.versionCode != release.code || downloaded.versionCode <= installed.versionCode) {
            throw new IOException("APK passt nicht zu dieser Installation oder ist kein neueres Update.");
        }
        // The certificate sets must be equal, so an added or a removed signer also fails.
        if (!signatures(installed).equals(signatures(downloaded))) throw new IOException("Update-Signatur stimmt nicht. Installation verweigert.");
    }

    private static Set<String> signatures(PackageInfo info) throws Exception {
        // On API 28 and later a missing signingInfo becomes null here and then the error below.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("Signatur fehlt.");
        Set<String> certificates = new HashSet<>();
        // Each certificate is reduced to a Base64 SHA-256 digest; the set ignores order and
        // duplicates.
        for (Signature signature : signatures) certificates.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        return certificates;
    }

    /**
     * Result of parse; hash is already lowercase and apk has already been checked against the
     * feed's host.
     */
    static final class Release {
        final String version, packageName, hash;
        final int code;
        final URL apk;

        Release(String version, String packageName, String hash, int code, URL apk) {
            this.version = version;
            this.packageName = packageName;
            this.hash = hash;
            this.code = code;
            this.apk = apk;
        }
    }
}
