/*
 * Stops a scan at a char whose one-char string wholly matches a regex, and optionally at
 * whitespace, unless an unescaped escape char came just before. The escape flag carries over
 * between calls, so PatternCharDetectorFactory gives each scan a fresh instance. Loading the class
 * first runs the licence check.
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
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class PatternCharDetector implements CharDetector {
  /**
   * May be null, in which case only whitespace, if enabled, can stop a scan.
   */
  private final Pattern pattern;
  private final boolean stopAtWhiteSpace;
  private final Character escapeChar;
  /**
   * True right after an escape char that was not itself escaped.
   */
  private boolean escaped = false;

  private static final String __MODULE_NAME = "FMK";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;

  static {
    // The embedded key must decrypt LC2 to LC1's SHA-256 digest; LC1's field 1 must be "2", field
    // 2 must contain the module name, and field 4, if not blank, sets the expiry.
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
      throw ex;
    } catch (Exception ex) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  public PatternCharDetector(Pattern pattern) {
    // No escape char and no whitespace stop: only pattern matches end a scan.
    this(null, false, pattern);
  }

  public PatternCharDetector(Character escapeChar, boolean stopAtWhiteSpace, Pattern pattern) {
    this.pattern = pattern;
    this.stopAtWhiteSpace = stopAtWhiteSpace;
    this.escapeChar = escapeChar;
  }

  @Override
  public boolean detect(char c) {
    // matches() needs the whole one-char string to match, so [;,] stops at ';' while a pattern
    // such as ab never stops; an escape suppresses whitespace stops too.
    if ((!escaped) && ((stopAtWhiteSpace && Character.isWhitespace(c)) || (pattern != null && pattern.matcher(Character.toString(c)).matches()))) {
      return true;
    }
    // With escape '\\', the input \x leaves x undetected, and \\ clears the flag so the next char
    // is tested normally.
    escaped = !escaped && (escapeChar != null && c == escapeChar);
    return false;
  }

  private static void checkLicence() {
    // Zero means no expiry; only the static block calls this, once at class initialisation.
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
