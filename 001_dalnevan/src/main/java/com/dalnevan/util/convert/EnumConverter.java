/*
 * Converts values to enum constants: a Number is an index into the enum's declared constants, and
 * any other value is matched by its toString() against constant names. Loading the class first
 * runs a static block that checks licence data from LicenceHelper and records an optional expiry.
 * If any check fails, a LicenceException stops class initialisation, so the converter cannot be
 * used.
 */
package com.dalnevan.util.convert;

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
 * Conversor para Enum.
 *
 */
public class EnumConverter extends AbstractConverter {

    /* (non-Javadoc)
     * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T internalConvertToType(Class<T> type, Object val) throws UtilsException {
        // Example: for an enum with constants A, B, C, a value of 1 gives B, and 3 or -1 ends in
        // the conversion exception; intValue truncates, so 1.9 also gives B.
        if (val instanceof Number) {
            Object[] arr = type.getEnumConstants();
            // getEnumConstants returns null when type is not an enum, which also ends in the
            // conversion exception.
            if (arr != null) {
                int pos = ((Number) val).intValue();
                if (pos >= 0 && pos < arr.length) {
                    return (T) arr[pos];
                }
            }
            throw convertionException(val, type);
        } else {
            // Enum.valueOf needs an exact, case-sensitive constant name and throws
            // IllegalArgumentException for an unknown one.
            return type.cast(Enum.valueOf((Class<? extends Enum>) type, val.toString()));
        }
    }

    /* (non-Javadoc)
     * @see com.dalnevan.util.convert.AbstractConverter#getTypes()
     */
    @Override
    @SuppressWarnings("unchecked")
    public Class<?>[] getTypes() {
        return new Class[] { Enum.class };
    }

    /**
     * Nome do Módulo
     */
    private static final String __MODULE_NAME = "FMK";

    /**
     * Versão pré-definida para a Licença
     */
    private static final String __LICENCE_VERSION = "2";

    /**
     * Data limite da Licença
     */
    private static long __LICENCE_ENDS = 0L;

    /**
     * Verificação da data limite da Licença
     */
    private static void checkLicence() {
        // Zero means no expiry was recorded, so the check passes.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    /**
     * Validação da licença do Módulo
     */
    static {
        try {
            Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            instance.init(
                    Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                            Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))
                    );

            // LC1 is accepted only if LC2, decrypted with the embedded RSA public key, equals the
            // SHA-256 digest of LC1's UTF-8 bytes.
            byte[] lc2 = instance.doFinal(LicenceHelper.LC2);
            byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(lc2, lc1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // LC1 is split on '|': field 1 is the version, field 2 the module list, field 4 an
            // optional expiry in epoch milliseconds.
            String[] lic = LicenceHelper.LC1.split("\\|");
            if (!lic[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lic[4]);
            }

            if (!__LICENCE_VERSION.equals(lic[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }

            // The semicolons are optional, so this matches whenever the module name appears
            // anywhere in field 2.
            if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(lic);
        } catch (LicenceException e) {
            // LicenceException passes through with its own message; any other failure, such as a
            // bad number or too few fields, becomes an invalid-licence error.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
