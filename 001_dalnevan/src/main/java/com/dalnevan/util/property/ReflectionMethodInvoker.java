/*
 * Wraps one reflected Method and calls it on a target object. Overloads for zero, one, two or any
 * number of arguments all end in the varargs invoke. For one or two arguments, the caller's
 * IArrayProvider builds the array. Every reflective failure, including an exception thrown by the
 * method itself, becomes a PropertyException naming the method and the target's class. Equality
 * and hashing follow the wrapped method, and class loading runs the licence check.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class ReflectionMethodInvoker implements IMethodInvoker {

	private final Method m;

	/**
	 * Result of MBeanUtils.setAccessible at construction; invoke is attempted whatever its value.
	 */
	private final boolean accessible;

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0;

	// Verifies the licence signature, then its version, module and expiry date.
	static {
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
				if (!lcp[4].trim().isEmpty()) {
					// A blank expiry field leaves 0, which checkLicence treats as no expiry.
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

	public ReflectionMethodInvoker(Method m) {
		this.m = m;
		this.accessible = MBeanUtils.setAccessible(m);
	}

	@Override
	public Object invoke(IArrayProvider ap, Object on) throws UtilsException {
		// The cast makes the varargs overload the most specific match and passes null as the array
		// itself; without it, the one-argument overload would be chosen. Method.invoke accepts a
		// null array for a method with no parameters.
		return invoke(ap, on, (Object[]) null);
	}

	@Override
	public Object invoke(IArrayProvider ap, Object on, Object arg) throws UtilsException {
		// The array comes from ap.getArray rather than being built by Java's varargs handling.
		return invoke(ap, on, ap.getArray(arg));
	}

	@Override
	public Object invoke(IArrayProvider ap, Object on, Object arg1, Object arg2) throws UtilsException {
		return invoke(ap, on, ap.getArray(arg1, arg2));
	}

	@Override
	public Object invoke(IArrayProvider ap, Object on, Object... arguments) throws UtilsException {
		try {
			// Method.invoke wraps an exception thrown by the called method in
			// InvocationTargetException, which is caught here together with argument and access
			// failures; for a static method, on may be null.
			return m.invoke(on, arguments);
		} catch (Exception e) {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, m.getName(), on == null ? null : on.getClass().getName()), e);
		}
	}

	@Override
	public Method getMethod() {
		return m;
	}

	@Override
	public boolean isAccessible() {
		return accessible;
	}

	@Override
	public Class<?>[] getParameterTypes() {
		// Delegates to the wrapped method, so the types and their order are the method's declared
		// parameters.
		return m.getParameterTypes();
	}

	@Override
	public int hashCode() {
		return m.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Only another instance of exactly this class can be equal; the wrapped methods are
		// compared with MBeanUtils.eq.
		if (o == this) {
			return true;
		} else if (o == null || this.getClass() != o.getClass()) {
			return false;
		} else {
			return MBeanUtils.eq(this.m, ((ReflectionMethodInvoker) o).m);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("Method invoker for: ").append(m).toString();
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0) {
			// The expiry is compared with the current time only when it is positive; past it,
			// loading fails with an expired-licence message.
			if (System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}

}
