/*
 * Supplies the shared conversion flow that concrete converters build on, leaving only
 * internalConvertToType abstract. Two entry points, stringConversion and typeConversion, inspect
 * the value and send arrays and collections to element-wise helpers, which call back into the
 * entry point for each element, so nested arrays and collections are converted at every level.
 * Single values pass through convertToString or convertToType, which deal with null,
 * already-matching values and String targets before delegating to the overridable internal
 * methods. Loading the class runs a static licence check, and any failure there stops the class
 * from initialising.
 */
package com.dalnevan.util.convert;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Base Implementation of IConverter interface.
 *
 */
public abstract class AbstractConverter implements IConverter {
	/**
	 * The Log to use.
	 */
	private static final Log LOG = LogFactory.getLog(AbstractConverter.class.getName());
	static {
		// Runs once when the class is initialised; a LicenceException thrown here makes
		// initialisation fail, so no converter subclass can be used afterwards.
		__check();
	};
	/**
	 * Default constructor.
	 */
	public AbstractConverter() {
		
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#stringConversion(java.lang.Object)
	 */
	public Object stringConversion(final Object value) throws UtilsException {
		// Null is sent to convertToString rather than returned directly, so a subclass override of
		// convertToString still decides what null becomes.
		if (value == null) {
			return convertToString(null);
		}
		if (value.getClass().isArray()) {
			return convertArrayToString(value);
		}
		// Tested after the array case, so an array is never treated as a collection.
		if (Collection.class.isAssignableFrom(value.getClass())) {
			return convertCollectionToString(value);
		}
		return convertToString(value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertToString(java.lang.Object)
	 */
	public String convertToString(final Object value) throws UtilsException {
		if (value == null) {
			LOG.debug("Converting null to String - Returning null.");
			return null;
		}
		// A String is returned as the same instance, without calling internalConvertToString.
		if (value instanceof String) {
			LOG.debug("Converting String to String - Returning same Object.");
			return (String) value;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Converting Object of Class ")
				.append(value.getClass())
				.append(" to String - Value: ")
				.append(value)
				.toString()
			);
		}
		return internalConvertToString(value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertArrayToString(java.lang.Object)
	 */
	public Object convertArrayToString(final Object value) throws UtilsException {
		// A count of 0 means the value is not an array; it is then wrapped as a one-element String
		// array, for example 5 becomes {"5"}.
		final int dimensions = MBeanUtils.getDimensionsCount(value);
		if (dimensions == 0) {
			return (new String[] {convertToString(value)});
		}
		final int length = Array.getLength(value);
		final Object newArray = MBeanUtils.newArray(String.class, length, dimensions);
		for (int i = 0; i < length; ++i) {
			// Each element goes back through stringConversion, so for int[][] {{1,2},{3}} every
			// inner int[] becomes its own String array before being stored in the outer array.
			Array.set(newArray, i, stringConversion(Array.get(value, i)));
		}
		return newArray;
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertCollectionToString(java.lang.Object)
	 */
	public Collection<?> convertCollectionToString(final Object value) throws UtilsException {
		Collection<Object> col;
		if (!Collection.class.isAssignableFrom(value.getClass())) {
			// This branch handles a non-collection argument by returning a new collection with one
			// converted element.
			col = MBeanUtils.newCollectionInstance(Collection.class);
			col.add(convertToString(value));
		} else {
			// The result is built from the input's own collection class, so a List stays a List;
			// elements are added in the input's iteration order.
			col = MBeanUtils.newCollectionInstance(value.getClass());
			for (final Object o : ((Collection<?>) value)) {
				col.add(stringConversion(o));
			}
		}
		
		return col;
	}
	/**
	 * Performs an actual String conversion.
	 * @param value The value to convert.
	 * @return The conversion result.
	 */
	protected String internalConvertToString(final Object value) throws UtilsException {
		// Default text form, used by any subclass that does not override it; value is never null
		// here because convertToString returns early on null.
		return value.toString();
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#typeConversion(Class, java.lang.Object)
	 */
	public Object typeConversion(final Class<?> targetClass, final Object value) throws UtilsException {
		if (value == null) {
			// Null goes through convertToType, which returns null even for a primitive target; the
			// Boolean and Character converters intercept that case before calling this method.
			return convertToType(targetClass, null);
		}
		if (value.getClass().isArray()) {
			return convertArrayToType(targetClass, value);
		}
		if (Collection.class.isAssignableFrom(value.getClass())) {
			return convertCollectionToType(targetClass, value);
		}
		return convertToType(targetClass, value);
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertToType(Class, java.lang.Object)
	 */
	public <T> T convertToType(final Class<T> targetClass, final Object value) throws UtilsException {
		if (value == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Converting null to ")
					.append(targetClass)
					.append(" - Returning null.")
					.toString()
				);
			}
			return null;
		}
		// String and CharSequence targets are served by the string path, so internalConvertToType
		// never receives them.
		if (targetClass == String.class || targetClass == CharSequence.class) {
			return targetClass.cast(convertToString(value));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Converting Object of Class ")
				.append(value.getClass())
				.append(" to ")
				.append(targetClass)
				.append(" - Value: ")
				.append(value)
				.toString()
			);
		}
		// MBeanUtils.getWrapper supplies the class that the value is checked and cast against; the
		// result is cast to Class<T> because getWrapper returns an untyped class.
		final Class<?> targetWrapper = MBeanUtils.getWrapper(targetClass);
		@SuppressWarnings("unchecked")
		final Class<T> realTargetClass = (Class<T>) targetWrapper;
		// A value that is already an instance of the target class is returned unchanged, so
		// internalConvertToType only sees values that need real work.
		if (realTargetClass.isAssignableFrom(value.getClass())) {
			return realTargetClass.cast(value);
		}

		return internalConvertToType(realTargetClass, value);
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertArrayToType(Class, java.lang.Object)
	 */
	public Object convertArrayToType(final Class<?> targetClass, final Object value) throws UtilsException {
		final int dimensions = MBeanUtils.getDimensionsCount(value);
		if (dimensions == 0) {
			// A non-array value becomes a one-element array of targetClass; for a primitive
			// targetClass this is a primitive array, and Array.set unboxes the converted value
			// into it.
			final Object a = Array.newInstance(targetClass, 1);
			Array.set(a, 0, convertToType(targetClass, value));
			return a;
		}
		final int length = Array.getLength(value);
		final Object newArray = MBeanUtils.newArray(targetClass, length, dimensions);
		for (int i = 0; i < length; ++i) {
			// Elements are converted through typeConversion, so nested arrays and collections are
			// converted recursively and null elements reach the subclass's null handling.
			Array.set(newArray, i, typeConversion(targetClass, Array.get(value, i)));
		}
		return newArray;
	}
	/* (non-Javadoc)
	 * @see com.dalnevan.util.convert.IConverter#convertCollectionToType(Class, java.lang.Object)
	 */
	public Collection<?> convertCollectionToType(final Class<?> targetClass, final Object value) throws UtilsException {
		Collection<Object> col;
		if (!Collection.class.isAssignableFrom(value.getClass())) {
			col = MBeanUtils.newCollectionInstance(Collection.class);
			col.add(convertToType(targetClass, value));
		} else {
			// As in the string variant, the input's collection class is reused, and each element
			// is converted recursively in iteration order.
			col = MBeanUtils.newCollectionInstance(value.getClass());
			for (final Object o : ((Collection<?>) value)) {
				col.add(typeConversion(targetClass, o));
			}
		}
		
		return col;
	}
	/**
	 * Performs an actual type conversion.
	 * @param <T> The expected return type.
	 * @param targetClass The target type.
	 * @param value The value to convert.
	 * @return The conversion result.
	 * @throws UtilsException in case a problem is encountered during the conversion.
	 */
	protected abstract <T> T internalConvertToType(Class<T> targetClass, Object value) throws UtilsException;
	
	/**
	 * Creates a ConvertException object with correct message according to parameters.
	 * @param value the value that has been to convert.
	 * @param targetType The target type of conversion.
	 * @return The created ConvertException.
	 */
	protected ConvertException convertionException(final Object value, final Class<?> targetType) {
		// The value's class is null when the value is null, so the message can still be built for
		// a null input.
		return new ConvertException(new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, 
			(value == null ? null : value.getClass()), value, targetType
		));
	}
	
	/**
	 * Creates a ConvertException object with correct message according to parameters.
	 * @param value the value that has been to convert.
	 * @param targetType The target type of conversion.
	 * @param originalException The exception that caused the conversion failure.
	 * @return The created ConvertException.
	 */
	protected ConvertException convertionException(final Object value, final Class<?> targetType, final Exception originalException) {
		// Same message as the two-argument version, but the exception that caused the failure is
		// kept as the cause.
		return new ConvertException(new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, 
			(value == null ? null : value.getClass()), value, targetType
		), originalException);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Gives the runtime class's simple name, for example "BooleanConverter", not the abstract
		// base name.
		return this.getClass().getSimpleName();
	}
	/**
	 * Must appear as a semicolon-separated entry in field 2 of the licence text.
	 */
	private static final String __MODULE_NAME = "FMK"; 
	/**
	 * Must equal field 1 of the licence text exactly.
	 */
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry instant in epoch milliseconds, read from field 4; 0 means no expiry check. It has no
	 * initializer on purpose, because a field initializer placed here would run after the earlier
	 * static block and overwrite the value __check sets.
	 */
	private static long __LICENCE_ENDS; 
	private static void __check() {
		try {
			// The signature check decrypts LicenceHelper.LC2 with the embedded Base64 X.509 RSA
			// public key. It then compares the result byte for byte with the SHA-256 digest of the
			// UTF-8 bytes of LicenceHelper.LC1, so LC1 is accepted only if LC2 was produced with
			// the matching private key.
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
			// The licence text is split on '|'; fields 1, 2 and 4 are read below, so text with too
			// few fields, or a field 4 that is not a number, ends in the generic catch as an
			// invalid licence.
			final String[] s = LicenceHelper.LC1.split("\\|");
			if (!s[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(s[4]); 
			if (!__LICENCE_VERSION.equals(s[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, s[1]));
			}
			// Because of the surrounding .*, the semicolons are optional, and any field 2
			// containing the module name matches; for example "ABC;FMK" passes.
			if (!s[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// The expiry is compared with the current wall-clock time, so it is checked only when
			// the class is initialised, not on each conversion.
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
