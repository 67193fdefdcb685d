package com.dalnevan.util.property;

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
 * Classe d'exception d'utilisation des méthodes et champs de classes
 */
public class PropertyException
   extends UtilsException
{
   private static final long serialVersionUID = 2949343560826108470L;

   /** Module name to used on Licence verification. */
   private static final String __MODULE_NAME = "FMK";
   /** Licence version to used on Licence verification. */
   private static final String __LICENCE_VERSION = "2";
   /** Date in ms where the licence ends. */
   private static long __LICENCE_ENDS = 0;

   /**
    * Same licence check as the property classes. Because it runs when this exception class is
    * first initialised, the first attempt to create a PropertyException can raise a
    * LicenceException instead.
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
         // LC2 must decrypt, with the embedded public key, to the exact SHA-256 digest of LC1's
         // UTF-8 bytes.
         if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                  MessageDigest.getInstance("SHA-256")
                        .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {

            // Fields of LC1, split on '|': 1 is the version, 2 the module list, 4 the end time in
            // epoch milliseconds.
            final String [] lic = LicenceHelper.LC1.split("\\|");
            // A blank end field keeps 0, which means no expiry.
            if (!lic[4].trim().isEmpty())
            {
               __LICENCE_ENDS = Long.parseLong(lic[4]);
            }
            if (!__LICENCE_VERSION.equals(lic[1]))
            {
               throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }
            // The module name must appear somewhere in field 2.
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
         // Kept as is so the specific licence message survives.
         throw lve;
      }
      catch (final Exception e)
      {
         // Any other failure, such as a missing algorithm, a bad key, too few fields or a
         // non-numeric end time, is reported as an invalid licence, with the original cause
         // attached.
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   /**
    * Constructeur de l'exception.
    * 
    * @param cause Cause originelle de l'exception.
    */
   public PropertyException(final UtilsException cause)
   {
      super(cause);
   }

   /**
    * Constructeur de l'exception.
    * 
    * @param messageInfo Informations sur le message de l'exception.
    */
   public PropertyException(final MessageInfo messageInfo)
   {
      // Same as passing an explicit null cause.
      this(messageInfo, null);
   }

   /**
    * Constructeur de l'exception.
    * 
    * @param messageInfo Informations sur le message de l'exception.
    * @param cause Cause de l'exception.
    */
   public PropertyException(final MessageInfo messageInfo, final Throwable cause)
   {
      super(messageInfo, cause);
   }

   /**
    * Constructeur d'exception.
    * 
    * @param messageKey cle du message d'erreur
    * @param backup message d'erreur de base
    */
   public PropertyException(final String messageKey, final String backup)
   {
      super(messageKey, backup);
   }

   /**
    * Constructeur d'exception.
    * 
    * @param messageKey cle du message d'erreur
    * @param backup message d'erreur de base
    * @param cause cause initiale
    */
   public PropertyException(final String messageKey, final String backup, final Throwable cause)
   {
      super(messageKey, backup, cause);
   }

   private static void checkLicence()
   {
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }
}
