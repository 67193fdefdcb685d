package com.dalnevan.util;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Redefinition of a HashMap supporting rehashing after values modification.
 * @param <K> type of keys
 * @param <V> type of values
 *
 */
public class ReHashMap<K, V> extends HashMap<K, V> {
  
  /** default serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs an empty HashMap with the default initial capacity (16) and the default load factor (0.75).
   */
  public ReHashMap() {
    super();
  }

  /**
   * Constructs an empty HashMap with the specified initial capacity and load factor.
   * @param initialCapacity the initial capacity of the HashMap.
   * @param loadFactor the load factor of the HashMap
   */
  public ReHashMap(final int initialCapacity, final float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Constructs an empty HashMap with the specified initial capacity and the default load factor (0.75).
   * @param initialCapacity the initial capacity.
   */
  public ReHashMap(final int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Constructs a new HashMap with the same mappings as the specified Map. 
   * @param m the map whose mappings are to be placed in this map
   */
  public ReHashMap(final Map<? extends K, ? extends V> m) {
    super(m);
  }

  /** Calling this method will rehash all entries of the map. */
  public void rehash() {
    // entrySet is a live view, so it is copied before clear, which would otherwise empty it.
    final List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>(entrySet());
    clear();
    for (final Entry<K, V> entry : entries) {
      // put recomputes each bucket from the key's current hashCode, which lets lookups find keys
      // whose hash changed after insertion. Keys that now compare equal collapse into one entry,
      // keeping the value iterated last.
      put(entry.getKey(), entry.getValue());
    }
  }
  
  //--------------------------- Licence Helper ---------------------------------

  @SuppressWarnings("unused")
  private static final String __MODULE_NAME = "FMK";

  @SuppressWarnings("unused")
  private static final String __LICENCE_VERSION = "2";

  private static long __LICENCE_ENDS = 0L;

  static {

    // Same licence checks as PositionalXMLReader, run once when this class loads; any failure
    // makes the class unusable.
    try {
      final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
      .generatePublic(
          new X509EncodedKeySpec(Base64
              .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));

      if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest
          .getInstance("SHA-256").digest(
              LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      final String[] licences = LicenceHelper.LC1.split("\\|");
      // Field 4, if not blank, is the end time in milliseconds since the epoch; 0 keeps no end
      // date.
      if (!licences[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(licences[4]);
      }

      if (!__LICENCE_VERSION.equals(licences[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,
            licences[1]));
      }

      if (!(licences[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,
            __MODULE_NAME));
      }

      checkLicence();
      LicenceHelper.printLicence(licences);
    } catch (final LicenceException e) {
      throw e;
    } catch (final Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),
          e);
    }
  }

  /**
   * Check licence.
   */
  @SuppressWarnings("all")
  private static void checkLicence() {
    // The licence expires strictly after the end instant; 0 or a negative value never expires.
    if (__LICENCE_ENDS > 0
        && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(
          Messages.MRE_LICENCE_EXPIRED));
    }
  }
  
}
