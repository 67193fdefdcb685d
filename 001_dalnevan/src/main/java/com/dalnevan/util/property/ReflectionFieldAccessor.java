/*
 * Wraps one reflected Field so that property code can read and write it on a target object. Any
 * reflective failure becomes a PropertyException naming the field and the target's class. The
 * constructor asks MBeanUtils to make the field accessible and keeps the boolean result. Equality
 * and hashing follow the wrapped field. Class loading runs the licence check, and if it fails the
 * class cannot be used.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class ReflectionFieldAccessor implements IFieldAccessor {

	private final Field f;

	/**
	 * Result of MBeanUtils.setAccessible at construction, reported by isAccessible; get and set
	 * are attempted whatever its value.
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

	public ReflectionFieldAccessor(Field f) {
		this.f = f;
		this.accessible = MBeanUtils.setAccessible(f);
	}

	@Override
	public Object get(Object on) throws UtilsException {
		try {
			// For a static field, on may be null because Field.get ignores the target. Any
			// exception, including one for a target of the wrong type, is wrapped as a
			// PropertyException.
			return f.get(on);
		} catch (Exception e) {
			// The class name in the message is null when on is null.
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, f.getName(), on == null ? null : on.getClass().getName()), e);
		}
	}

	@Override
	public void set(Object on, Object value) throws UtilsException {
		try {
			// Field.set throws for a value of the wrong type, and that failure is wrapped the same
			// way as in get.
			f.set(on, value);
		} catch (Exception e) {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, f.getName(), on == null ? null : on.getClass().getName()), e);
		}
	}

	@Override
	public Field getField() {
		return f;
	}

	@Override
	public boolean isAccessible() {
		return accessible;
	}

	@Override
	public int hashCode() {
		// The hash is taken from the wrapped field, as equals compares fields.
		return f.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Only another instance of exactly this class can be equal, so a subclass instance is not;
		// the wrapped fields are compared with MBeanUtils.eq.
		if (o == this) {
			return true;
		} else if (o == null || this.getClass() != o.getClass()) {
			return false;
		} else {
			return MBeanUtils.eq(this.f, ((ReflectionFieldAccessor) o).f);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("Field Accessor for: ").append(f).toString();
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0) {
			// The expiry is compared with the current time only when it is positive.
			if (System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}

}
