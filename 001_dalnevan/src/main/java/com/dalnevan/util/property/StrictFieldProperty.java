/*
 * Reads and writes a named instance field on the object that the property source currently holds,
 * finding the field accessor through a shared cache keyed by the source's current type and the
 * field name. get can create a missing field value and store it back, and set converts the
 * incoming value to the field's declared type before writing it. The type, generic-type and access
 * queries work from the current source type and the field's declaration. The name "length" on an
 * array type is handled as the array's read-only length. Class initialisation performs the same
 * signed-licence validation as StaticMethodProperty.
 */
package com.dalnevan.util.property;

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
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Class that represent a strict non static field property.
 *
 */
public class StrictFieldProperty extends AbstractProperty {
	/** The logger */

	private static final Log LOG = LogFactory.getLog(StrictFieldProperty.class.getName());
	/**
	 * Serial id
	 */
	private static final long serialVersionUID = -7872211957508208751L;
	/**
	 * The property name.
	 */
	private final String property;

	/** The module name used in the licence file */
	private static final String __MODULE_NAME = "FMK";

	/** The licence format version */
	private static final String __LICENCE_VERSION = "2";

	/** The licence ends date */
	private static long __LICENCE_ENDS;

	static {
		/* Licence validation ------------------------------------ */
		__LICENCE_ENDS = 0L;

		// Any exception from this block aborts initialisation of this class, so the class cannot
		// be used if the licence is rejected.
		try {
			final Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final KeyFactory rsaKeyGenerator = KeyFactory.getInstance("RSA");
			final PublicKey rsaPublicKey = rsaKeyGenerator
					.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			decryptCipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);

			// The decrypted LC2 must equal the SHA-256 digest of LC1's UTF-8 bytes; any difference
			// rejects the licence as invalid.
			if (!Arrays.equals(decryptCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// Index 4 is an optional expiry in epoch milliseconds, index 1 must equal "2", and
			// index 2 must contain "FMK"; fewer than five fields ends in the generic
			// invalid-licence error.
			final String[] moduleInfos = LicenceHelper.LC1.split("\\|");

			if (!moduleInfos[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(moduleInfos[4]);
			}
			if (!__LICENCE_VERSION.equals(moduleInfos[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, moduleInfos[1]));
			}
			if (!moduleInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// The expiry is checked only after it has been parsed from the licence.
			checkLicence();

			LicenceHelper.printLicence(moduleInfos);
		} catch (final LicenceException t) {
			throw t;
		} catch (final Exception e) {
			// Parse and crypto failures are reported as an invalid licence, with the cause
			// attached.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}

	}

	/**
	 * Main constructor.
	 *
	 * @param property
	 *            the property.
	 */
	public StrictFieldProperty(final String property) {
		this.property = property;
	}

	/** {@inheritDoc} */
	@Override
	public Object get(final IPropertySource source, final boolean instantiateIfNecessary) throws UtilsException {

		// A null current object cannot be read. When instantiation is requested this throws rather
		// than creating an owner; otherwise get returns null, which ends an optional read quietly.
		final Object target = source.getCurSource();

		if (target == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Accessing StrictFieldProperty " + this + " on null value."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (instantiateIfNecessary) {
				// Strict field must fail on null instance call.
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, getProperty(), source.getCurSourceType()));
			} else {
				return null;
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("Accessing StrictFieldProperty " + this + " on Class " + target.getClass() + '.'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// On an array type, "length" is answered with Array.getLength before any field lookup
		// takes place.
		if (isArrayLength(source)) {
			return Array.getLength(target);
		}

		final IFieldAccessor field = getField(source, true);

		Object value = field.get(target);

		// A null field value is replaced by a new instance of the field's declared type and
		// written back, so that both this call and later accesses see the same object.
		if (value == null && instantiateIfNecessary) {
			value = MBeanUtils.advancedNewInstance(field.getField().getType());

			field.set(target, value);
		}

		return value;
	}

	/** {@inheritDoc} */
	@Override
	public Object set(final IPropertySource target, Object newValue, final boolean instantiateIfNecessary) throws UtilsException {

		final Object theTarget = target.getCurSource();

		// Setting on a null object always fails, whatever the value of instantiateIfNecessary.
		if (theTarget == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Setting StrictFieldProperty " + this + " on null value."); //$NON-NLS-1$//$NON-NLS-2$
			}
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, getProperty(), target.getCurSourceType()));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Setting StrictFieldProperty ").append(this).append(" on Class ").append(theTarget.getClass()) //$NON-NLS-1$ //$NON-NLS-2$
					.append(" - Value (").append(newValue == null ? "null" : newValue.getClass()).append("): ").append(newValue).append('.').toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		final IFieldAccessor field = getField(target, true);

		// The value is converted to the field's declared type by the default ConvertUtils; the
		// converted value, not the original, is both stored and returned.
		newValue = ConvertUtils.getDefaultInstance().cast(field.getField().getType(), newValue);

		field.set(theTarget, newValue);

		return newValue;
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		// If null, can not solve property type
		if (source.getCurSourceType() == null) {
			// Without a current type, no field can be looked up, so the type is unknown.
			return null;
		}

		if (isArrayLength(source)) {
			// Integer.TYPE is primitive int, which matches the value that get returns from
			// Array.getLength.
			return Integer.TYPE;
		}

		return getField(source, true).getField().getType();
	}

	/** {@inheritDoc} */
	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}

		if (isArrayLength(source)) {
			// An array length carries no generic information, so each generic query returns null
			// for it.
			return null;
		}

		return MBeanUtils.getGenericTypes(getField(source, true).getField());
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}

