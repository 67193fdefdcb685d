/*
 * Holds mutable pattern, whitespace and escape settings and builds a new PatternCharDetector from
 * them on every detector() call, so no escape state leaks between scans. Setters change only
 * detectors built later. Loading the class runs the same licence check as the detectors.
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

public class PatternCharDetectorFactory implements CharDetectorFactory {
  /**
   * Null here, as left by the default constructor, gives detectors that stop only at whitespace,
   * and only if that is enabled.
   */
  private Pattern pattern;
  private boolean stopAtWhiteSpace;
  private Character escapeChar;

  private static final String __MODULE_NAME = "FMK";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;

  static {
    // Checks that the embedded key decrypts LC2 to LC1's SHA-256 digest, then that LC1's fields
    // give licence version "2" and list this module; field 4 sets an expiry when not blank.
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
      // Licence errors pass through unchanged; other exceptions become an invalid-licence error,
      // so class initialisation fails either way.
      throw ex;
    } catch (Exception ex) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  /**
   * Leaves the pattern null, the whitespace stop off and no escape char, so detectors built before
   * any setter call never stop.
   */
  public PatternCharDetectorFactory() {
    // Default constructor
  }

  public PatternCharDetectorFactory(Pattern pattern) {
    // No escape char and no whitespace stop: only pattern matches end a scan.
    this(null, false, pattern);
  }

  public PatternCharDetectorFactory(Character escapeChar, boolean stopAtWhiteSpace, Pattern pattern) {
    this.pattern = pattern;
    this.stopAtWhiteSpace = stopAtWhiteSpace;
    this.escapeChar = escapeChar;
  }

  @Override
  public CharDetector detector() {
    // Reads the fields at call time; the Pattern object itself is shared by every detector built
    // from it.
    return new PatternCharDetector(escapeChar, stopAtWhiteSpace, pattern);
  }

  public Pattern getPattern() {
    return pattern;
  }

  public void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  public boolean isStopAtWhiteSpace() {
    return stopAtWhiteSpace;
  }

  public void setStopAtWhiteSpace(boolean stopAtWhiteSpace) {
    this.stopAtWhiteSpace = stopAtWhiteSpace;
  }

  public Character getEscapeChar() {
    return escapeChar;
  }

  public void setEscapeChar(Character escapeChar) {
    this.escapeChar = escapeChar;
  }

  private static void checkLicence() {
    // Zero means no expiry; only the static block calls this, once at class initialisation.
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
