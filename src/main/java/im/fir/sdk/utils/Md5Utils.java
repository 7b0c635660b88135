/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters; any
 * exception, including one from a null input, is printed and yields null.
 */
package im.fir.sdk.utils;

import java.security.MessageDigest;

public final class Md5Utils {
  static final String HEX_DIGITS = "0123456789abcdef";

  private static String toHexString(byte[] b) {
    if (b==null) {
      return null;
    } else {
      StringBuilder sb = new StringBuilder(2 * b.length);
      byte[] bytes = b;
      int length = b.length;

      for(int i = 0; i < length; ++i) {
        byte aB = bytes[i];
        // Two hex digits per byte, high nibble first: -63 is 0xC1, so & 240 gives 192, shifted
        // right by 4 gives 12 ('c'), and & 15 gives 1, making "c1"; the masks also drop the sign
        // bits of negative bytes.
        sb.append("0123456789abcdef".charAt((aB & 240) >> 4)).append("0123456789abcdef".charAt(aB & 15));
      }

      return sb.toString();
    }
  }

  public static String md5(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("md5");
      // getBytes uses the platform default charset, so the same text can hash differently where
      // that charset differs.
      digest.update(input.getBytes());
      byte[] b = digest.digest();
      if(b == null) {
        return null;
      } else {
        StringBuilder sb = new StringBuilder(2 * b.length);

        for (byte aB : b) {
          // Same nibble-to-digit step as toHexString.
          sb.append(HEX_DIGITS.charAt((aB & 240) >> 4)).append(HEX_DIGITS.charAt(aB & 15));
        }

        return sb.toString();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
}
