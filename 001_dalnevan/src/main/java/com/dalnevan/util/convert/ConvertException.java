package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Exception dealing with conversion.
 */
public class ConvertException extends UtilsException {

  /**
   * A fixed value keeps serialized instances readable across builds of this class.
   */
  private static final long serialVersionUID = -3681247666358309488L;

  /** The module name. */
  private static final String __MODULE_NAME        = "FMK";

  /** The authorized licence version. */
  private static final String __LICENCE_VERSION    = "2";

  /** Licence end time in milliseconds, 0 when unlimited. */
  private static long         __LICENCE_ENDS;

  static {
    // Defaults to no expiry. Only a non-blank field 4 of LC1 sets a deadline.
    __LICENCE_ENDS = 0L;
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      byte[] modulus = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(modulus));
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // Verifies the licence string. LC2 decrypted with the embedded RSA public key must equal
      // SHA-256 of LC1 in UTF-8.
      byte[] result = cipher.doFinal(LicenceHelper.LC2);
      byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(result, lc1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      String[] splittedLc1 = LicenceHelper.LC1.split("\\|");
      if (!splittedLc1[4].trim().isEmpty()) {
        // The field is parsed untrimmed, so surrounding whitespace fails the parse and is reported
        // as MRE_LICENCE_INVALID.
        __LICENCE_ENDS = Long.parseLong(splittedLc1[4]);
      }
      if (!__LICENCE_VERSION.equals(splittedLc1[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splittedLc1[1]));
      }
      if (!splittedLc1[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      // Runs once, while the class initialises. A licence that expires later is not detected by
      // this class.
      checkLicence();
      LicenceHelper.printLicence(splittedLc1);
    } catch (LicenceException e) {
      // Loading this exception class runs the check. A failure here surfaces where a
      // ConvertException is first created, as an initialisation error instead of the conversion
      // error.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * Constructs.
   * @param pCause : the cause
   */
  public ConvertException(UtilsException pCause) {
    super(pCause);
  }

  /**
   * Constructs.
   * @param pMsg : the detail message
   */
  public ConvertException(MessageInfo pMsg) {
    // Same as passing a null cause.
    this(pMsg, null);
  }

  /**
   * Constructs.
   * @param pMsg : the detail message
   * @param pCause : the cause
   */
  public ConvertException(MessageInfo pMsg, Exception pCause) {
    super(pMsg, pCause);
  }

  /**
   * Constructs.
   * @param pCodeMsg : the detail message
   * @param pCodeDesc : the code description
   */
  public ConvertException(String pCodeMsg, String pCodeDesc) {
    super(pCodeMsg, pCodeDesc);
  }

  /**
   * Constructs.
   * @param pCodeMsg : the detail message
   * @param pCodeDesc : the code description
   * @param pCause : the cause
   */
  public ConvertException(String pCodeMsg, String pCodeDesc, Exception pCause) {
    super(pCodeMsg, pCodeDesc, pCause);
  }

  /**
   * Check licence.
   * Throws a {@link LicenceException} if licence expired.
   */
  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
