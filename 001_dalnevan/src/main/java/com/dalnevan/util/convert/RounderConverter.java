/*
 * Builds a Rounder from a string, from a number first cast to Integer, or from any other value
 * turned into a string by the default ConvertUtils instance. Errors from the Rounder constructors
 * become conversion errors. Class loading is gated by the same licence check as the other
 * converters.
 */
package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * <p>
 * Convertionneur de problèmes d'arrondi
 * </p>
 * 
 */
public class RounderConverter extends AbstractConverter {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> T internalConvertToType(Class<T> type, Object value) throws UtilsException {
		// The requested type is ignored; getTypes declares Rounder only.
		try {
			if (value instanceof String)
				return (T) new Rounder((String) value);
			else if (value instanceof Number)
				return (T) new Rounder(ConvertUtils.getDefaultInstance().cast(Integer.class, value));
			else
				return (T) new Rounder(ConvertUtils.getDefaultInstance().toString(value));
		} catch (IllegalArgumentException iae) {
			// IllegalArgumentException also covers NumberFormatException, so either kind thrown by
			// a Rounder constructor is wrapped with the value and the target type.
			throw convertionException(value, type, iae);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?>[] getTypes() {
		return new Class[] { Rounder.class };
	}

	/** module name */
	private static final String __MODULE_NAME = "FMK";

	/** module licence version */
	private static final String __LICENCE_VERSION = "2";

	/** date d'expiration de la version */
	private static long __LICENCE_ENDS = 0;

	private static void checkLicence() {
		// Zero means no expiry; otherwise the check fails once the current millisecond time passes
		// the stored value.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}

	static{
		try {
			Cipher cipher;
			(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// The decrypted LC2 must equal the SHA-256 of LC1 before its '|' fields are trusted
			// for expiry, version "2" and the module list.
			if(Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				String[] thismodules = LicenceHelper.LC1.split("\\|");
				if(!thismodules[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(thismodules[4]); 
				if(!__LICENCE_VERSION.equals(thismodules[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, thismodules[1]));
				if(!thismodules[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				checkLicence();
				LicenceHelper.printLicence(thismodules);
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch(LicenceException e) {
			// Keeps the specific licence error instead of turning it into the generic
			// invalid-licence one below.
			throw e;
		} catch(Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

}
