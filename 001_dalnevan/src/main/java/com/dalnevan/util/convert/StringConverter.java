/*
 * Converts a value to String when the requested type can hold a String, and refuses any other
 * target. The class cannot be initialised unless the licence data held by LicenceHelper passes the
 * checks in its static block, which run once, before any conversion.
 */
package com.dalnevan.util.convert;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

public class StringConverter
    extends AbstractConverter {

  @Override
  protected <T> T internalConvertToType(final Class<T> clazz, final Object object)
      throws UtilsException {
    // Accepts String and any of its supertypes, CharSequence among them.
    if (clazz.isAssignableFrom(String.class)) {
      // The conversion is inherited from AbstractConverter; the cast re-types its result to the
      // requested class, which may be Object or CharSequence as well as String.
      return clazz.cast(super.internalConvertToString(object));
    }
    // Any target that is neither String nor a supertype of it ends here.
    throw convertionException(object, clazz);
  }

  @Override
  public Class<?>[] getTypes() {
    // Both listed types pass the isAssignableFrom test in internalConvertToType.
    return new Class<?>[] {String.class, CharSequence.class};
  }

  private static final String __MODULE_NAME = "FMK";

  private static final String __LICENCE_VERSION = "2";

  private static long __LICENCE_ENDS = 0;

  // Verifies the signed licence, then its version, module and expiry date.
  static {
    try {
      final byte[] toDecrypt = LicenceHelper.LC2;

      final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(javax.crypto.Cipher.DECRYPT_MODE, java.security.KeyFactory.getInstance(
          "RSA").generatePublic(
          new java.security.spec.X509EncodedKeySpec(com.dalnevan.util.Base64.decode(
              ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02ph"
                  + "rIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD" + "/UuBqLMCAwEAAQ==").toCharArray()))));

      // The decrypted block must equal the SHA-256 digest of LC1, so any change to the LC1 text
      // makes the check below fail.
      final byte[] res = c.doFinal(toDecrypt);

      if (!java.util.Arrays.equals(res, java.security.MessageDigest.getInstance("SHA-256")
          .digest(LicenceHelper.LC1.getBytes(java.nio.charset.Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      final String[] elts = LicenceHelper.LC1.split("\\|");

      if (!elts[4].trim().isEmpty()) {

        __LICENCE_ENDS = Long.parseLong(elts[4]);
      }

      if (!__LICENCE_VERSION.equals(elts[1])) {

        throw new LicenceException(
            new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
      }

      // Both semicolons are optional in this pattern, so the check passes whenever the field
      // contains FMK anywhere, e.g. "CORE;FMK".
      if (!elts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?" + ".*")) {

        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      checkLicence();

      LicenceHelper.printLicence(elts);

    } catch (final LicenceException e) {

      throw e;

    } catch (final Exception e) {

      throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
