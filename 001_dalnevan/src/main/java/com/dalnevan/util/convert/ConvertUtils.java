package com.dalnevan.util.convert;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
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
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Class allowing to get the right Converter for a value and handling different types of default converters (Number, Date and so on).<br>
 * Do not forget calling {@link #registerDefaultConverters()} if you have registered own converters in order to re-set the defaults.<br>
 * @see ConfigDiscovery
 */
public class ConvertUtils {

  /** Logging system. */
  private static final Log                                       LOG              = LogFactory.getLog(ConvertUtils.class.getName());

  /** Converters map. */
  private final ConcurrentHashMap<Class<?>, IConverter>          converters       = new ConcurrentHashMap<Class<?>, IConverter>();

  /** Default instance. */
  private static final ConvertUtils                              DEFAULT_INSTANCE = new ConvertUtils();

  static {
    // Static initialisers run in textual order, so DEFAULT_INSTANCE is already set here and
    // ConfigDiscovery.load() runs before the licence check below.
    ConfigDiscovery.load();
  }

  // ----------------------------------------------------------------------------------------------
  /** The module name. */
  private static final String                                    __MODULE_NAME        = "FMK";

  /** The authorized licence version. */
  private static final String                                    __LICENCE_VERSION    = "2";

  /** Licence end time in milliseconds, 0 when unlimited. */
  private static long                                            __LICENCE_ENDS;

  static {
    // 0 means unlimited. Only a non-blank field 4 of LC1 sets an end time in milliseconds.
    __LICENCE_ENDS = 0L;
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      byte[] modulus = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(modulus));
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // The licence string LC1 is accepted only if LC2, decrypted with the embedded RSA public
      // key, equals its SHA-256 digest over UTF-8 bytes.
      byte[] result = cipher.doFinal(LicenceHelper.LC2);
      byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(result, lc1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Fields: 1 is the version, 2 the module list, 4 the end time. An LC1 with fewer than five
      // fields fails with MRE_LICENCE_INVALID through the generic catch.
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
      // Keeps the specific licence message. Thrown from a static initialiser, it makes
      // ConvertUtils and every caller of getDefaultInstance() unusable.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }
  // ----------------------------------------------------------------------------------------------

  /**
   * Do not allow use of this constructor, except for inherited classes.<br>
   * Use {@link #getDefaultInstance()} instead.
   */
  protected ConvertUtils() {}

  /**
   * Get the default instance (the registered converters are here).
   * @return the default instance
   */
  public static ConvertUtils getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Register the default converters.
   */
  public synchronized void registerDefaultConverters() {
    // Custom registrations are dropped. Only what ConfigDiscovery.reload() registers remains, and
    // lookups running in between can find no converter.
    converters.clear();
    ConfigDiscovery.reload();
  }

  /**
   * Deregister a converter.
   * @param pType : type to deregister
   */
  public void deregister(Class<?> pType) {
    converters.remove(pType);
  }

  /**
   * Register a converter.<br>
   * BE CAREFUL, the converter replaces the already defined ones.<br>
   * @param pConv : the converter
   */
  public void registerConverter(IConverter pConv) {
    registerConverter(pConv, (Class<?>[]) null);
  }

  /**
   * Register a converter.<br>
   * BE CAREFUL, the converter replaces the already defined ones.<br>
   * @param pConv : the converter
   * @param pForTypes : for some types
   */
  public void registerConverter(IConverter pConv, Class<?>... pForTypes) {
    // A null or empty type list means the converter's own getTypes(). Each type maps to one
    // converter, so the last registration wins.
    Class<?>[] types = (pForTypes != null && pForTypes.length != 0 ? pForTypes : pConv.getTypes());
    for (Class<?> type : types) {
      converters.put(type, pConv);
    }
  }

  /**
   * Lookup the right converter for a type.
   * @param pClass : the class
   * @return the converter, else <code>null</code>
   */
  public IConverter lookup(Class<?> pClass) {
    IConverter ret = null;
    // Search order: the exact class, then its superclass chain, then the interfaces of the class
    // and of each superclass. The first match wins, so a superclass converter beats an interface
    // converter.
    if ((ret = converters.get(pClass)) == null) {
      Class<?> sup = pClass.getSuperclass();
      while (sup != null && (ret = converters.get(sup)) == null) {
        sup = sup.getSuperclass();
      }
      if (ret == null) {
        Class<?> aCls = pClass;
        while (aCls != null && (ret = lookupItf(aCls)) == null) {
          aCls = aCls.getSuperclass();
        }
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("Lookup for a converter handling ").append(pClass).append(" - Returning ").append(ret).append('.').toString());
    }
    return ret;
  }

  /**
   * Lookup the right converter for a type by checking the interfaces.
   * @param pClass : the class
   * @return the converter, else <code>null</code>
   */
  private IConverter lookupItf(Class<?> pClass) {
    IConverter ret = null;
    Class<?>[] itfs = pClass.getInterfaces();
    // Breadth first at each level: all direct interfaces are tried before any superinterface. Ties
    // go to declaration order.
    if (itfs != null && itfs.length > 0) {
      // Direct interfaces.
      for (Class<?> itf : itfs) {
        if ((ret = converters.get(itf)) != null) {
          break;
        }
      }
      if (ret == null) {
        // Deep interfaces.
        for (Class<?> itf : itfs) {
          if ((ret = lookupItf(itf)) != null) {
            break;
          }
        }
      }
    }

    return ret;
  }

  /**
   * Lookup the right converter for a set of types.
   * @param pSrcClass : the source class
   * @param pTgtClass : the target class
   * @return the converter, else <code>null</code>
   */
  public IConverter lookup(Class<?> pSrcClass, Class<?> pTgtClass) {
    IConverter ret = null;
    // Only for a String or CharSequence target with a known source is the source's converter used,
    // because it knows how to render its own type. It falls back to the String converter. Other
    // targets, including StringBuilder, use the target's converter.
    if (pSrcClass == null || (pTgtClass != String.class && CharSequence.class != pTgtClass)) {
      ret = lookup(pTgtClass);
    } else {
      if ((ret = lookup(pSrcClass)) == null) {
        ret = lookup(String.class);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("Lookup for a converter from ").append(pSrcClass).append(" to ").append(pTgtClass).append(" - Returning ").append(ret).append('.').toString());
    }

    return ret;
  }

  /**
   * Casts the given value into the specified one.
   * @param <T> the target type
   * @param pClass : the Target class
   * @param pObj : the object to cast
   * @return the result of the casting.
   * @throws UtilsException : exception when casting
   */
  @SuppressWarnings("unchecked")
  public <T> T cast(Class<T> pClass, Object pObj) throws UtilsException {
    if (pObj == null) {
      if (pClass.isPrimitive()) {
        // A null for a primitive target gives the MBeanUtils default boxed in its wrapper. For any
        // other type it stays null.
        return (T) MBeanUtils.getWrapper(pClass).cast(MBeanUtils.getDefaultPrimitiveValue(pClass));
      }
      return null;
    } else if (pClass.isAssignableFrom(pObj.getClass())) {
      // Already assignable values are returned as the same object, not converted.
      return pClass.cast(pObj);
    }
    // A converter is looked up for the innermost component type: String[][] looks up String.
    Class<?> cmpType = pClass;
    // While array, extract component type.
    while (cmpType.isArray()) {
      cmpType = cmpType.getComponentType();
    }
    IConverter converter = null;
    if ((converter = lookup(pObj.getClass(), cmpType)) == null) {
      throw new ConvertException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, pObj, pClass));
    }
    if (pClass.isArray()) {
      return pClass.cast(converter.convertArrayToType(cmpType, pObj));
    }

    // Unlike convert(), this goes through convertToType, not typeConversion.
    return converter.convertToType(pClass, pObj);
  }

  /**
   * Tranforms the value to the right type. When pTargetType is a primitive type, the value is returned in a wrapper class. The return value could be:<br>
   * <ul>
   * <li>the value will be cast into the specified type</li>
   * <li>the instance of the type</li>
   * <li>a String representation of the value</li>
   * </ul>
   * @param pTargetType : the target type
   * @param pValue : value to convert
   * @return the converted value
   * @throws UtilsException when no conversion is possible.
   * @see #toString(Object)
   * @see #cast(Class, Object)
   */
  public Object convert(Class<?> pTargetType, Object pValue) throws UtilsException {
    if (pValue == null) {
      if (pTargetType.isPrimitive()) {
        return MBeanUtils.getWrapper(pTargetType).cast(MBeanUtils.getDefaultPrimitiveValue(pTargetType));
      }
      return null;
    } else if (pTargetType.isAssignableFrom(pValue.getClass())) {
      return pValue;
    }
    Class<?> cmpType = pTargetType;
    // While array, extract component type.
    while (cmpType.isArray()) {
      cmpType = cmpType.getComponentType();
    }
    IConverter converter = null;
    if ((converter = lookup(pValue.getClass(), cmpType)) == null) {
      throw new ConvertException(new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, pValue.getClass(), pValue, pTargetType));
    }
    if (pTargetType.isArray()) {
      return converter.convertArrayToType(cmpType, pValue);
    }

    return converter.typeConversion(pTargetType, pValue);
  }

  /**
   * Get a {@link String} representation of the value.
   * @param pValue : the value to convert
   * @return the value to {@link String}, else <code>pValue.toString()</code>
   */
  public String toString(Object pValue) {
    if (pValue == null) {
      return null;
    } else {
      try {
        return cast(String.class, pValue);
      } catch (UtilsException e) {
        // Only a UtilsException falls back to toString(). Runtime exceptions from converters still
        // propagate.
        return pValue.toString();
      }
    }
  }

  /**
   * Check whether converting <b>pSource</b> to <b>pTarget</b> is possible or not.
   * @param pSourceType : source class
   * @param pTargetType : target class
   * @return <code>true</code> if it can be converted, else <code>false</code>
   */
  public static boolean isConvertible(Class<?> pSourceType, Class<?> pTargetType) {
    if (pTargetType.isAssignableFrom(pSourceType)) {
      return true;
    }
    try {
      IConverter converter = getDefaultInstance().lookup(pSourceType, pTargetType);
      return converter != null;
    } catch (IllegalArgumentException ignore) { // NOSONAR : continue anyway.
      return false;
    }
  }

  /**
   * Check whether a type is handled for conversion or not.
   * @param pType : the type to check
   * @return <code>true</code> if it can be converted, else <code>false</code>
   */
  public static boolean isHandled(Class<?> pType) {
    try {
      IConverter converter = getDefaultInstance().lookup(pType);
      return converter != null;
    } catch (IllegalArgumentException ignore) { // NOSONAR : continue anyway.
      return false;
    }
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
