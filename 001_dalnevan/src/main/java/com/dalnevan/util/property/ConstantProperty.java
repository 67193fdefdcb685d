/*
 * Wraps a fixed value and its declared class as a read-only property. get returns the stored value
 * whatever the source, set always throws UnsupportedOperationException, and the type queries give
 * the declared class but no generic, collection or map types. Loading the class first runs a
 * static licence check, and any failure there stops the class from initialising. Equality and hash
 * code depend on the value only.
 */
package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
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
 * Property which always return the same result.
 * 
 * @param <C> Type of the property.
 */
public class ConstantProperty<C>
   extends AbstractProperty
{
   private static final Log LOG = LogFactory.getLog(ConstantProperty.class.getName());
   private static final long serialVersionUID = -7872211957508208751L;

   /** Real value. */
   private final C value;
   /** Property type. */
   private final Class<C> type;

   /** Module name to used on Licence verification. */
   private static final String __MODULE_NAME = "FMK";
   /** Licence version to used on Licence verification. */
   private static final String __LICENCE_VERSION = "2";
   /** Date in ms where the licence ends. */
   private static long __LICENCE_ENDS = 0;

   /**
    * Runs once, when the class is initialised. A LicenceException thrown here leaves the
    * initializer as an ExceptionInInitializerError, so the class does not load and every later use
    * of it fails.
    */
   static
   {
      try
      {
         final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(
            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
         final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         final PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
         cipher.init(Cipher.DECRYPT_MODE, publicKey);
         // LC2 is decrypted with the public key and compared byte for byte with the SHA-256 digest
         // of LC1 encoded as UTF-8. LC1's fields are read only when the two match.
         if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                  MessageDigest.getInstance("SHA-256")
                        .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {

            // LC1's fields are separated by '|': index 1 is compared with the version, index 2
            // holds the module list and index 4 the end time in milliseconds. A blank index 4
            // leaves the end time at 0, which checkLicence treats as no expiry. Fewer than five
            // fields raises an index error, which is reported below as an invalid licence.
            final String [] lic = LicenceHelper.LC1.split("\\|");
            if (!lic[4].trim().isEmpty())
            {
               __LICENCE_ENDS = Long.parseLong(lic[4]);
            }
            if (!__LICENCE_VERSION.equals(lic[1]))
            {
               throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }
            // The semicolons in the pattern are optional, so this passes whenever the module name
            // appears anywhere in field 2, as in "ABC;FMK;DEF".
            if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            {
               throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(lic);
         }
         else
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }
      }
      catch (final LicenceException lve)
      {
         throw lve;
      }
      catch (final Exception e)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   /**
    * Constructor.
    * 
    * @param value Value of the property.
    * @param type  Type of the property.
    */
   public ConstantProperty(final C value, final Class<C> type)
   {
      this.value = value;
      this.type = type;
   }

   @Override
   public C get(final IPropertySource source, final boolean instantiateAll)
   {
      // The message is built only when debug logging is on.
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Accessing StringProperty: " + this);
      }
      return this.value;
   }

   @Override
   public Object set(final IPropertySource source, final Object value, final boolean instanciateNested)
      throws UtilsException
   {
      // Writes are always refused; isWriteable reports false to match.
      throw new UnsupportedOperationException("Unsupported.");
   }

   @Override
   public Class<C> getType(final IPropertySource source)
      throws UtilsException
   {
      return this.type;
   }

   @Override
   public Class<?> getGenericCollectionType(final IPropertySource source)
      throws UtilsException
   {
      return null;
   }

   @Override
   public Class<?> [] getGenericTypes(final IPropertySource source)
      throws UtilsException
   {
      return null;
   }

   @Override
   public Class<?> getGenericMapKeyType(final IPropertySource source)
      throws UtilsException
   {
      return null;
   }

   @Override
   public Class<?> getGenericMapValueType(final IPropertySource source)
      throws UtilsException
   {
      return null;
   }

   @Override
   public boolean isReadable(final IPropertySource source)
      throws UtilsException
   {
      return true;
   }

   @Override
   public boolean isWriteable(final IPropertySource target)
      throws UtilsException
   {
      return false;
   }

   /**
    * @return the value
    */
   public C getValue()
   {
      return this.value;
   }

   @Override
   public String toString()
   {
      // The value is wrapped in double quotes, so a value of 42 prints as "42" with the quotes,
      // and null prints as "null".
      return new StringBuilder("\"").append(this.value).append('"').toString();
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (obj == this)
      {
         return true;
      }
      // Comparing getClass means a subclass instance is never equal to a ConstantProperty.
      if (obj == null || getClass() != obj.getClass())
      {
         return false;
      }
      final ConstantProperty<?> other = (ConstantProperty<?>)obj;
      // The declared type is not compared, so two instances with equal values but different
      // declared classes are equal.
      return MBeanUtils.eq(this.value, other.value);
   }

   @Override
   public int hashCode()
   {
      return MBeanUtils.computeHashCode(this.value);
   }

   private static void checkLicence()
   {
      // An end time of 0 or below disables expiry. Otherwise the check fails only once the current
      // time is strictly past the end.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }

}
