package com.dalnevan.util.security;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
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
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 *
 *
 * Manage some {@link IMRulesSecurityManager} instances to control rules security required by some methods.
 *
 */
public final class MRulesSecurityManagers {

    private final static Log        LOG                     = LogFactory.getLog(MRulesSecurityManagers.class.getName());

    /**
     * Each declared class and its immutable class both map to the same immutable instance.
     */
    private static final HashMap<Class<? extends IMRulesSecurityManager>, IMRulesSecurityManager> MANAGERS             = new HashMap<Class<? extends IMRulesSecurityManager>, IMRulesSecurityManager>();
    /**
     * Pairs each declared class with its immutable class in both directions, so either class can
     * be used for removal.
     */
    private static final HashMap<Class<? extends IMRulesSecurityManager>, Class<? extends IMRulesSecurityManager>> MANAGERS_TO_IMMUTABLE = new HashMap<Class<? extends IMRulesSecurityManager>, Class<? extends IMRulesSecurityManager>>();


    /**
     * Not instantiable.
     */
    private MRulesSecurityManagers() throws MRulesSecurityException {
        // Throws even when invoked through reflection.
        throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_MANAGERS_INSTANTIATION));
    }


    /**
     * Declare a new instance of {@link IMRulesSecurityManager} to be managed by this.
     *
     * @param mgr Security manager to declare.
     * @throws MRulesSecurityException Thrown if mgr was already declared
     */
    public static void declare(IMRulesSecurityManager mgr) throws MRulesSecurityException {
        // Duplicates are detected by exact runtime class, so a subclass counts as a different
        // manager.
        if (MANAGERS.containsKey(mgr.getClass())) {
            throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_MANAGER_ALREADY_DECLARED, mgr.getClass()));
        }

        // Only the immutable instance is stored. get never returns the object passed in here.
        IMRulesSecurityManager immutableMgr = mgr.getImmutableInstance();
        MANAGERS.put(mgr.getClass(), immutableMgr);
        MANAGERS.put(immutableMgr.getClass(), immutableMgr);
        MANAGERS_TO_IMMUTABLE.put(mgr.getClass(), immutableMgr.getClass());
        MANAGERS_TO_IMMUTABLE.put(immutableMgr.getClass(), mgr.getClass());

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuilder("Added security manager : ").append(mgr.getClass()).toString());
        }
    }


    /**
     * Remove an instance of {@link IMRulesSecurityManager} from this repository.
     *
     * @param mgr Security manager class to remove.
     * @return True if the class was previously registered
     */
    public static boolean remove(Class<? extends IMRulesSecurityManager> mgr) {
        Class<? extends IMRulesSecurityManager> immutableMgrCls = MANAGERS_TO_IMMUTABLE.get(mgr);
        // A non-short-circuit | ensures both removals run. Removing by either the declared class
        // or its immutable class drops both entries.
        boolean res = (MANAGERS.remove(immutableMgrCls) != null) | (MANAGERS.remove(mgr) != null);
        if (res && LOG.isInfoEnabled()) {
            LOG.info("Cleaning security manager succeed : " + mgr);
        }
        if (!res && LOG.isWarnEnabled()) {
            LOG.warn("Cleaning security manager failed : " + mgr);
        }

        return res;
    }


    /**
     * Clean all security manager.
     */
    public static void removeAll() {
        LOG.info("Cleaning all security managers.");

        MANAGERS.clear();
    }


    /**
     * Is this security manager class registered.
     *
     * @param mgr Security manager class.
     * @return True if the class is registered.
     */
    public static boolean hasManager(Class<? extends IMRulesSecurityManager> mgr) {
        boolean res = MANAGERS.containsKey(mgr);

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Is security manager known : ").append(mgr).append(" : ").append(res).toString());
        }

        return res;
    }


    /**
     * Returns the immutable instance registered for a security manager class.
     *
     * @param <T> Security manager type.
     * @param mgrCls Security manager class.
     * @return The registered immutable instance.
     * @throws MRulesSecurityException Thrown if mgrCls is not a registered {@link IMRulesSecurityManager}
     */
    public static <T extends IMRulesSecurityManager> T get(Class<T> mgrCls) throws MRulesSecurityException {
        // Lookup is by exact class. The cast succeeds for the immutable instance because it is a
        // subclass of the declared class.
        Object mgr = MANAGERS.get(mgrCls);
        if (mgr == null) {
            throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_MANAGER_NOT_FOUND, mgrCls));
        }

        return mgrCls.cast(mgr);
    }

    // Verifies the signed licence, its version and its module list.
    static {
        __LICENCE_ENDS = 0L;
        try {
            // The check is identical to the other classes: RSA-decrypted LC2 must equal the
            // SHA-256 of LC1. It also fails on a version other than "2", a module list without
            // FMK, or an expired date.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] parts = LicenceHelper.LC1.split("\\|");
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
            // Thrown from a static initializer, this leaves the registry unusable.
            throw e;
        }
        catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    private static void checkLicence() {
        // A zero or negative expiry never expires.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis()>__LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));

        }
    }
    private static final String  __MODULE_NAME      = "FMK";
    private static final String  __LICENCE_VERSION  = "2";
    /**
     * Must stay without an initializer, or the expiry set above is overwritten.
     */
    private static       long    __LICENCE_ENDS;
}
