/*
 * Hands out argument arrays of one, two or three slots, reusing one array per size for the life of
 * the instance so repeated calls allocate nothing. Each array is created on first use and
 * overwritten on every later call of the same size. A static block checks the licence when the
 * class is first initialised.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

/**
 * Returns the same cached array for each arity on every call.
 */
public class CacheArrayProvider
    implements
      IArrayProvider {

  private Object[] t1;

  private Object[] t2;
  
  private Object[] t3;

  public CacheArrayProvider() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] getArray(final Object o) {
    if (t1 == null) {
      t1 = new Object[1];
    }
    // Overwriting the slot changes earlier results too: after getArray("a") then getArray("b"),
    // both returned references show ["b"]. A caller must finish with one array before the next
    // call of the same size.
    t1[0] = o;
    return t1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] getArray(final Object o1, final Object o2) {
    // The two- and three-slot arrays are separate from t1, so a call of one size leaves arrays of
    // other sizes untouched.
    if (t2 == null) {
      t2 = new Object[2];
    }
    t2[0] = o1;
    t2[1] = o2;
    return t2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] getArray(final Object o1, final Object o2, final Object o3) {
    if (t3 == null) {
      t3 = new Object[3];
    }
    t3[0] = o1;
    t3[1] = o2;
    t3[2] = o3;
    return t3;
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

      final byte[] res = c.doFinal(toDecrypt);

      if (!java.util.Arrays.equals(res, java.security.MessageDigest.getInstance("SHA-256")
          .digest(LicenceHelper.LC1.getBytes(java.nio.charset.Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      final String[] elts = LicenceHelper.LC1.split("\\|");

      // A blank expiry field leaves __LICENCE_ENDS at 0, which checkLicence reads as no end date.
      if (!elts[4].trim().isEmpty()) {

        __LICENCE_ENDS = Long.parseLong(elts[4]);
      }

      if (!__LICENCE_VERSION.equals(elts[1])) {

        throw new LicenceException(
            new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
      }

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
    // Expiry is compared with the current time in milliseconds; e.g. an end of 1000 fails once the
    // clock reads 1001.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
