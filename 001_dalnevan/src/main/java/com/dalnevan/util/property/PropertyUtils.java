/*
 * Static entry points that read, write and inspect a property path on an object. Each call
 * compiles the path with the compiler from ConfigDiscovery and evaluates it against a new
 * PropertySource wrapping the object. A null or empty path is answered without compiling, except
 * in set and safeSet. safeSet converts the value through ConvertUtils before writing it. Class
 * loading first loads configuration, then runs a licence check; if the check fails the class
 * cannot be used.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class PropertyUtils {

	/**
	 * Static initializers run in textual order, so this instance is created before the static
	 * block below loads configuration and checks the licence.
	 */
	private static final PropertyUtils DEFAULT_INSTANCE = new PropertyUtils();

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;

	// Verifies the licence signature, then its version, module and expiry date.
	static {
		// Loads the configuration that getPropertyCompiler reads later; this happens before the
		// licence is checked.
		ConfigDiscovery.load();
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					KeyFactory.getInstance("RSA").generatePublic(
							new X509EncodedKeySpec(Base64
									.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
											.toCharArray()))));

			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				String[] lcp = LicenceHelper.LC1.split("\\|");
				// A blank expiry field leaves 0, which checkLicence treats as no expiry.
				if (!lcp[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(lcp[4]);
				}
				if (!__LICENCE_VERSION.equals(lcp[1])) {
					throw new LicenceException(
							new MessageInfo(Messages.MRE_LICENCE_VERSION, lcp[1]));
				}

				if (!lcp[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(lcp);
			} else {
				final MessageInfo msgInfo = new MessageInfo(Messages.MRE_LICENCE_INVALID);
				throw new LicenceException(msgInfo);
			}
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			final MessageInfo msgInfo = new MessageInfo(Messages.MRE_LICENCE_INVALID);
			throw new LicenceException(msgInfo, e);
		}
	}

	/**
	 * Protected so that subclasses can extend the class while callers use getDefaultInstance;
	 * every operation shown is static.
	 */
	protected PropertyUtils() {
		//OK visibility
	}

	public static PropertyUtils getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static boolean isReadable(Object obj, String property) throws UtilsException {
		if (property == null || property.length() == 0) {
			// An empty path names the object itself, so it counts as readable; isWriteable below
			// reports it as not writeable.
			return true;
		}
		return ConfigDiscovery.getPropertyCompiler().compile(property).isReadable(new PropertySource(obj));
	}

	public static boolean isWriteable(Object obj, String property) throws UtilsException {
		if (property == null || property.length() == 0) {
			return false;
		}
		return ConfigDiscovery.getPropertyCompiler().compile(property).isWriteable(new PropertySource(obj));
	}

	public static Object get(Object obj, String property) throws UtilsException {
		if (property == null || property.length() == 0) {
			// An empty path returns the object unchanged, in line with getType, which then reports
			// obj's runtime class, or null for a null obj.
			return obj;
		}
		return ConfigDiscovery.getPropertyCompiler().compile(property).get(new PropertySource(obj));
	}

	public static Object set(Object obj, String property, Object value) throws UtilsException {
		// No empty-path shortcut here: a null or empty path goes straight to the compiler.
		return ConfigDiscovery.getPropertyCompiler().compile(property).set(new PropertySource(obj), value);
	}

	public static Object safeSet(Object obj, String property, Object value) throws UtilsException {
		// A null value is written without conversion. Otherwise the value is first converted to
		// the collection element type if it does not fit, and then checked against the property
		// type. Example: for an Integer property and the value "5", String is not assignable to
		// Integer, so cast(Integer, "5") runs before set.
		if (value != null) {
			Class<?> type = getType(obj, property);
			Class<?> genericCollectionType = getGenericCollectionType(obj, property);
			if (genericCollectionType != null && !genericCollectionType.isAssignableFrom(value.getClass())) {
				value = ConvertUtils.getDefaultInstance().cast(genericCollectionType, value);
			}
			if (type != null && !type.isAssignableFrom(value.getClass())) {
				value = ConvertUtils.getDefaultInstance().cast(type, value);
			}
		}
		// The path is compiled again here, so safeSet with a non-null value compiles it three
		// times in total.
		return ConfigDiscovery.getPropertyCompiler().compile(property).set(new PropertySource(obj), value);
	}

	public static Class<?> getType(Object obj, String property) throws UtilsException {
		if (property == null || property.length() == 0) {
			return (obj == null) ? null : obj.getClass();
		}
		return ConfigDiscovery.getPropertyCompiler().compile(property).getType(new PropertySource(obj));
	}

	public static Class<?> getGenericCollectionType(Object obj, String property) throws UtilsException {
		if (property == null || property.length() == 0) {
			return null;
		}
		return ConfigDiscovery.getPropertyCompiler().compile(property).getGenericCollectionType(new PropertySource(obj));
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
