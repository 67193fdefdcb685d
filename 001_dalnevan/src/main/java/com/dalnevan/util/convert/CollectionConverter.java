/*
 * Converts arrays and other values into Collection instances by delegating to
 * MBeanUtils.convertToCollection. It is registered under Collection, so ConvertUtils.lookup also
 * finds it for subtypes such as ArrayList through its recursive interface search. The static
 * initializer verifies the embedded licence and fails class loading with a LicenceException when
 * the signature, version, module or end time does not pass.
 */
package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * The Converter class for Collections.<br>
 */
public class CollectionConverter extends AbstractConverter {

  /** The module name. */
  private static final String __MODULE_NAME        = "FMK";

  /** The authorized licence version. */
  private static final String __LICENCE_VERSION    = "2";

  /** Licence end time in milliseconds, 0 when unlimited. */
  private static long         __LICENCE_ENDS;

  static {
    __LICENCE_ENDS = 0L;
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      byte[] modulus = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(modulus));
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // The public key recovers the digest held in LC2, which must equal the SHA-256 of LC1 byte
      // for byte.
      byte[] result = cipher.doFinal(LicenceHelper.LC2);
      byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(result, lc1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Field 1 holds the version, field 2 the module list and field 4 the optional end time.
      // Fewer than five fields ends in MRE_LICENCE_INVALID.
      String[] splittedLc1 = LicenceHelper.LC1.split("\\|");
      if (!splittedLc1[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(splittedLc1[4]);
      }
      if (!__LICENCE_VERSION.equals(splittedLc1[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splittedLc1[1]));
      }
      if (!splittedLc1[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(splittedLc1);
    } catch (LicenceException e) {
      // Licence errors keep their own message. Any other failure, such as a crypto or number
      // format error, becomes MRE_LICENCE_INVALID with the cause attached.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  @Override
  protected <T> T internalConvertToType(Class<T> pTargetType, Object pValue) throws UtilsException {
    // Rejects only when the target is not a Collection type and the value is not an array. An
    // array therefore passes even for a non-collection target, and a Collection target accepts any
    // value.
    if (!Collection.class.isAssignableFrom(pTargetType) && !pValue.getClass().isArray()) {
      throw convertionException(pValue, pTargetType);
    }

    // The result is cast to the requested type, so a collection of another kind fails with
    // ClassCastException.
    return pTargetType.cast(MBeanUtils.convertToCollection(pTargetType, null, pValue));
  }

  @Override
  public Class<?>[] getTypes() {
    // Only Collection itself is a key. Subtypes reach this converter through the lookup's
    // interface walk.
    return new Class<?>[] {
      Collection.class
    };
  }

  /**
   * Check licence.
   * Throws a {@link LicenceException} if licence expired.
   */
  private static void checkLicence() {
    // An end time of 0 skips the check. A positive one such as 1000 is far behind the current
    // clock and throws.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
