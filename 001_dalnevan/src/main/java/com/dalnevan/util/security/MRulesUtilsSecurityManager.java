/*
 * Holds the set of prohibited static-access names used when filtering rules, and produces a
 * variant of itself whose setter refuses changes. getImmutableInstance builds an anonymous
 * subclass that shares the same set object, so the frozen instance keeps whatever set was assigned
 * at the time of the call, while changes made to that set object itself are still visible through
 * both. Loading the class first verifies the licence, as the other classes in this package do.
 */
package com.dalnevan.util.security;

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
import java.util.Set;

import javax.crypto.Cipher;

/**
 *
 * Implement a security manager in charge of controlling some filters rules (ie: forbid some classes access in conditions rules).
 *
 */
public class MRulesUtilsSecurityManager implements IMRulesSecurityManager {

    /**
     * May be null until the setter is called; the immutable instance receives this reference, not
     * a copy of the set's contents.
     */
    private Set<String> prohibitedStaticAccesses;


    /**
     * Getter.
     *
     * @return Prohibited static accesses.
     */
    public Set<String> getProhibitedStaticAccesses() {
        return this.prohibitedStaticAccesses;
    }

    /**
     * Registers all prohibited static calls.
     *
     * @param prohibitedStaticAccesses Prohibited static accesses.
     */
    public void setProhibitedStaticAccesses(Set<String> prohibitedStaticAccesses) throws MRulesSecurityException {
        // The throws clause lets the immutable subclass override this method to throw; the base
        // version just stores the reference.
        this.prohibitedStaticAccesses = prohibitedStaticAccesses;
    }

    /* (non-Javadoc)
     * @see com.dalnevan.util.security.IMRulesSecurityManager#getImmutableInstance()
     */
    @Override
    public MRulesUtilsSecurityManager getImmutableInstance() {
        // The anonymous subclass inherits the getter, so reads work normally, while every call to
        // the setter fails with an error naming MRulesUtilsSecurityManager.
        MRulesUtilsSecurityManager res = new MRulesUtilsSecurityManager() {

            @Override
            public void setProhibitedStaticAccesses(Set<String> prohibitedStaticAccesses) throws MRulesSecurityException {
                throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_IMMUTABLE_MANAGER, MRulesUtilsSecurityManager.class));
            }

        };

        // Set directly on the field because the overridden setter would throw; the anonymous class
        // is nested in this class, so it can reach the private field.
        res.prohibitedStaticAccesses = this.prohibitedStaticAccesses;

        return res;
    }

    // Verifies the signed licence, its version and its module list.
    static {
        __LICENCE_ENDS = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] parts = LicenceHelper.LC1.split("\\|");
            // Fields are parsed only after the signature check has passed; an expiry that is not a
            // number ends up as an invalid-licence error through the generic catch.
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
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    private static void checkLicence() {
        // Zero or a negative expiry never expires; a positive value fails the check once the
        // system clock passes it.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis()>__LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));

        }
    }
    private static final String  __MODULE_NAME      = "FMK";
    private static final String  __LICENCE_VERSION  = "2";
    private static       long    __LICENCE_ENDS;
}
