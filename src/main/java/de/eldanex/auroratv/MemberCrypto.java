/*
 * Provides the building blocks for protecting member data: unpadded URL-safe Base64, SHA-256,
 * HMAC-SHA256, AES-256-GCM bound to associated data, P-256 key pairs and an ECDH-derived pairing
 * key. The entity and content methods turn identifiers and media URLs into stable opaque strings.
 * The aad method builds the string that seal and open both feed to GCM, so the two calls must get
 * the same value. pairingKey yields the 32-byte key that seal and open require, and all the
 * methods are static with no shared state apart from the UTF-8 charset.
 */
package de.eldanex.auroratv;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hashing, HMAC, AES-GCM and ECDH pairing helpers for member data. */
final class MemberCrypto {
  static final Charset UTF8 = StandardCharsets.UTF_8;

  /**
   * A new SecureRandom is created per call; random(12) gives an IV of the size seal and open
   * demand, random(32) a key.
   */
  static byte[] random(int length) {
    byte[] result = new byte[length]; new SecureRandom().nextBytes(result); return result;
  }
  /**
   * Unpadded URL-safe output can go into URLs and identifiers; bytes reverses it. A 32-byte digest
   * becomes 43 characters (256 bits / 6, rounded up).
   */
  static String b64(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
  /**
   * Throws IllegalArgumentException for characters outside the URL-safe alphabet.
   */
  static byte[] bytes(String value) { return Base64.getUrlDecoder().decode(value); }
  static byte[] sha(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
  /**
   * Every result is 43 characters, because SHA-256 always yields 32 bytes.
   */
  static String hash(String value) throws Exception { return b64(sha(value.getBytes(UTF8))); }

  static byte[] hmac(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  /**
   * The scope stays readable as a prefix and is also inside the MAC input, so the same value under
   * another scope gives a different tag.
   */
  static String entity(byte[] key, String scope, String sourceId, String contentKey) throws Exception {
    // For example, scope "x" gives "x:" followed by 43 characters of the encoded 32-byte tag.
    return scope + ":" + b64(hmac(key, (scope + "|" + sourceId + "|" + contentKey).getBytes(UTF8)));
  }

  /**
   * Any difference in account, entity or type between seal and open makes open fail
   * authentication.
   */
  static String aad(String accountId, String entityId, String type) { return "zf1|" + accountId + "|" + entityId + "|" + type; }

  /**
   * Requires a 32-byte AES-256 key and a 12-byte IV. Under GCM an IV must not repeat for the same
   * key. The result is the ciphertext with the 16-byte (128-bit) tag appended, so it is
   * plain.length + 16 bytes long.
   */
  static byte[] seal(byte[] key, byte[] iv, byte[] plain, String aad) throws Exception {
    if (key.length != 32 || iv.length != 12) throw new GeneralSecurityException("Invalid key");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad.getBytes(UTF8)); return cipher.doFinal(plain);
  }
  /**
   * A different key, IV or aad, or altered bytes, makes doFinal throw an AEADBadTagException
   * instead of returning plaintext.
   */
  static byte[] open(byte[] key, byte[] iv, byte[] encrypted, String aad) throws Exception {
    if (key.length != 32 || iv.length != 12) throw new GeneralSecurityException("Invalid key");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad.getBytes(UTF8)); return cipher.doFinal(encrypted);
  }

  /**
   * Keys are on the P-256 curve, the same curve pairingKey uses to rebuild the peer's public key.
   */
  static KeyPair pair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  /**
   * Fits a non-negative coordinate into exactly 32 big-endian bytes. A 33-byte toByteArray result,
   * which carries a leading sign byte, is copied from offset 1. A 31-byte result lands at offset 1
   * behind one zero byte.
   */
  static byte[] coordinate(BigInteger value) {
    byte[] raw = value.toByteArray(); byte[] result = new byte[32];
    System.arraycopy(raw, Math.max(0, raw.length - 32), result, Math.max(0, 32 - raw.length), Math.min(32, raw.length));
    return result;
  }

  /**
   * HKDF-SHA256 over the ECDH secret, with the pairId as salt and one expand block. The
   * result is 32 bytes, which fits seal and open.
   */
  static byte[] pairingKey(String pkcs8, String x, String y, String pairId) throws Exception {
    KeyFactory factory = KeyFactory.getInstance("EC");
    // The private key arrives as Base64url-encoded PKCS#8.
    PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(bytes(pkcs8)));
    // Loads the P-256 curve parameters, which are needed to build the peer's public key from its
    // bare x and y coordinates.
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);
    // x and y are decoded as unsigned big-endian integers, so a leading high bit is not read as a
    // sign.
    PublicKey publicKey = factory.generatePublic(new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, bytes(x)), new BigInteger(1, bytes(y))),
        ecParameters));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(privateKey); agreement.doPhase(publicKey, true);
    // For P-256 the ECDH secret is the 32-byte x coordinate of the shared point.
    byte[] shared = agreement.generateSecret();
    // HKDF extract step: HMAC keyed with the pairId as salt, applied to the shared secret.
    byte[] prk = hmac(pairId.getBytes(UTF8), shared);
    byte[] info = "ZapFaster device pairing v1".getBytes(UTF8);
    // HKDF expand step for the first block, T(1) = HMAC(prk, info || 0x01). For an n-byte info the
    // input is n + 1 bytes ending in the counter byte 1.
    byte[] input = Arrays.copyOf(info, info.length + 1); input[input.length - 1] = 1;
    return hmac(prk, input);
  }

  static String content(String kind, String mediaUrl) throws Exception {
    URI uri = new URI(mediaUrl);
    String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
    Matcher xtream = Pattern.compile("/(?:movie|series)/[^/]+/[^/]+/(\\d+)(?:\\.[a-zA-Z0-9]+)?$", Pattern.CASE_INSENSITIVE).matcher(path);
    String content;
    if (xtream.find()) {
      content = "provider:" + xtream.group(1);
    } else {
      String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      int port = uri.getPort();
      content = scheme + "://" + host
          + (port >= 0 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme)) ? ":" + port : "")
          + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }
    // The newline separates the kind from the content so that the two parts cannot run
    // together.
    return hash(kind.toLowerCase(Locale.ROOT) + "\n" + content);
  }
}
