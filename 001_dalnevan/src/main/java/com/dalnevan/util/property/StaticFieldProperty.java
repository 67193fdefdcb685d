/*
 * Reads and writes a static field of a class that is known only by its name, by running the
 * inherited field-property logic with that class standing in as the source. The class is loaded
 * the first time it is needed and then kept. get and set save the caller's source state, put the
 * Class object in as the current source, call the parent, and restore the state in a finally
 * block. Type and access queries set only the current source type before they call the parent. The
 * resolved field accessor is kept after its first lookup. A licence check runs when the class is
 * loaded.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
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
 * <p>
 * Static field property.
 * </p>
 * 
 */
public class StaticFieldProperty extends StrictFieldProperty {

    // Serial ID
    private static final long serialVersionUID = -7872211957508208751L;

    // Class accédée - ATTENTION: information utilisée dans equals
    private final String accessedClassName;

    // Class accédée résolue
    private transient Class<?> accessedClass;

    // Licences parameters
    private final static String __MODULE_NAME = "FMK";

    private final static String __LICENCE_VERSION = "2";

    private static long __LICENCE_ENDS = 0;

    // Cache sur l'Accessor de la propriété
    private transient IFieldAccessor cachedField = null;

    static {
        // This runs once, when the class is initialised. Any LicenceException thrown here makes
        // class initialisation fail, so the class cannot then be used.
        try {
            final Cipher __CRYPTO = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            __CRYPTO.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(
                            new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                            .toCharArray()))));
            // The signature check passes only when LC2, decrypted with the embedded RSA public
            // key, equals the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(__CRYPTO.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // LC1 holds '|'-separated fields. Index 1 is the version, index 2 the module list
                // and index 4 the end time. With fewer than five fields, index 4 throws, and the
                // catch at the end reports that as an invalid licence.
                final String[] _licence_parts = LicenceHelper.LC1.split("\\|");
                if (!_licence_parts[4].trim().isEmpty()) {
                    // A blank field 4 leaves the end at 0, which checkLicence treats as no expiry.
                    // Text that is not a number throws NumberFormatException, which is also
                    // reported as an invalid licence.
                    __LICENCE_ENDS = Long.parseLong(_licence_parts[4]);
                }
                if (!__LICENCE_VERSION.equals(_licence_parts[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _licence_parts[1]));
                } else if (!_licence_parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }
                // Expiry is checked only after the version and module checks have passed.
                checkLicence();
                LicenceHelper.printLicence(_licence_parts);
            }
        } catch (final LicenceException _ex) {
            // The LicenceException is rethrown as it is, so only other exceptions get wrapped as
            // an invalid licence.
            throw _ex;
        } catch (final Exception _ex) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _ex);
        }
    }

    /**
     * Only the name is stored, so building the property never loads the class.
     */
    public StaticFieldProperty(String accessedClassName, String property) {
        super(property);
        this.accessedClassName = accessedClassName;
    }

    private Class<?> getAccessedClass() throws UtilsException {
        Class<?> _ret;
        // accessedClass is transient, so it is null both before the first use and after
        // deserialisation. Either way it is resolved again from the stored name.
        if (accessedClass == null) {
            _ret = resolveAccessedClass();
        } else {
            _ret = accessedClass;
        }
        return _ret;
    }

    /**
     * <p>
     * Retourne la valeur de {@link #accessedClassName}.
     * </p>
     * 
     * @return la valeur de {@link #accessedClassName}.
     */
    public String getAccessedClassName() {
        return accessedClassName;
    }

    /**
     * <p>
     * Retourne la classe qui a déclaré la propriété.
     * </p>
     * 
     * @return la classe qui a déclaré la propriété.
     */
    public Class<?> getDeclaringClass() throws UtilsException {
        // A new PropertySource is enough here because getField sets the source type itself.
        // Passing mandatory as true makes a missing field throw instead of returning null.
        final IFieldAccessor _field = cachedField != null ? cachedField : getField(new PropertySource(), true);
        return _field.getField().getDeclaringClass();
    }

    /**
     * The method is synchronized so that threads racing on first use load the class under one
     * lock. The inner null check stops a thread that was waiting from loading it a second time.
     */
    private synchronized Class<?> resolveAccessedClass() throws UtilsException {
        if (accessedClass == null) {
            accessedClass = loadClass(accessedClassName);
        }
        return accessedClass;
    }

    /**
     * This is protected, so a subclass can change how the class name is resolved.
     */
    protected Class<?> loadClass(String className) throws UtilsException {
        return MBeanUtils.forName(className, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(IPropertySource source, boolean instantiateAll) throws UtilsException {
        try {
            // The state is pushed before the current source is replaced by the Class object.
            // popState in finally gives the caller back its own source, even when super.get
            // throws.
            source.pushState();
            source.setCurSource(getAccessedClass());
            return super.get(source, instantiateAll);
        } finally {
            source.popState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object set(IPropertySource target, Object obj, boolean instanciateNested) throws UtilsException {
        try {
            target.pushState();
            target.setCurSource(getAccessedClass());
            return super.set(target, obj, instanciateNested);
        } finally {
            target.popState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType(IPropertySource source) throws UtilsException {
        // Type queries need only the source type, not a source object, so only the type is set to
        // the accessed class.
        source.setCurSourceType(getAccessedClass());
        return super.getType(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
        source.setCurSourceType(getAccessedClass());
        return super.getGenericTypes(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
        source.setCurSourceType(getAccessedClass());
        return super.getGenericCollectionType(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
        source.setCurSourceType(getAccessedClass());
        return super.getGenericMapKeyType(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
        source.setCurSourceType(getAccessedClass());
        return super.getGenericMapValueType(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable(IPropertySource source) throws UtilsException {
        source.setCurSourceType(getAccessedClass());
        return super.isReadable(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWriteable(IPropertySource target) throws UtilsException {
        target.setCurSourceType(getAccessedClass());
        return super.isWriteable(target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IFieldAccessor getField(IPropertySource source, boolean mandatory) throws UtilsException {
        // Une fois résolu, il n'est plus possible de le changer pour cette propriété
        if (cachedField != null) {
            // Once a field has been resolved, every later source is ignored and the same accessor
            // is returned.
            return cachedField;
        }
        // Sinon, recherche du champs à partir de la class d'accès
        source.setCurSourceType(getAccessedClass());
        // If mandatory is false and no field is found, cachedField stays null, so the next call
        // looks it up again.
        cachedField = super.getField(source, mandatory);
        return cachedField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For class "a.B" and property "x", this gives "!(a.B.x)!".
        return new StringBuilder("!(").append(accessedClassName).append('.').append(getProperty()).append(")!")
                .toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean _ret;
        // Si c'est le même objet: OK
        if (obj == this) {
            _ret = true;
            // Si le paramètre n'est pas nul et que les classes sont identiques
        } else if (super.equals(obj)) {
            final StaticFieldProperty _cmp = (StaticFieldProperty) obj;
            _ret = MBeanUtils.eq(accessedClassName, _cmp.accessedClassName);
        } else {
            _ret = false;
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash covers the same two parts that equals compares, so equal properties get equal
        // hashes.
        return super.hashCode() + MBeanUtils.computeHashCode(accessedClassName);
    }

    private static void checkLicence() {
        // A value of 0 means no end date. Otherwise the stored value is compared with
        // System.currentTimeMillis(), in milliseconds.
        if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
