/*
 * Supplies the raw-object half of IProperty on top of the IPropertySource half that subclasses
 * implement. Each raw-object query wraps the object in a new PropertySource and asks once with no
 * argument. It asks a second time, with the OBJ placeholder as argument, only if the first answer
 * is false or null. The plain get and set forward to their flagged forms with false and true. A
 * static block checks the licence when the class is first initialised, so a failing licence stops
 * every subclass from loading.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

public abstract class AbstractProperty
    implements IProperty {

  private static final long serialVersionUID = 1L;

  // Fallback argument used when a lookup without argument gives no result.
  private static final Object OBJ = new Object();

  public AbstractProperty() {
  }

  @Override
  public Object get(IPropertySource source) throws UtilsException {
    return get(source, false);
  }

  @Override
  public Object set(IPropertySource target, Object value) throws UtilsException {
    return set(target, value, true);
  }

  @Override
  public boolean isReadable(Object source) throws UtilsException {
    // Readable if either lookup succeeds; the second lookup runs only when the first returns
    // false, because && short-circuits.
    if (!isReadable(new PropertySource(source)) && !isReadable(new PropertySource(source, OBJ))) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isWriteable(Object source) throws UtilsException {
    if (!isWriteable(new PropertySource(source)) && !isWriteable(new PropertySource(source, OBJ))) {
      return false;
    }
    return true;
  }

  @Override
  public Class<?> getType(Object source) throws UtilsException {
    // A null from the argument-free lookup is the only case that triggers the second try; if both
    // give null, null is returned.
    Class<?> type = getType(new PropertySource(source));
    if (type == null) {
      type = getType(new PropertySource(source, OBJ));
    }
    return type;
  }

  @Override
  public Class<?>[] getGenericTypes(Object source) throws UtilsException {
    // An empty array is not null, so it is returned as is without the second lookup.
    Class<?>[] types = getGenericTypes(new PropertySource(source));
    if (types == null) {
      types = getGenericTypes(new PropertySource(source, OBJ));
    }
    return types;
  }

  @Override
  public Class<?> getGenericCollectionType(Object source) throws UtilsException {
    Class<?> type = getGenericCollectionType(new PropertySource(source));
    if (type == null) {
      type = getGenericCollectionType(new PropertySource(source, OBJ));
    }
    return type;
  }

  @Override
  public Class<?> getGenericMapKeyType(Object source) throws UtilsException {
    Class<?> type = getGenericMapKeyType(new PropertySource(source));
    if (type == null) {
      type = getGenericMapKeyType(new PropertySource(source, OBJ));
    }
    return type;
  }

  @Override
  public Class<?> getGenericMapValueType(Object source) throws UtilsException {
    Class<?> type = getGenericMapValueType(new PropertySource(source));
    if (type == null) {
      type = getGenericMapValueType(new PropertySource(source, OBJ));
    }
    return type;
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

      // Comparison is byte by byte: the RSA block decrypted from LC2 with the embedded public key
      // must equal the SHA-256 of LC1 in UTF-8.
      if (!java.util.Arrays.equals(res, java.security.MessageDigest.getInstance("SHA-256")
          .digest(LicenceHelper.LC1.getBytes(java.nio.charset.Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // The split must yield at least five fields for the indexes used below; with fewer, an
      // ArrayIndexOutOfBoundsException reaches the generic catch and is reported as an invalid
      // licence.
      final String[] elts = LicenceHelper.LC1.split("\\|");

      if (!elts[4].trim().isEmpty()) {

        // A non-numeric value throws NumberFormatException, which is also reported as an invalid
        // licence.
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

      // Rethrown as is so the version, module or expiry message is kept rather than replaced by
      // the generic one.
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
