/*
 * Hands out Object arrays holding one, two or three given values, allocating a new array on every
 * call, through the single shared INSTANCE. Loading the class runs a static licence check first,
 * and a failure there throws LicenceException so the class cannot be used.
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

public final class NoCacheArrayProvider implements IArrayProvider {
    /**
     * NoCacheArrayProvider singleton.
     */
    public static final NoCacheArrayProvider INSTANCE = new NoCacheArrayProvider();

    /**
     * To prevent instantiation.
     */
    private NoCacheArrayProvider() {
    }

    /**
     * @see com.dalnevan.util.property.IArrayProvider#getArray(java.lang.Object)
     */
    public final Object[] getArray(Object o) {
        // A new array per call means callers may keep or change it without affecting others;
        // getArray("a") yields a one-element array.
        return new Object[] { o };
    }

    /**
     * @see com.dalnevan.util.property.IArrayProvider#getArray(java.lang.Object, java.lang.Object)
     */
    public final Object[] getArray(Object o1, Object o2) {
        return new Object[] { o1, o2 };
    }

    /**
     * @see com.dalnevan.util.property.IArrayProvider#getArray(java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public final Object[] getArray(Object o1, Object o2, Object o3) {
        return new Object[] { o1, o2, o3 };
    }

    private static final String __MODULE_NAME = "FMK";       // NOI18N.
    private static final String __LICENCE_VERSION = "2";     // NOI18N.
    /**
     * Stays 0 unless the licence gives an expiry, and 0 turns the expiry test off.
     */
    private static              long   __LICENCE_ENDS = 0;   // NOI18N.

    static {
        // Check the licence validity.
        try {
            final Cipher __RSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");   // NOI18N.
            __RSA.init(Cipher.PRIVATE_KEY, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQPELoBFsjqJXDZVBFYMMqVdJWIXAMOMegvTllNvd1iwqSCj4K2FnPpUdbmCUH+5OT9kn96gvpGWFR4c5dO9Jyj3KJdcaL0iccwSihxp6iCU/FhCoYFCFpFUSD==".toCharArray()))));   // NOI18N.
            // The licence holds only if decrypting LC2 gives exactly the SHA-256 digest of LC1's
            // UTF-8 bytes.
            if (!Arrays.equals(__RSA.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))   // NOI18N.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));                                                      // NOI18N.
            // LC1 is split on '|': field 1 must equal the version, field 2 must name the module,
            // and a non-blank field 4 is the expiry in epoch milliseconds.
            final String[] li = LicenceHelper.LC1.split("\\|");                                     // NOI18N.
            if (!li[4].trim().isEmpty())
                    __LICENCE_ENDS = Long.parseLong(li[4]);
            if (!__LICENCE_VERSION.equals(li[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, li[1]));   // NOI18N.
            // Matches when the module name appears anywhere in field 2, with or without
            // neighbouring semicolons.
            if (!li[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));   // NOI18N.
            checkLicence();
            LicenceHelper.printLicence(li);
        } catch (final LicenceException __exc) {
            // Rethrown unchanged so the generic handler below does not wrap it again.
            throw __exc;
        } catch (final Exception __exc) {
            // Any other failure, such as a missing field, an unparsable expiry or a crypto error,
            // is reported as an invalid licence.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), __exc);   // NOI18N.
        }
    }
    // Method that check the Licence expiration date.
    private static void checkLicence() {
        // Expires only when an expiry was set and the current time is past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));   // NOI18N.
    }
}
