/*
 * Supplies the shared whitespace character detector through the CharDetectorFactory interface, but
 * only after class loading has verified a licence. The static block checks an RSA signature over
 * LC1, then reads LC1's pipe-separated fields for expiry, version and module. A failure surfaces
 * as a LicenceException from class initialization, so no detector can be obtained without a valid
 * licence.
 */
package com.dalnevan.util.io;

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

public class WhitespaceCharDetectorFactory implements CharDetectorFactory {

	public static final CharDetectorFactory WHITE_SPACE_DETECTOR_FACTORY = new WhitespaceCharDetectorFactory();

    private final static String __MODULE_NAME = "FMK";
    private final static String __LICENCE_VERSION = "2";
    
    private static long __LICENCE_ENDS = 0l;

    static {
        try {        
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // Decrypting LC2 with the public key must reproduce the SHA-256 digest of LC1's UTF-8
            // bytes, so LC1 cannot change without a matching LC2.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            final String fields[] = LicenceHelper.LC1.split("\\|");
            // A blank fifth field leaves the end at 0, meaning no expiry; otherwise it is read as
            // epoch milliseconds. Fewer than five fields throws here and ends as an
            // invalid-licence error.
            if (!fields[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(fields[4]);
            if (!"2".equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            // The module name may appear anywhere in field 2.
            if (!fields[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            checkLicence();
            LicenceHelper.printLicence(fields);
        } catch(final LicenceException e) {
            // Licence errors pass through unchanged, while any other exception, such as a key or
            // number parse error, is wrapped as invalid.
            throw e;
        } catch(final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

	@Override
	public CharDetector detector() {
		return WhitespaceCharDetector.WHITE_SPACE_DETECTOR;
	}
    
    /**
     * Expired only when an end time is set and the clock is past it.
     */
    private static void checkLicence() {
    	if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    	}
    }
    
}
