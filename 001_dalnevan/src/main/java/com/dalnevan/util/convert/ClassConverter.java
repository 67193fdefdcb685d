/*
 * Converts between Class objects and class names for the ConvertUtils registry, and will not load
 * unless its embedded licence data checks out. The static initializer runs once, when the class
 * loads. It compares the RSA-decrypted LC2 with the SHA-256 of LC1, then reads the end time,
 * version and module fields of LC1. Any failure surfaces as a LicenceException during class
 * initialization.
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

import javax.crypto.Cipher;

/**
 * Converter class for Class.
 */
public class ClassConverter extends AbstractConverter {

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
      byte[] result = cipher.doFinal(LicenceHelper.LC2);
      byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(result, lc1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is pipe-separated and must have at least five fields. A shorter one throws
      // ArrayIndexOutOfBoundsException, which the generic catch turns into MRE_LICENCE_INVALID.
      String[] splittedLc1 = LicenceHelper.LC1.split("\\|");
      // A blank fifth field leaves the end time at 0, meaning no expiry. A non-numeric one fails
      // parseLong and is reported as invalid.
      if (!splittedLc1[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(splittedLc1[4]);
      }
      if (!__LICENCE_VERSION.equals(splittedLc1[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splittedLc1[1]));
      }
      // Both separators are optional, so any second field that contains FMK passes, such as FMK or
      // ABC;FMK;XYZ.
      if (!splittedLc1[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      // Must run after the end time is parsed, since checkLicence reads __LICENCE_ENDS.
      checkLicence();
      LicenceHelper.printLicence(splittedLc1);
    } catch (LicenceException e) {
      // Rethrown as is, so the specific version, module or expiry message is not replaced by the
      // generic invalid one.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  @Override
  protected String internalConvertToString(Object pValue) throws UtilsException {
    if (pValue instanceof Class) {
      // Class.getName gives descriptors for arrays, so the source form is rebuilt. For int[][] the
      // loop unwraps to int with indices 2, giving int[][] instead of [[I.
      if (((Class<?>) pValue).isArray()) {
        int indices = 1;
        // Component type.
        Class<?> cmpType = ((Class<?>) pValue).getComponentType();
        // While array, extract component type.
        while (cmpType.isArray()) {
          cmpType = cmpType.getComponentType();
          indices += 1;
        }
        StringBuilder result = new StringBuilder(cmpType.getName());
        for (int i = 0; i < indices; i += 1) {
          result.append("[]");
        }

        return result.toString();
      }
      return ((Class<?>) pValue).getName();
    }
    // Values that are not Class objects go to the inherited conversion.
    return super.internalConvertToString(pValue);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected <T> T internalConvertToType(Class<T> pTargetType, Object pValue) throws UtilsException {
    if (pValue instanceof String) {
      // A String is taken as a class name directly. Anything else is first rendered through
      // ConvertUtils.toString, which falls back to the value's own toString when no converter
      // handles it.
      return pTargetType.cast(MBeanUtils.forName((String) pValue, false));
    }
    final String className = ConvertUtils.getDefaultInstance().toString(pValue);

    return pTargetType.cast(MBeanUtils.forName(className, false));
  }

  @Override
  public Class<?>[] getTypes() {
    // Used as the registration key when ConvertUtils.registerConverter gets no explicit types.
    return new Class<?>[] {
      Class.class
    };
  }

  /**
   * Check licence.
   * Throws a {@link LicenceException} if licence expired.
   */
  private static void checkLicence() {
    // Compares epoch milliseconds, so only a positive end time already in the past throws. A value
    // of 0 or less never does.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
