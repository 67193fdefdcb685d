/*
 * Converts between boolean-like values and text. Booleans and AtomicBooleans are read directly,
 * and anything else is turned into a string and matched case-insensitively against a configurable
 * list of true words. The output type is Boolean or a new AtomicBoolean, and output text uses the
 * first true word or the configured false word. A null value with a primitive target becomes the
 * primitive's default instead of null. Because Java initialises superclasses first, loading this
 * class runs AbstractConverter's licence check and then this class's own copy.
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
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * Default converter for Boolean and boolean. <br/>
 * The String representations used for true/false values can be specified through the trueRepresentations or 
 * falseRepresentation properties of this converter. <br/>
 * <b>Note:</b> If the value matches none of the true representations, the conversion result is false. <br/> 
 */
public class BooleanConverter extends AbstractConverter {
	
	/**
	 * Set of String representing a true value.
	 */
	private String[] trueRepresentations = {"true", "ok", "on", "yes", "y", "1"};
	
	/**
	 * String representing a false value.
	 */
	private String falseRepresentation = "false";
	static {
		// Runs this class's own licence check, after the superclass's check has already passed
		// during superclass initialisation.
		__check();
	};
	/**
	 * Default constructor.
	 */
	public BooleanConverter() {
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.AbstractConverter#typeConversion(Class, java.lang.Object)
	 */
	public Object typeConversion(final Class<?> targetClass, final Object value) throws UtilsException {
		// Avoids the null that AbstractConverter would return, which cannot stand in for a
		// primitive; boolean.class with null gets MBeanUtils' default value for boolean.
		if (value == null && targetClass.isPrimitive()) {
			final Class<?> targetWrapper = MBeanUtils.getWrapper(targetClass);
			return targetWrapper.cast(MBeanUtils.getDefaultPrimitiveValue(targetClass));
		}
		return super.typeConversion(targetClass, value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToString(java.lang.Object)
	 */
	protected String internalConvertToString(final Object value) throws UtilsException {
		if (value instanceof Boolean) {
			if ((Boolean) value) {
				// True is written as the first true representation, "true" by default, or whatever
				// setTrueRepresentations put first.
				return trueRepresentations[0];
			}
			return falseRepresentation;
		}
		if (value instanceof AtomicBoolean) {
			if (((AtomicBoolean) value).get()) {
				return trueRepresentations[0];
			}
			return falseRepresentation;
		}
		return super.internalConvertToString(value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(Class, java.lang.Object)
	 */
	protected <T> T internalConvertToType(final Class<T> targetClass, final Object value) throws UtilsException {
		boolean someTrue = false;
		if (value instanceof Boolean) {
			someTrue = (Boolean) value;
		} else if (value instanceof AtomicBoolean) {
			someTrue = ((AtomicBoolean) value).get();
		} else {
			// Any other type is first turned into text by the default String converter, so for
			// example an Integer 1 becomes "1" and matches, while 2 or "YES " with a trailing
			// space matches nothing.
			final String toCheck = ConvertUtils.getDefaultInstance()
				.lookup(String.class).convertToString(value);
			for (int i = 0; i < trueRepresentations.length; ++i) {
				// equalsIgnoreCase makes "ON", "On" and "on" all count as true.
				if (trueRepresentations[i].equalsIgnoreCase(toCheck)) {
					someTrue = true;
					break;
				}
			}
		}
		// An AtomicBoolean target always receives a new instance, never the input object.
		if (AtomicBoolean.class.isAssignableFrom(targetClass)) {
			return targetClass.cast(new AtomicBoolean(someTrue));
		}
		return targetClass.cast(someTrue ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	public Class<?>[] getTypes() {
		// Declares both the primitive and the wrapper, so one instance serves boolean, Boolean and
		// AtomicBoolean targets.
		return new Class<?>[] {boolean.class, Boolean.class, AtomicBoolean.class};
	}
	/**
	 * @return the trueRepresentations
	 */
	public String[] getTrueRepresentations() {
		return trueRepresentations;
	}
	/**
	 * @param trueRepresentations the trueRepresentations to set
	 */
	public void setTrueRepresentations(final String[] trueRepresentations) {
		// Stores the caller's array itself, so later changes to that array change how this
		// converter matches.
		this.trueRepresentations = trueRepresentations;
	}
	/**
	 * @return the falseRepresentation
	 */
	public String getFalseRepresentation() {
		return falseRepresentation;
	}
	/**
	 * @param falseRepresentation the falseRepresentation to set
	 */
	public void setFalseRepresentation(final String falseRepresentation) {
		this.falseRepresentation = falseRepresentation;
	}
	private static final String __MODULE_NAME = "FMK"; 
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS; 
	/**
	 * Same licence verification as AbstractConverter's: signature, version, module and expiry
	 * checks, run for this class's own initialisation.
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
