/*
 * Writes a channel's six fields as a compact JSON array into a reusable byte buffer, then either
 * feeds it to a Mac or returns a copy of the bytes. encode starts again at position 0 on every
 * call. buffer and size are therefore shared between calls, and one instance must not be used by
 * two threads at once.
 */
package de.eldanex.auroratv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;

/** Compact, canonical JSON-array encoding of a channel entry, used for its fingerprint. */
final class EntryFingerprint {

    private static final byte[] HEX = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private byte[] buffer = new byte[2048];
    private int size;

    /**
     * The buffer grows to at least double its size, so repeated appends copy only a few times.
     */
    private void reserve(int growth) {
        if (size + growth <= buffer.length) {
            return;
        }
        buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + growth));
    }

    private void field(String value) {
        if (value == null) {
            reserve(4);
            buffer[size++] = (byte) 'n';
            buffer[size++] = (byte) 'u';
            buffer[size++] = (byte) 'l';
            buffer[size++] = (byte) 'l';
            return;
        }
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        reserve(raw.length * 6 + 2);
        buffer[size++] = (byte) '\"';
        for (byte current : raw) {
            // Masking makes UTF-8 bytes at 0x80 and above positive, so they fall through and are
            // copied unchanged instead of being escaped.
            int unsigned = current & 0xff;
            // The slash is escaped as \/ along with the quote and the backslash.
            if (unsigned == '\"' || unsigned == '\\' || unsigned == '/') {
                buffer[size++] = (byte) '\\';
                buffer[size++] = (byte) unsigned;
            } else if (unsigned == '\b' || unsigned == '\f' || unsigned == '\n' || unsigned == '\r'
                    || unsigned == '\t') {
                buffer[size++] = (byte) '\\';
                buffer[size++] = (byte) (unsigned == '\b' ? 'b' : unsigned == '\f' ? 'f'
                        : unsigned == '\n' ? 'n' : unsigned == '\r' ? 'r' : 't');
            } else if (unsigned < 0x20) {
                buffer[size++] = (byte) '\\';
                buffer[size++] = (byte) 'u';
                buffer[size++] = (byte) '0';
                buffer[size++] = (byte) '0';
                buffer[size++] = HEX[unsigned >> 4];
                buffer[size++] = HEX[unsigned & 0x0f];
            } else {
                buffer[size++] = current;
            }
        }
        buffer[size++] = (byte) '\"';
    }

    /**
     * The field order is fixed. A null field is written as a bare null, so it encodes differently
     * from the string "null". For example, id "a" with every other field null gives
     * ["a",null,null,null,null,null].
     */
    private void encode(Channel channel) {
        size = 0;
        reserve(16);
        buffer[size++] = (byte) '[';
        field(channel.id);
        reserve(1);
        buffer[size++] = (byte) ',';
        field(channel.name);
        reserve(1);
        buffer[size++] = (byte) ',';
        field(channel.group);
        reserve(1);
        buffer[size++] = (byte) ',';
        field(channel.logo);
        reserve(1);
        buffer[size++] = (byte) ',';
        field(channel.url);
        reserve(1);
        buffer[size++] = (byte) ',';
        field(channel.kind);
        reserve(1);
        buffer[size++] = (byte) ']';
    }

    /**
     * The Mac must already be initialized with its key. The digest covers only the first size
     * bytes, not any old data left in the buffer.
     */
    byte[] digest(Channel channel, Mac mac) {
        encode(channel);
        // doFinal also resets the Mac, so the same Mac can hash the next entry.
        mac.update(buffer, 0, size);
        return mac.doFinal();
    }

    /**
     * Returns a copy because the next encode overwrites the shared buffer.
     */
    byte[] canonicalBytes(Channel channel) {
        encode(channel);
        return Arrays.copyOf(buffer, size);
    }
}
