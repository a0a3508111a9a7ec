/*
 * Keeps small named values as AES-GCM encrypted files in the app's files directory, all under one
 * Android Keystore key that key() creates on first use. write lays out each file as an int IV
 * length, the IV, then ciphertext with tag, and writes it through AtomicFile; read reverses that
 * layout. The playlist lives in a chunked file handled by ChunkStore, and the single-value
 * "playlist.enc" is read only when that chunked file is absent. Instance methods lock the Vault,
 * and key and file work also lock the static KEY_LOCK, so separate Vault instances serialize on it
 * as well.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {

    private final Context context;

    Vault(Context context) {
        // Only the application context is kept, and every name is resolved against its files
        // directory.
        this.context = context.getApplicationContext();
    }

    synchronized void remove(String name) throws IOException {
        // The pattern allows one path segment of letters, digits, underscore, dot and dash, so a
        // name containing "/" cannot leave the files directory.
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException("Ungültiger Speichername.");
        synchronized (KEY_LOCK) {
            // AtomicFile.delete removes the backup copy as well, so a later read finds neither
            // file and returns "".
            new AtomicFile(new File(context.getFilesDir(), name)).delete();
        }
    }

    synchronized Reader openPlaylistReader() throws Exception {
        var chunked = new File(context.getFilesDir(), "playlist-v2.enc");
        // The returned reader decrypts as it is read and owns the file stream, so the caller must
        // close it.
        if (chunked.exists()) return ChunkStore.open(new FileInputStream(chunked), key());
        String legacy = read("playlist.enc");
        // When nothing is stored the result is null, not an empty reader; the legacy value is
        // decrypted fully into memory first.
        return legacy.isEmpty() ? null : new StringReader(legacy);
    }

    synchronized void writePlaylist(ChunkStore.Content content) throws Exception {
        var target = new File(context.getFilesDir(), "playlist-v2.enc");
        var staged = new File(context.getFilesDir(), "playlist-v2.tmp");
        // Encrypting into a staged file means the old playlist is replaced only after writing
        // completed; the finally deletes a staged file left by any failure, and after a successful
        // rename none remains.
        try {
            try (var output = new FileOutputStream(staged)) { ChunkStore.write(output, key(), content); }
            if (!staged.renameTo(target)) throw new IOException("Speichern fehlgeschlagen.");
        } finally {
            //noinspection ResultOfMethodCallIgnored
            if (staged.exists()) staged.delete();
        }
    }

    synchronized Playlist.Result readPlaylist() throws Exception {
        var chunked = new File(context.getFilesDir(), "playlist-v2.enc");
        if (chunked.exists())
            try (var reader = ChunkStore.open(new FileInputStream(chunked), key()))
            { return Playlist.parse(reader, "", null); }
        String legacy = read("playlist.enc");
        return legacy.isEmpty() ? null : Playlist.parse(legacy, "");
    }

    private javax.crypto.SecretKey key() throws Exception {
        synchronized (KEY_LOCK) {
            var ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore needs load(null) before use; it takes no stream or password.
            ks.load(null);
            // The key is generated once under this alias and reused by every later call; GCM with
            // no padding matches the "AES/GCM/NoPadding" cipher used for reading and writing.
            if (!ks.containsAlias("aurora.config")) {
                var g = javax.crypto.KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                g.init(new KeyGenParameterSpec.Builder(
                        "aurora.config",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                g.generateKey();
            }
            return (javax.crypto.SecretKey) ks.getKey("aurora.config", null);
        }
    }

    synchronized void write(String name, String value) throws Exception {
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException("Ungültiger Speichername.");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one for each write, which getIV returns
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        var atomic = new AtomicFile(new File(context.getFilesDir(), name));
        java.io.FileOutputStream stream = null;
        // Encryption runs before this lock is taken, so only the file write waits on KEY_LOCK.
        synchronized (KEY_LOCK) {
            try {
                stream = atomic.startWrite();
                var out = new DataOutputStream(stream);
                byte[] iv = cipher.getIV();
                // Example layout: a 12-byte IV and a 5-byte UTF-8 value give 4 + 12 + 5 + 16 tag
                // bytes = 37 bytes.
                out.writeInt(iv.length);
                out.write(iv);
                out.write(encrypted);
                out.flush();
                atomic.finishWrite(stream);
            } catch (Exception e) {
                // failWrite drops the partly written data and keeps the previous file; the
                // exception is rethrown.
                if (stream != null) atomic.failWrite(stream);
                throw e;
            }
        }
    }

    // "" means: no stored file. A broken file or keystore problems throw instead.
    synchronized String read(String name) throws Exception {
        synchronized (KEY_LOCK) {
            if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException("Ungültiger Speichername.");
        var file = new File(context.getFilesDir(), name);
        // The .bak check is needed because AtomicFile can leave only its backup after an
        // interrupted write, and openRead restores from it.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return "";
        try (var in = new DataInputStream(new AtomicFile(file).openRead())) {
            int ivLength = in.readInt();
            // Only the 12-byte IV length that write produces is accepted.
            if (ivLength != 12) throw new IOException("Ungültiger Speicher.");
            byte[] iv = new byte[ivLength];
            in.readFully(iv);
            // The rest of the file is ciphertext plus tag, read to the end in 8 KB steps.
            var out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match write; doFinal throws if the bytes or the key no
            // longer match.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(out.toByteArray()), StandardCharsets.UTF_8);
        }
        }
    }

    /**
     * Static so every Vault instance, including separate ones made by other classes, shares one
     * lock for key creation and file access.
     */
    private static final Object KEY_LOCK = new Object();
}
