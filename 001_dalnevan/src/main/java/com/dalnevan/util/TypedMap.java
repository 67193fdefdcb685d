package com.dalnevan.util;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * A HashMap that also records, per key, a declared type and an element type for collections. The
 * type records are kept apart from the entries.
 */
public class TypedMap extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Class<?>> types = new HashMap<>();

    private final HashMap<String, Class<?>> generictypes = new HashMap<>();

    public static class RecursiveTypedMap extends TypedMap
    {

        private static final long serialVersionUID = 1L;

        /**
         * @see com.dalnevan.util.TypedMap#getDefaultType()
         */
        @SuppressWarnings("javadoc")
        @Override
        public Class<?> getDefaultType()
        {
            // Makes nested maps default to this same recursive type.
            return RecursiveTypedMap.class;
        }

    }

    /**
     * Declare the type for the specified key
     *
     * @param key
     *            for the map
     * @param type
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     */
    public void putType(String key, Class<?> type)
    {
        types.put(key, type);
    }

    /**
     * Declare the generic type (used for collection) for the specified key
     *
     * @param key
     *            for the map
     * @param generictype
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     */
    public void putGenericType(String key, Class<?> generictype)
    {
        generictypes.put(key, generictype);
    }

    /**
     * Declare the type and the generic type (used for collection) for the specified key
     *
     * @param key
     *            for the map
     * @param type
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     * @param generictype
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     */
    public void putTypes(String key, Class<?> type, Class<?> generictype)
    {
        types.put(key, type);
        generictypes.put(key, generictype);
    }

    /**
     * Put an object in the map
     *
     * @param key
     *            for the map
     * @param value
     *            the object to put into the map
     * @return the value previously for the key or null
     */
    @Override
    public Object put(String key, Object value)
    {
        // Replaces any declared type with the value's runtime class. A null value leaves the
        // previous type in place, and the generic type is never touched here.
        if(value != null) types.put(key, value.getClass());
        return super.put(key, value);
    }

    /**
     * Put an object in the map specifying his type
     *
     * @param key
     *            for the map
     * @param o
     *            the object to put into the map
     * @param type
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     * @return the value previously for the key or null
     */
    public Object put(String key, Object o, Class<?> type)
    {
        // Unlike put(key, value), records the given type even when o is null.
        types.put(key, type);
        return super.put(key, o);
    }

    /**
     * Put an object in the map
     *
     * @param key
     *            for the map
     * @param o
     *            the object to put into the map
     * @param type
     *            the class into which the object should be converted (the object class for subclass may be used instead)
     * @return the value previously for the key or null
     */
    public Object put(String key, Object o, Class<?> type, Class<?> generictype)
    {
        types.put(key, type);
        generictypes.put(key, generictype);
        return super.put(key, o);
    }

    /**
     * Returns the declared type for the specified key
     *
     * @param key
     *            the string linked to the object stored
     * @return the declared type, or null
     */
    public Class<?> getType(String key)
    {
        return types.get(key);
    }

    /**
     * Returns the declared generitype for the specified key
     *
     * @param key
     *            the string linked to the object stored
     * @return the declared generic type, or null
     */
    public Class<?> getGenericType(String key)
    {
        return generictypes.get(key);
    }

    /**
     * Returns the default type of the values of this map
     *
     * @return the default type, null if none
     */
    public Class<?> getDefaultType()
    {
        return null;
    }

    /**
     * @see HashMap#equals(Object)
     */
    @Override
    public boolean equals(Object o)
    {
        // Requires the exact same class, so a TypedMap never equals a RecursiveTypedMap or a plain
        // HashMap that holds the same entries.
        if(o == null || !o.getClass().equals(this.getClass())) return false;
        // Type declarations are part of equality: two maps with equal entries but a different
        // declared type are not equal.
        if(!super.equals(o) || !((TypedMap) o).types.equals(types) || !((TypedMap) o).generictypes.equals(generictypes)) return false;
        return true;
    }

    /**
     * @see HashMap#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Adds the hash codes of all three maps, matching equals, which compares all three.
        int code = super.hashCode();
        code += types.hashCode();
        code += generictypes.hashCode();
        return code;
    }

    /**
     * Clear the map, including the type map
     *
     */
    @Override
    public void clear()
    {
        // Type records are cleared too; remove is not overridden, so removing one key leaves its
        // types declared.
        super.clear();
        types.clear();
        generictypes.clear();
    }

    // Start Licence Service

    private static final String __MODULE_NAME = "FMK"; //$NON-NLS-1$
    /**
     * Same check as in StringUtils: a failure here makes TypedMap unusable after class loading.
     */
    private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$
    private static long __LICENCE_ENDS = 0L;

    static {

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); //$NON-NLS-1$
            if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] infos = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // Needs at least five '|' fields; an empty trailing field is dropped by split and
            // gives MRE_LICENCE_INVALID.
            if(!infos[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(infos[4]);

            if(!__LICENCE_VERSION.equals(infos[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            // Effectively a substring test for "FMK" in field 2.
            if(!infos[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

            checkLicence();
            LicenceHelper.printLicence(infos);
        } catch(LicenceException e) {
            throw e;
        } catch(Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        if(__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    // End Licence Service

}
