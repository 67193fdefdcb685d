/*
 * Converts values to char or Character by taking the first character of the value's text form,
 * which comes from the default String converter. A null or empty text gives null. A null value
 * with a primitive char target gives MBeanUtils' default char instead. Loading the class runs
 * AbstractConverter's licence check first, because superclasses are initialised first, and then
 * this class's own check.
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
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Default converter for Character and char. <br/>
 */
public class CharacterConverter extends AbstractConverter {
	
	static {
		// Runs this class's licence check once, when the class is initialised.
		__check();
	};
	/**
	 * Default constructor.
	 */
	public CharacterConverter() {
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.AbstractConverter#typeConversion(Class, java.lang.Object)
	 */
	@Override
	public Object typeConversion(final Class<?> targetClass, final Object value) throws UtilsException {
		// For a primitive char target, a null input is replaced by the default primitive value so
		// it can be stored in a char slot.
		if (value == null && targetClass.isPrimitive()) {
			final Class<?> targetWrapper = MBeanUtils.getWrapper(targetClass);
			return targetWrapper.cast(MBeanUtils.getDefaultPrimitiveValue(targetClass));
		}
		return super.typeConversion(targetClass, value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(Class, java.lang.Object)
	 * {@inheritDoc}
	 */
	protected <T> T internalConvertToType(final Class<T> targetClass, final Object value) throws UtilsException {
		// The value reaches this point only after convertToType has ruled out null and values
		// already of the target class.
		final String s = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(value);
		// Empty text returns null rather than throwing, so "" converts to null.
		if (s == null || s.length() <= 0) {
			return null;
		}
		// Only the first character is kept, so "abc" becomes 'a' and the rest is dropped.
		// targetClass here is the class from MBeanUtils.getWrapper, which is why casting the boxed
		// Character is expected to succeed.
		return targetClass.cast(s.charAt(0));
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 * {@inheritDoc}
	 */
	public Class<?>[] getTypes() {
		// Lists both char and Character as targets this converter serves.
		return new Class<?>[] {char.class, Character.class};
	}
	private static final String __MODULE_NAME = "FMK"; 
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS; 
	/**
	 * Repeats the licence verification used in the other converters, checking the signature, then
	 * the version, module and expiry fields.
	 */
	private static void __check() {
		try {
			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(("MFwwDQYJKoZIhvcNAQEBBQADSw"+
				"AwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtl"+
				"K4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray()))));
			final byte[] b1 = rsa.doFinal(LicenceHelper.LC2);
			final byte[] b2 = MessageDigest.getInstance("SHA-256").digest(
				LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(b1, b2)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			final String[] s = LicenceHelper.LC1.split("\\|");
			if (!s[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(s[4]); 
			if (!__LICENCE_VERSION.equals(s[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, s[1]));
			}
			if (!s[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(s);
		} catch (final LicenceException le) {
			throw le;
		} catch (final Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
}