		if (isArrayLength(source)) {
			return null;
		}

		return MBeanUtils.getGenericCollectionType(getField(source, true).getField());
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}

		if (isArrayLength(source)) {
			return null;
		}

		return MBeanUtils.getGenericMapKeyType(getField(source, true).getField());
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}

		if (isArrayLength(source)) {
			return null;
		}

		return MBeanUtils.getGenericMapValueType(getField(source, true).getField());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			// An unknown type is reported as readable; any failure surfaces only when get actually
			// runs.
			return true;
		}

		if (isArrayLength(source)) {
			return true;
		}

		// With mandatory set to false, a missing field gives null here rather than an exception.
		return getField(source, false) != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWriteable(final IPropertySource target) throws UtilsException {
		if (target.getCurSourceType() == null) {
			return true;
		}

		if (isArrayLength(target)) {
			// An array's length is reported as not writable.
			return false;
		}

		final IFieldAccessor field = getField(target, false);

		if (field != null) {
			// Check if we are trying to set a final static
			final int modifiers = field.getField().getModifiers();

			// Only fields that are both final and static are refused here; a final instance field
			// is still reported as writable.
			if (Modifier.isFinal(modifiers)) {
				if (Modifier.isStatic(modifiers)) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the field
	 *
	 * @param target
	 *            The source
	 * @param mandatory
	 *            True if the field is mandatory
	 * @return The field
	 * @throws UtilsException
	 */
	protected IFieldAccessor getField(final IPropertySource target, final boolean mandatory) throws UtilsException {
		// Obtain the field accessor
		final IFieldAccessor field = ConfigDiscovery.getPropertyAccessCache().getStrictField(target.getCurSourceType(), getProperty());

		// Both the type and readability queries call this with mandatory false and check for null
		// themselves; get, set and the type queries pass true, which turns a missing field into a
		// PropertyException naming the property and the current type.
		if (mandatory && field == null) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, getProperty(), target.getCurSourceType()));
		}

		return field;
	}

	/**
	 * Is this an special array length property?
	 *
	 * @param target
	 *            The property source
	 * @return True if the property represents an array length
	 */
	private boolean isArrayLength(final IPropertySource target) {

		// Only the exact name "length" on an array type qualifies; for example, an int[] type with
		// "length" gives true, while a List type with "length" gives false and goes through a
		// normal field lookup.
		if (target.getCurSourceType().isArray() && "length".equals(getProperty())) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the simple property.
	 *
	 * @return The simple property.
	 */
	public String getProperty() {
		return property;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example, a property named count prints as "!count!".
		return new StringBuilder("!").append(property).append('!').toString(); //$NON-NLS-1$
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj != null && getClass() == obj.getClass()) {
			final StrictFieldProperty p = (StrictFieldProperty) obj;

			return MBeanUtils.eq(property, p.property);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(property);
	}

	// ==========================================================================
	private static void checkLicence() {
		// A zero value, left when the licence's expiry field is blank, disables the check;
		// otherwise the check throws once the current time is past the stored milliseconds.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// ==========================================================================

}
