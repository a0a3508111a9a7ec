/*
 * Normalizes a device code into a pairing link and renders that link as a square QR code matrix.
 * matrix goes through forCode, so an invalid code throws IllegalArgumentException before any
 * encoding starts.
 */
package de.eldanex.auroratv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;

final class MemberPairingLink {
  private MemberPairingLink() {}

  static String forCode(String deviceCode) {
    // Strips hyphens and whitespace, then uppercases. The allowed alphabet leaves out I, O, 0 and
    // 1, and exactly 10 characters are required, so "abcde fgh23" is emitted as "ABCDE-FGH23".
    String code = deviceCode == null ? "" : deviceCode.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
    if (!code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{10}")) {
      throw new IllegalArgumentException("Invalid device code");
    }
    return "https://pairing.example/mitglieder/#pair=" + code.substring(0, 5) + "-" + code.substring(5);
  }

  static BitMatrix matrix(String deviceCode, int size) throws WriterException {
    EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    // Sets a 4-module quiet zone and error correction level M.
    hints.put(EncodeHintType.MARGIN, 4);
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    return new QRCodeWriter().encode(forCode(deviceCode), BarcodeFormat.QR_CODE, size, size, hints);
  }
}
