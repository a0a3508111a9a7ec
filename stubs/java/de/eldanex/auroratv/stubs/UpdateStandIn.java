package de.eldanex.auroratv.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;

/**
 * Stands in for the update feed https://updates.example/ (served by HttpsStandIns): GET /NAME
 * answers the file NAME from its data folder (stubs/data/updates). NAME.apk is built on first
 * request with aapt from the manifest NAME.apk.xml beside it; in .json files {sha256:NAME} becomes
 * the SHA-256 of what /NAME answers. Files put in by put() are answered before the folder's, and
 * redirect() makes a path answer 302 with a Location instead.
 * describeDownload() stands in for the device's reading of an APK's signing certificates, which
 * Android's parser cannot do under Robolectric (package name and versionCode it reads for real).
 */
public final class UpdateStandIn implements HttpHandler {
    /** The framework resources aapt links the APK manifests against. */
    public static final String FRAMEWORK = System.getProperty("standins.framework", "/usr/share/android-framework-res/framework-res.apk");
    /** The certificate the described installation and downloads are signed with. */
    public static final String SIGNER = "3082016a30820111a003020102";
    private static final Pattern HASH = Pattern.compile("\\{sha256:([A-Za-z0-9._-]+)\\}");

    private final File folder;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> built = new HashMap<>();
    private final Map<String, String> redirects = new HashMap<>();

    UpdateStandIn(File folder) { this.folder = folder; }

    /** Serves these bytes at this path (e.g. "/legacy-release.json") until reset(). */
    public synchronized void put(String path, byte[] data) { files.put(path, data); }

    /** Answers this path with 302 and this Location until reset(). */
    public synchronized void redirect(String path, String location) { redirects.put(path, location); }

    /** Drops what put() and redirect() added; the data folder's files stay. */
    public synchronized void reset() { files.clear(); redirects.clear(); }

    /** What GET of this path answers (without redirects), or null for 404. */
    public synchronized byte[] served(String path) throws Exception {
        if (files.containsKey(path)) return files.get(path);
        String name = path.substring(1);
        if (!name.matches("[A-Za-z0-9._-]+") || name.contains("..")) return null;
        File file = new File(folder, name), manifest = new File(folder, name + ".xml");
        if (name.endsWith(".apk") && !file.isFile() && manifest.isFile()) {
            if (!built.containsKey(name)) built.put(name, apk(Files.readAllBytes(manifest.toPath())));
            return built.get(name);
        }
        if (!file.isFile()) return null;
        byte[] data = Files.readAllBytes(file.toPath());
        if (!name.endsWith(".json")) return data;
        Matcher hash = HASH.matcher(new String(data, StandardCharsets.UTF_8));
        StringBuffer text = new StringBuffer();
        while (hash.find()) {
            byte[] target = served("/" + hash.group(1));
            hash.appendReplacement(text, target == null ? "" : sha256(target));
        }
        hash.appendTail(text);
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An unsigned APK with just this manifest, as aapt makes it. */
    public static byte[] apk(String packageName, int versionCode, String versionName) throws Exception {
        return apk(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
            + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
            + "    <uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"35\"/>\n"
            + "    <application android:label=\"Update\"/>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] apk(byte[] manifest) throws Exception {
        File work = Files.createTempDirectory("update-apk").toFile();
        try {
            File source = new File(work, "AndroidManifest.xml"), output = new File(work, "update.apk");
            Files.write(source.toPath(), manifest);
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", source.getPath(), "-I", FRAMEWORK, "-F", output.getPath())
                .redirectErrorStream(true).start();
            String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!aapt.waitFor(60, TimeUnit.SECONDS) || aapt.exitValue() != 0) throw new IOException("aapt failed: " + log);
            return Files.readAllBytes(output.toPath());
        } finally {
            for (File file : work.listFiles()) file.delete();
            work.delete();
        }
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    /**
     * Under Robolectric: the installed app is signed with SIGNER, and the file AppUpdates.download
     * checks (cacheDir/updates/download.part) reads as this APK would: package name and versionCode
     * parsed from the APK itself, signed with the given certificate (hex; SIGNER for a genuine
     * update).
     */
    public static void describeDownload(Context context, byte[] apk, String signer) throws Exception {
        PackageManager packages = context.getPackageManager();
        File copy = File.createTempFile("update", ".apk", context.getCacheDir());
        PackageInfo archive;
        try {
            Files.write(copy.toPath(), apk);
            archive = packages.getPackageArchiveInfo(copy.getAbsolutePath(), 0);
        } finally {
            copy.delete();
        }
        if (archive == null) throw new IOException("Not an APK");
        archive.signingInfo = signing(signer);
        Shadows.shadowOf(packages).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing(SIGNER);
        Shadows.shadowOf(packages).setPackageArchiveInfo(new File(context.getCacheDir(), "updates/download.part").getAbsolutePath(), archive);
    }

    /**
     * Sets up one case of the feed and describes (describeDownload) the APK it serves as the
     * device would read it: "newer" (the data folder's release), "current" (a release with the
     * installed versionCode 36), "hash" (a wrong sha256), "other" (an APK of another package) or
     * "redirect" (the APK redirects off the update host).
     */
    public void arrange(Context context, String kind) throws Exception {
        reset();
        byte[] apk = served("/aurora-0.3.20-beta.apk");
        org.json.JSONObject release = new org.json.JSONObject(new String(served("/release.json"), StandardCharsets.UTF_8));
        switch (kind) {
            case "newer": break;
            case "current": release.put("version", "0.3.19-beta").put("versionCode", 36); break;
            case "hash": release.put("sha256", sha256(new byte[0])); break;
            case "other":
                apk = apk("app.other.player", 37, "0.3.20-beta");
                put("/other.apk", apk);
                release.put("apk", "other.apk").put("sha256", sha256(apk));
                break;
            case "redirect": redirect("/aurora-0.3.20-beta.apk", "https://elsewhere.example/aurora-0.3.20-beta.apk"); break;
            default: throw new IllegalArgumentException("newer, current, hash, other or redirect: " + kind);
        }
        put("/release.json", release.toString().getBytes(StandardCharsets.UTF_8));
        describeDownload(context, apk, SIGNER);
    }

    private static SigningInfo signing(String certificate) {
        SigningInfo info = new SigningInfo();
        Shadows.shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
            HttpsStandIns.send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String location;
        synchronized (this) { location = redirects.get(path); }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            HttpsStandIns.send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        byte[] data;
        try {
            data = served(path);
        } catch (Exception failure) {
            HttpsStandIns.send(exchange, 500, "text/plain", failure.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (data == null) {
            HttpsStandIns.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpsStandIns.send(exchange, 200, path.endsWith(".json") ? "application/json"
            : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", data);
    }
}
