/*
 * Stops a scan at any char that Character.isWhitespace accepts. It keeps no state, so the one
 * shared WHITE_SPACE_DETECTOR can serve every scan. Loading the class runs the licence check.
 */
package com.dalnevan.util.io;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class WhitespaceCharDetector implements CharDetector {
  /**
   * Created before the static block runs, because static initialisers run in textual order; if the
   * check then fails, the class cannot be initialised and this field cannot be reached.
   */
  public static final CharDetector WHITE_SPACE_DETECTOR = new WhitespaceCharDetector();

  private static final String __MODULE_NAME = "FMK";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;

  static {
    // The embedded key must decrypt LC2 to LC1's SHA-256 digest, and LC1's fields must give
    // version "2", list this module and, if field 4 is set, not be expired.
    try {
      byte[] keycoded = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keycoded);
      KeyFactory keyFact = KeyFactory.getInstance("RSA");
      PublicKey pubKey = keyFact.generatePublic(keySpec);
      cipher.init(Cipher.DECRYPT_MODE, pubKey);
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      String[] licInfo = LicenceHelper.LC1.split("\\|");
      if (!licInfo[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(licInfo[4]);
      }
      if (!__LICENCE_VERSION.equals(licInfo[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licInfo[1]));
      }
      if (!licInfo[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(licInfo);
    } catch (LicenceException ex) {
      // Licence errors pass through; any other exception is wrapped as an invalid licence.
      throw ex;
    } catch (Exception ex) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  @Override
  public boolean detect(char c) {
    // Space, tab, CR and LF stop a scan; the non-breaking space U+00A0 does not, because
    // isWhitespace excludes it.
    return Character.isWhitespace(c);
  }

  private static void checkLicence() {
    // Zero means no expiry; only the static block calls this, once at class initialisation.
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
