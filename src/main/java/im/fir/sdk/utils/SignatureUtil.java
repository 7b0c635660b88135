package im.fir.sdk.utils;

import java.util.UUID;

public final class SignatureUtil {
  public static final String blockSalt = "block";

  private static String randomUuid() {
    return UUID.randomUUID().toString();
  }

  // The first 16 chars are the payload, chars 16..32 must match the md5 of payload + "block"
  private static boolean verify(String signed) {
    String repr = signed.substring(0, 16);
    return signed.substring(16, 32).equals(Md5Utils.md5(repr + blockSalt).substring(16, 32));
  }

  public static String computeSignature(String timestamp, String salt) {
    // signature = md5(timestamp + md5(salt + "block")), keeping hex chars 8..12
    salt = Md5Utils.md5(salt + blockSalt);
    String hashString = Md5Utils.md5(timestamp + salt);
    String signature = hashString.substring(8, 12);
    return signature;
  }
}
