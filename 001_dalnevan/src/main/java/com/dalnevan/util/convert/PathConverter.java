/*
 * Converts between path-like values. A File, URL or URI becomes a string through its own accessor.
 * A string, or either of the other two path types, becomes the requested File, URL or URI. Any
 * other value is first turned into a string by the default ConvertUtils instance and then parsed
 * as the target. A static initializer runs a licence check when the class loads, so a failed check
 * stops the class from initialising.
 */
package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * <p>
 * Convertionneur directe de chemin, depuis URL, URI et File
 * </p>
 * 
 */
public class PathConverter extends AbstractConverter {

	/** {@inheritDoc} */
	@Override
	protected String internalConvertToString(Object value) throws UtilsException {
		// getPath keeps a relative File relative, while URL and URI give their full text; any
		// other value is left to the parent converter.
		if (value instanceof File)
			return ((File) value).getPath();
		else if (value instanceof URL)
			return ((URL) value).toString();
		else if (value instanceof URI)
			return ((URI) value).toString();
		else
			return super.internalConvertToString(value);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> T internalConvertToType(Class<T> type, Object value) throws UtilsException {
		if (File.class.equals(type)) {
			// A string becomes a File as-is, with no check that the path exists or is well formed.
			if (value instanceof String)
				return (T) new File((String) value);
			else if (value instanceof URL) {
				try {
					// Going through toURI turns a file URL into a File; a URL whose text is not a
					// valid URI fails here and is wrapped as a conversion error with its cause.
					return (T) new File(((URL) value).toURI());
				} catch (URISyntaxException se) {
					throw convertionException(value, type, se);
				}
			} else if (value instanceof URI)
				return (T) new File((URI) value);
			else
				return (T) new File(ConvertUtils.getDefaultInstance().toString(value));
		} else if (URL.class.equals(type)) {
			try {
				// A bare path such as "tmp/a.txt" has no protocol, so new URL throws
				// MalformedURLException, which is wrapped below.
				if (value instanceof String)
					return (T) new URL((String) value);
				else if (value instanceof File)
					return (T) ((File) value).toURI().toURL();
				else if (value instanceof URI)
					return (T) ((URI) value).toURL();
				else
					return (T) new URL(ConvertUtils.getDefaultInstance().toString(value));
			} catch (MalformedURLException mfe) {
				throw convertionException(value, type, mfe);
			}
		} else if (URI.class.equals(type)) {
			try {
				if (value instanceof String)
					return (T) new URI((String) value);
				else if (value instanceof File)
					return (T) ((File) value).toURI();
				else if (value instanceof URL)
					return (T) ((URL) value).toURI();
				else
					return (T) new URI(ConvertUtils.getDefaultInstance().toString(value));
			} catch (URISyntaxException se) {
				throw convertionException(value, type, se);
			}
		}
		// Reached only when the requested type is none of File, URL or URI.
		throw convertionException(value, type);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?>[] getTypes() {
		return new Class[] { File.class, URL.class, URI.class };
	}

	/** module name */
	private static final String __MODULE_NAME = "FMK";

	/** module licence version */
	private static final String __LICENCE_VERSION = "2";

	/** date d'expiration de la version */
	private static long __LICENCE_ENDS = 0;

	/**
	 * Zero, kept when the expiry field is blank, means no expiry; otherwise loading fails once the
	 * clock passes the stored millisecond time.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}

	static{
		// LC1 is accepted only if LC2, decrypted in mode 2 (decryption) with the embedded RSA
		// public key, equals the SHA-256 digest of LC1 as UTF-8. Its '|' fields then give the
		// expiry (index 4), the version (index 1, which must be "2") and the module list (index 2,
		// which must contain the module name). Any other failure, such as too few fields or a
		// non-numeric expiry, becomes an invalid-licence error.
		try {
			Cipher cipher;
			(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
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
			// Licence errors built above are rethrown unchanged, so the catch below does not
			// rewrap them as invalid-licence errors.
			throw e;
		} catch(Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

}
