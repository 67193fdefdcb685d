/*
 * Exception type for breaches of rule-security constraints, built on UtilsException; its
 * constructors only forward a wrapped UtilsException, a MessageInfo with an optional cause, or a
 * code and message pair to the parent. Loading the class runs the same licence verification as the
 * other classes here, so a bad licence makes even this exception class unusable.
 */
package com.dalnevan.util.security;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 *
 * Thrown when security rules was not respected.
 *
 */
public class MRulesSecurityException extends UtilsException {


    private static final long serialVersionUID = 2949343560826108470L;

    public MRulesSecurityException(final UtilsException tie) {
        super(tie);
    }

    public MRulesSecurityException(final MessageInfo msg) {
        // Passes an explicit null cause, so this form behaves like the two-argument form with no
        // cause.
        this(msg, null);
    }

    public MRulesSecurityException(final MessageInfo msg, final Throwable err) {
        super(msg, err);
    }

    public MRulesSecurityException(final String code, final String msg) {
        super(code, msg);
    }

    public MRulesSecurityException(final String code, final String msg, final Throwable err) {
        super(code, msg, err);
    }


    // Verifies the signed licence, its version and its module list.
    static {
        __LICENCE_ENDS = 0L;
        try {
            // The licence's signature block must decrypt with the embedded public key to the
            // SHA-256 digest of the licence text, and the text's fields must give format version 2
            // and include the FMK module.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] parts = LicenceHelper.LC1.split("\\|");
            // A blank expiry field leaves the expiry at 0, which checkLicence treats as never
            // expiring.
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!"2".equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            if (!parts[2].matches(".*\\;?FMK\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, "FMK"));
            }
            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e) {
            throw e;
        }
        catch (Exception e) {
            // Any failure that is not already a licence error, such as a short field list or an
            // unparsable expiry, is reported as an invalid licence, keeping the original exception
            // as its cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    private static void checkLicence() {
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis()>__LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));

        }
    }
    private static final String  __MODULE_NAME      = "FMK";
    private static final String  __LICENCE_VERSION  = "2";
    /**
     * Assigned only by the static block above; it has no initializer, which would otherwise run
     * after the block and reset the parsed value.
     */
    private static       long    __LICENCE_ENDS;
}
