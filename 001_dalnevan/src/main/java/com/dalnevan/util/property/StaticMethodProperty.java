/*
 * Binds a static-method property to a named class, so that each call runs against that class
 * instead of an object instance. Reads and writes push the source's state, set the loaded Class as
 * the current source, defer to the inherited method logic, and then pop the state. Type queries
 * only set the Class as the current source type. The class is loaded lazily once and held in a
 * transient field, and the resolved method invoker is cached on first lookup. Class initialisation
 * first verifies a signed licence string and aborts with LicenceException if it does not pass.
 */
package com.dalnevan.util.property;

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
 * Class that represent a call on an static method.
 *
 */
public class StaticMethodProperty extends StrictMethodProperty {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = -7872211957508208751L;

	/**
	 * The property related class.
	 */
	private final String accessedClassName;

	/**
	 * The resolved class
	 */
	private transient Class<?> accessedClass;

	/** Store the proper IMethodInvoker */
	private transient IMethodInvoker cachedMethod = null;

	/** The module name used in the licence file */
	private static final String __MODULE_NAME = "FMK";

	/** The licence format version */
	private static final String __LICENCE_VERSION = "2";

	/** The licence ends date */
	private static long __LICENCE_ENDS;

	static {
		/* Licence validation ------------------------------------ */
		__LICENCE_ENDS = 0L;

		// The licence check runs once, when the class is initialised; an exception thrown here
		// escapes initialisation, so the class cannot be used at all if the check fails.
		try {
			final Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final KeyFactory rsaKeyGenerator = KeyFactory.getInstance("RSA");
			final PublicKey rsaPublicKey = rsaKeyGenerator
					.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			decryptCipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);

			// LC2 is decrypted with the embedded RSA public key and must equal the SHA-256 digest
			// of LC1's UTF-8 bytes, so LC1 is accepted only when LC2 matches it under that key.
			if (!Arrays.equals(decryptCipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// LC1 is pipe-separated: index 1 is compared with the format version, index 2 must
			// name the module, and index 4 is an expiry in epoch milliseconds, where a blank value
			// means no expiry. With fewer than five fields the indexing throws, and the generic
			// catch reports that as an invalid licence.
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

			// This runs only after __LICENCE_ENDS has been parsed above, otherwise the expiry
			// would still read as 0 and never be checked.
			checkLicence();

			LicenceHelper.printLicence(moduleInfos);
		} catch (final LicenceException t) {
			// Licence errors are rethrown unchanged to keep their specific message; anything else,
			// such as a crypto failure or a NumberFormatException from the expiry, is wrapped as
			// an invalid licence.
			throw t;
		} catch (final Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}

	}

	/**
	 * Main constructor.
	 *
	 * @param accessedClassName
	 *            The accessed class name.
	 * @param property
	 *            the property.
	 * @param arguments
	 *            The method arguments.
	 */
	public StaticMethodProperty(final String accessedClassName, final String property, final IProperty... arguments) {
		super(property, arguments);

		this.accessedClassName = accessedClassName;
	}

	/**
	 * Helper method to care about the class resolution.
	 *
	 * @return The class where the property is accessed.
	 * @throws UtilsException
	 * @see #accessedClass
	 * @see #accessedClassName
	 */
	private Class<?> getAccessedClass() throws UtilsException {
		// This is an unsynchronized fast path; only the first resolution goes through the
		// synchronized resolveAccessedClass.
		if (accessedClass == null) {
			return resolveAccessedClass();
		} else {
			return accessedClass;
		}
	}

	/**
	 * Get the name of the class where the parent static method relies to.
	 *
	 * @return The name of the class where the parent static method relies to.
	 */
	public String getAccessedClassName() {
		return accessedClassName;
	}

	/** {@inheritDoc} */
	public Class<?> getDeclaringClass() throws UtilsException {
		IMethodInvoker method = cachedMethod;

		if (method == null) {
			// When nothing is cached yet, an empty PropertySource is used just to resolve the
			// method, with mandatory set to true; getMethod also stores the invoker in
			// cachedMethod.
			method = getMethod(new PropertySource(), true);
		}

		return method.getMethod().getDeclaringClass();
	}

	/**
	 * Resolve the accesed class.
	 *
	 * @throws UtilsException
	 */
	private synchronized Class<?> resolveAccessedClass() throws UtilsException {
		// The field is rechecked under the lock so that concurrent first callers load the class
		// only once.
		if (accessedClass == null) {
			accessedClass = loadClass(accessedClassName);
		}

		return accessedClass;
	}

	/**
	 * Load a class by name
	 *
	 * @param className
	 *            The class name
	 * @return The class
	 * @throws UtilsException
	 */
	protected Class<?> loadClass(final String className) throws UtilsException {
		return MBeanUtils.forName(className, true);
	}

	/** {@inheritDoc} */
	@Override
	public Object get(final IPropertySource source, final boolean instantiateAll) throws UtilsException {
		try {
			// The caller's state is saved before the current source is replaced by the Class
			// object, and it is restored in finally even when the inherited get throws.
			source.pushState();

			source.setCurSource(getAccessedClass());

			return super.get(source, instantiateAll);

		} finally {
			source.popState();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object set(final IPropertySource target, final Object newValue, final boolean instantiateIfNecessary) throws UtilsException {
		try {
			target.pushState();

			target.setCurSource(getAccessedClass());

			return super.set(target, newValue, instantiateIfNecessary);

		} finally {
			target.popState();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		// Unlike get and set, type queries change only the current source type and do not push or
		// pop state, so the source keeps the new type after the call.
		source.setCurSourceType(getAccessedClass());
		return super.getType(source);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		source.setCurSourceType(getAccessedClass());
		return super.getGenericTypes(source);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		source.setCurSourceType(getAccessedClass());
		return super.getGenericCollectionType(source);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		source.setCurSourceType(getAccessedClass());
		return super.getGenericMapKeyType(source);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		source.setCurSourceType(getAccessedClass());
		return super.getGenericMapValueType(source);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		source.setCurSourceType(getAccessedClass());
		return super.isReadable(source);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWriteable(final IPropertySource target) throws UtilsException {
		target.setCurSourceType(getAccessedClass());
		return super.isWriteable(target);
	}

	/** {@inheritDoc} */
	@Override
	protected IMethodInvoker getMethod(final IPropertySource source, final boolean mandatory) throws UtilsException {
		// Once cached, the invoker is returned whatever source or mandatory flag is passed; a null
		// result from the inherited lookup is not treated as cached, so resolution is retried next
		// time.
		if (cachedMethod != null) {
			return cachedMethod;
		}

		source.setCurSourceType(getAccessedClass());
		cachedMethod = super.getMethod(source, mandatory);

		return cachedMethod;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder("!(").append(accessedClassName).append('.');

		// This drops the first character of the inherited text and wraps the rest; for example,
		// inherited "!m()" with class a.B gives "!(a.B.m())!".
		ret.append(super.toString().substring(1)).append(")!");

		return ret.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (super.equals(obj)) {
			// The cast relies on super.equals having already rejected other kinds of objects; the
			// class name is then compared as well.
			final StaticMethodProperty p = (StaticMethodProperty) obj;

			return MBeanUtils.eq(accessedClassName, p.accessedClassName);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + MBeanUtils.computeHashCode(accessedClassName);
	}

	// ==========================================================================
	private static void checkLicence() {
		// A zero expiry, which is what a blank field 4 leaves, disables the check; otherwise the
		// check fails once the current time passes the stored milliseconds.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// ==========================================================================

}
