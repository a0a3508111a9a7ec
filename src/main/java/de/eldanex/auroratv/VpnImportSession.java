/*
 * Receives a VPN profile that a client encrypted for this session: publicKey hands out a fresh
 * RSA-2048 public key as PEM. decrypt takes a JSON body with base64 fields "key", "iv", "data" and
 * "tag", unwraps a 32-byte AES key with RSA-OAEP and opens the data with AES-GCM. Each session has
 * its own key pair, so a body made for another session cannot be decrypted here.
 */
package de.eldanex.auroratv;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class VpnImportSession {
    private final KeyPair keys;

    VpnImportSession() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus makes every wrapped key exactly 256 bytes, the length decrypt checks.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    String publicKey() {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\n-----END PUBLIC KEY-----";
    }

    String decrypt(String body) throws Exception {
        var request = new org.json.JSONObject(body);
        byte[] wrapped = decode(request, "key"), iv = decode(request, "iv"),
                encrypted = decode(request, "data"), tag = decode(request, "tag");
        // All sizes are checked before any cryptography: a 256-byte wrapped key, 12-byte IV,
        // 16-byte tag, and data no larger than the profile limit; a missing field already throws
        // in getString.
        if (wrapped.length != 256 || iv.length != 12 || tag.length != 16 || encrypted.length > WireGuardProfile.MAX_BYTES)
            throw new IllegalArgumentException();
        var rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Explicit parameters set SHA-256 for both the OAEP digest and MGF1, so the sender must
        // wrap with the same choice.
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(wrapped);
        if (key.length != 32) throw new IllegalArgumentException();
        // The unwrapped AES key is zeroed in the finally, whether decryption succeeds or throws.
        try {
            var gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // Java's GCM expects the tag right after the ciphertext, so the separate fields are
            // joined; a wrong tag makes doFinal throw.
            var sealed = new byte[encrypted.length + tag.length];
            System.arraycopy(encrypted, 0, sealed, 0, encrypted.length);
            System.arraycopy(tag, 0, sealed, encrypted.length, tag.length);
            return new String(gcm.doFinal(sealed), StandardCharsets.UTF_8);
        } finally { java.util.Arrays.fill(key, (byte) 0); }
    }

    private byte[] decode(org.json.JSONObject object, String name) throws Exception {
        return Base64.decode(object.getString(name), Base64.NO_WRAP);
    }
}
