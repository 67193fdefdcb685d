/*
 * Wraps a fixed Integer as a constant property of type Integer by passing both to the
 * ConstantProperty constructor. Loading the class first runs a licence check in the static block,
 * and any failure there throws LicenceException, so the class never initializes.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Represents an {@link Integer} value on :
 * <ul>
 * <li>{@link #getType(IPropertySource)}</li>
 * </ul>
 */
public class IntegerProperty extends ConstantProperty<Integer> {

	private static final long serialVersionUID = -7872211957508208751L;

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0l;

	static {
		try {
			Cipher decoder = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			decoder.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()))));
			// LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of
			// LC1's UTF-8 bytes.
			if (!Arrays.equals(decoder.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			String[] values = LicenceHelper.LC1.split("\\|");
			// A blank fifth field leaves the end time at 0, which checkLicence treats as never
			// expiring.
			if (!values[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(values[4]);
			}
			if (!__LICENCE_VERSION.equals(values[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
			}
			// The module name may appear anywhere in the third field, optionally next to
			// semicolons.
			if (!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(values);
		} catch (LicenceException e) {
			// Rethrown unchanged to keep its specific message; other errors, such as too few
			// fields or a bad number, become invalid-licence errors.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public IntegerProperty(Integer value) {
		super(value, Integer.class);
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
