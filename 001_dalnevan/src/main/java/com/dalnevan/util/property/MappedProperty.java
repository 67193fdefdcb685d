/*
 * Evaluates expressions of the form property[key]. The key property is evaluated against the base
 * source, converted to the map's generic key type when that type is known, and then used in one of
 * two ways. If the inner property is readable, the key reads or writes an entry of the map it
 * returns. If not, the key is passed as the current argument, so the inner property is called like
 * a function. When instantiateAll is set, reads can create missing maps and entries, using
 * TypedMap type information or the inner property's generic value type. Each change to the
 * IPropertySource state is paired with a pop in a finally block, and a static licence check runs
 * when the class loads.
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
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Objet permettant de représenter la valeur d'une propriété du type {@code contact['adresse']}.
 */
public class MappedProperty
   extends AbstractProperty
{
   private static final Log LOG = LogFactory.getLog(MappedProperty.class.getName());
   private static final long serialVersionUID = -7872211957508208751L;

   /** Accesseur de la proprieté. */
   private final IProperty property;
   /** Recuperateur de la clé. */
   private final IProperty key;

   /** Module name to used on Licence verification. */
   private static final String __MODULE_NAME = "FMK";
   /** Licence version to used on Licence verification. */
   private static final String __LICENCE_VERSION = "2";
   /** Date in ms where the licence ends. */
   private static long __LICENCE_ENDS = 0;

   /**
    * Runs the same signed-licence check as ConstantProperty when the class is initialised; a
    * failure stops the class from loading.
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
         // Only when the decrypted LC2 equals the SHA-256 digest of LC1 are LC1's '|'-separated
         // fields read: version at index 1, modules at index 2, end time at index 4.
         if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                  MessageDigest.getInstance("SHA-256")
                        .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {

            final String [] lic = LicenceHelper.LC1.split("\\|");
            if (!lic[4].trim().isEmpty())
            {
               __LICENCE_ENDS = Long.parseLong(lic[4]);
            }
            if (!__LICENCE_VERSION.equals(lic[1]))
            {
               throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }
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
    * Constructeur d'une proprieté mappee de la forme suivante : {@code property['key'].method}.
    * 
    * @param property {@code property} de la mappee.
    * @param key la proprieté /fonction fournissant la cle.
    */
   public MappedProperty(final IProperty property, final IProperty key)
   {
      this.property = property;
      this.key = key;
   }

   @Override
   @SuppressWarnings(
   {
      "rawtypes", "unchecked"
   })
   public Object get(final IPropertySource pSource, final boolean instantiateAll)
      throws UtilsException
   {
      // With no current object, a read returns null, unless instantiateAll asks for creation, in
      // which case it is an error.
      if (pSource.getCurSource() == null)
      {
         if (LOG.isDebugEnabled())
         {
            LOG.debug("Accessing MappedProperty " + this + " on null value.");
         }

         if (instantiateAll)
         {
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, this.getProperty(),
               pSource.getCurSourceType()));
         }

         return null;
      }
      if (LOG.isDebugEnabled())
      {
         LOG.debug(new StringBuilder("Accessing MappedProperty ").append(this).append('.').toString());
      }
      try
      {
         // The key is evaluated before the map is read. getKeyValue pops its own state, so the map
         // is then read from the same current source.
         final Object keyValue = getKeyValue(pSource);
         // A readable inner property is treated as a map holder; otherwise control falls through
         // to the function-call path below.
         if (this.property.isReadable(pSource))
         {
            Map map = (Map)this.property.get(pSource, instantiateAll);
            if (map == null)
            {
               // A missing map yields null for a plain read. With instantiateAll, a new map is
               // created and stored back through the inner property.
               if (!instantiateAll)
               {
                  return null;
               }
               map = instantiateMap(pSource);
            }
            Object value = map.get(keyValue);

            // A missing entry is created only with instantiateAll, and an entry stored as null
            // counts as missing. For a TypedMap, the type declared for the key's String form is
            // used, then the map's default type. For other maps, the inner property's generic
            // value type is used. For contact['adresse'], the class the TypedMap declares for
            // "adresse" is instantiated and put under that key.
            if (value == null && instantiateAll)
            {
               Class valueType;

               if (map instanceof TypedMap)
               {
                  valueType = ((TypedMap)map).getType(ConvertUtils.getDefaultInstance().cast(String.class, keyValue));

                  if (valueType == null)
                  {
                     valueType = ((TypedMap)map).getDefaultType();
                  }
               }
               else
               {
                  valueType = this.property.getGenericMapValueType(pSource);
               }

               value = MBeanUtils.advancedNewInstance(valueType);
               map.put(keyValue, value);
            }
            return value;
         }
         try
         {
            // Function path: the key becomes the current argument only for this call, and it is
            // evaluated with instantiateAll off. The pop in finally restores the previous argument
            // state even if the call throws.
            pSource.pushArgState();
            pSource.setCurArg(keyValue);
            return this.property.get(pSource, false);
         }
         finally
         {
            pSource.popArgState();
         }
      }
      catch (final ClassCastException e)
      {
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, this.property,
            pSource.getCurSource().getClass().getName()),
            e);
      }
   }

   @Override
   @SuppressWarnings(
   {
      "rawtypes", "unchecked"
   })
   public Object set(final IPropertySource pSource, final Object value, final boolean instanciateNested)
      throws UtilsException
   {
      // Unlike get, a write on a null current object always fails.
      if (pSource.getCurSource() == null)
      {
         if (LOG.isDebugEnabled())
         {
            LOG.debug("Setting MappedProperty " + this + " on null value.");
         }

         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, this.property,
            pSource.getCurSourceType()));
      }
      if (LOG.isDebugEnabled())
      {
         LOG.debug(new StringBuilder("Setting MappedProperty ").append(this).append(" - Value (").append(
            value == null ? "null" : value.getClass()).append("): ").append(value).append('.').toString());
      }
      try
      {
         final Object keyValue = getKeyValue(pSource);
         if (this.property.isReadable(pSource))
         {
            // A null map is always replaced by a new one here, even when instanciateNested is
            // false, because the value needs somewhere to be stored.
            Map<Object, Object> map = (Map<Object, Object>)this.property.get(pSource, instanciateNested);
            if (map == null)
            {
               map = instantiateMap(pSource);
            }
            Object val = value;

            // When the inner property reports a generic value type, the value is converted to it
            // with ConvertUtils. The converted value, not the original, is stored and returned.
            final Class elementType = this.property.getGenericMapValueType(pSource);

            if (elementType != null)
            {
               val = ConvertUtils.getDefaultInstance().cast(elementType, value);
            }

            map.put(keyValue, val);
            return val;
         }
         else
         {
            try
            {
               pSource.pushArgState();
               pSource.setCurArg(keyValue);
               // Function path for writes: the key is the current argument while the inner
               // property's set runs, with nested creation off.
               return this.property.set(pSource, value, false);
            }
            finally
            {
               pSource.popArgState();
            }
         }
      }
      catch (final ClassCastException e)
      {
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, this.property,
            pSource.getCurSource().getClass().getName()),
            e);
      }
   }

   /**
    * Instantiate a new Map on property, and return is as new property on bean.
    * 
    * @param pSource bean source
    * 
    * @return the instantiated and new set MAp
    * 
    * @throws UtilsException in case of a problem
    */
   private Map<Object, Object> instantiateMap(final IPropertySource pSource)
      throws UtilsException
   {
      // The inner property's declared type picks the map implementation, with Map.class when that
      // type is unknown. The map returned by the inner property's set is used, not necessarily the
      // one built here.
      final Class<?> type = this.property.getType(pSource);

      final Map<Object, Object> map = MBeanUtils.newMapInstance(type == null ? Map.class : type);

      return (Map<Object, Object>)this.property.set(pSource, map);
   }

   @Override
   public Class<?> getType(final IPropertySource pSource)
      throws UtilsException
   {
      // With no current source type there is nothing to inspect, so the type is unknown.
      if (pSource.getCurSourceType() == null)
      {
         return null;
      }
      Class<?> retour = null;
      Object source = null;
      final Object keyValue;
      @SuppressWarnings("unchecked")
      Map col = (Map)this.property.get(pSource);
      if (col != null)
      {
         keyValue = getKeyValue(pSource);
         source = col.get(keyValue);
         // A present entry gives its runtime class directly.
         if (source != null)
         {
            retour = source.getClass();
         }
         else
         {
            Class<?> type = null;

            // For a TypedMap, a type declared for the key's String form is returned even when no
            // entry exists.
            if (col instanceof TypedMap)
            {
               type = ((TypedMap)col).getType(ConvertUtils.getDefaultInstance().cast(String.class,
                  keyValue));

               if (type != null)
               {
                  return type;
               }
            }

            // The lookup is retried with the key in other forms. The first retry uses its String
            // form. The second converts it to the class of the map's first key, if ConvertUtils
            // says that is possible. For example, a String key "3" looked up in a map keyed by
            // Integer is converted and retried as an Integer.
            source = col.get(keyValue);

            if (source == null)
            {
               source = col.get(ConvertUtils.getDefaultInstance().cast(String.class,
                  keyValue));
            }

            // Only the first key's class is tried, so maps whose keys are of mixed classes may
            // miss an entry.
            if (source == null && keyValue != null && col.size() > 0)
            {
               type = col.keySet().iterator().next().getClass();

               if (ConvertUtils.isConvertible(keyValue.getClass(), type))
               {
                  source = col.get(ConvertUtils.getDefaultInstance().cast(type, keyValue));
               }
            }

            if (source != null)
            {
               retour = source.getClass();
            }
         }
      }

      // When no entry or declared type was found, the answer falls back to the inner property's
      // generic value type, which may also be null.
      if (retour == null)
      {
         retour = this.property.getGenericMapValueType(pSource);
      }

      return retour;
   }

   @Override
   public Class<?> getGenericCollectionType(final IPropertySource pSource)
      throws UtilsException
   {
      if (pSource.getCurSourceType() == null)
      {
         return null;
      }
      Class<?> retour = null;

      Object source = (Map<Object, Object>)this.property.get(pSource);

      // Only a TypedMap can report the element type of a collection stored under the key; for any
      // other map the result is null.
      if (source instanceof TypedMap)
      {
         retour = ((TypedMap)source).getGenericType(ConvertUtils.getDefaultInstance().cast(String.class,
            getKeyValue(pSource)));
      }

      return retour;
   }

   @Override
   public Class<?> [] getGenericTypes(final IPropertySource pSource)
      throws UtilsException
   {
      // This returns null when the element type is unknown, and otherwise a one-element array
      // holding that type.
      if (this.getGenericCollectionType(pSource) == null)
      {
         return null;
      }

      return new Class<?> []
      {
         this.getGenericCollectionType(pSource)
      };
   }

   @Override
   public Class<?> getGenericMapKeyType(final IPropertySource pSource)
      throws UtilsException
   {

      // No generic map information is reported for the entry. As a result, an outer MappedProperty
      // over this one does not convert its key, and its writes are not converted to a value type.
      return null;
   }

   @Override
   public Class<?> getGenericMapValueType(final IPropertySource pSource)
      throws UtilsException
   {
      return null;
   }

   @Override
   public boolean isReadable(final IPropertySource pSource)
      throws UtilsException
   {
      // In the map path, readability also requires the key to be readable.
      if (this.property.isReadable(pSource))
      {
         return this.key.isReadable(pSource);
      }
      // Otherwise the inner property is probed as a function, with the key's type as the argument
      // type, or Object when that type is unknown. It is read before the push that finally undoes.
      Class<?> type = this.key.getType(pSource);
      try
      {
         pSource.pushArgState();
         pSource.setCurArgType(type == null ? Object.class : type);
         if (!this.property.isReadable(pSource))
         {
            return false;
         }
         return this.key.isReadable(pSource);
      }
      finally
      {
         pSource.popArgState();
      }
   }

   @Override
   public boolean isWriteable(final IPropertySource pSource)
      throws UtilsException
   {
      // An entry can be written exactly when it can be read. Both the map path and the function
      // path go through the same isReadable checks.
      return isReadable(pSource);
   }

   /**
    * Defini la source a utiliser pour obtenir la cle qui
    * permettra d'acceder aux informations stockee dans la map.
    * Cette methode est appelee avant d'appeler l'accesseur
    * retourne par {@link #getKey()}.
    * Cette implementation positionne la source a la source
    * initial du {@link IPropertySource} (classe a la racine
    * de l'evaluateur).
    * 
    * @param source La source.
    */
   protected void setKeySource(final IPropertySource source)
   {
      // The key is resolved from the root of the evaluation, not from the object holding the map.
      // Subclasses can override this to choose another source.
      source.setCurSource(source.getBaseSource());
   }

   /**
    * Methode permettant d'obtenir la valeur de la clé sous sa forme
    * desiree, notament si elle resulte d'une expression
    * necessitant une évaluation.
    * 
    * @param pSource La source a utiliser.
    * 
    * @return La valeur de l'expression de la clé.
    * @throws UtilsException Si une erreur se produit.
    */
   private Object getKeyValue(final IPropertySource pSource)
      throws UtilsException
   {
      try
      {

         // Saves the state so that moving the current source for the key does not affect the map
         // access that follows. The map's key type is read on the object holding the map, before
         // the move.
         pSource.pushState();
         Class<?> mapKeyType = property.getGenericMapKeyType(pSource);
         setKeySource(pSource);

         Object object = this.key.get(pSource, false);

         // Without a known key type, the key is used as evaluated; otherwise ConvertUtils casts it
         // to that type.
         return mapKeyType == null ? object : ConvertUtils.getDefaultInstance().cast(mapKeyType,
            object);
      }
      finally
      {
         // The state is popped even when evaluating the key throws, so a failed key does not leave
         // the source moved to the root.
         pSource.popState();
      }
   }

   /**
    * @return the property
    */
   public IProperty getProperty()
   {
      return this.property;
   }

   /**
    * @return Recuperateur de la clé.
    */
   public IProperty getKey()
   {
      return this.key;
   }

   @Override
   public String toString()
   {
      // With a ConstantProperty key, this gives forms such as contact("adresse"), because the
      // key's toString adds the quotes.
      return this.property.toString() + '(' + this.key + ')';
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (obj == this)
      {
         return true;
      }
      if (obj == null || getClass() != obj.getClass())
      {
         return false;
      }
      MappedProperty other = (MappedProperty)obj;
      // Both parts must be equal. hashCode sums the two hashes, so equal instances always share a
      // hash.
      return MBeanUtils.eq(this.property, other.property)
         && MBeanUtils.eq(this.key, other.key);
   }

   @Override
   public int hashCode()
   {
      return MBeanUtils.computeHashCode(this.property)
         + MBeanUtils.computeHashCode(this.key);
   }

   private static void checkLicence()
   {
      // An end time of 0 or below means no expiry. Otherwise the check fails only when the current
      // time is strictly past the end.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }

}
