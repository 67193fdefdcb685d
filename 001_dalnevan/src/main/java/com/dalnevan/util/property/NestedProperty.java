package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Internal use. Nested property.
 *
 */
public class NestedProperty extends AbstractProperty {
    /**
     * Evaluates a dotted chain such as "a.b.c": every element but the last moves the source
     * forward, and the last one is read or written on the reached object.
     */
    private static final Log LOG = LogFactory.getLog(NestedProperty.class.getName());

    private static final long serialVersionUID = -7872211957508208751L;

    private final List<? extends IProperty> properties;
    private final List<? extends IProperty> roproperties;

    /**
     * The list is copied, so later changes to the caller's list have no effect. It must hold at
     * least one property: with an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public NestedProperty(List<? extends IProperty> properties) {
        super();
        this.properties = new ArrayList<IProperty>(properties);
        roproperties = Collections.unmodifiableList(this.properties);
    }

    public Object get(IPropertySource source, boolean instantiateAll)
            throws UtilsException {
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("Accessing NestedProperty " + this
                        + "with instantiateAll flag: " + instantiateAll + '.');

            // Save source state.
            source.pushState();

            // Loop on the property until the new last nested is reached.
            int i = 0;
            try {
                // The current argument is cleared for the intermediate steps only. It is restored
                // before the last step, so an argument set by an enclosing MappedProperty reaches
                // the final property alone.
                source.pushArgState();
                source.setCurArg(null);
                // - 1 to leaves the last property unprocessed.
                for (; i < properties.size() - 1; i++) {
                    // If the property value is null.
                    if (source.getCurSource() == null) {
                        // The null check runs before each step, so a null produced by the last
                        // intermediate step is handed to the final property to handle.
                        if (instantiateAll)
                            throw new PropertyException(new MessageInfo(
                                    Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
                                    // 'toString' to avoid loop concerning the container of this NestedProperty.
                                    toString(), source.getBaseSourceType()));

                        return null;
                    }
                    // Moving the source in place is why the whole walk sits inside pushState and
                    // popState.
                    source.setCurSource(properties.get(i).get(source, instantiateAll));
                }
            } finally {
                source.popArgState();
            }

            // Return the last nested property value.
            return properties.get(i).get(source, instantiateAll);

        } finally {
            // restore source state.
            source.popState();
        }
    }

    /**
     * Stricter than get: a null owner or a null intermediate value always throws, whatever
     * instanciateNested is. instanciateNested is still passed on to the reads, so they may create
     * missing objects.
     */
    public Object set(IPropertySource target, Object obj,
                      boolean instanciateNested) throws UtilsException {
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("Setting NestedProperty " + this
                        + "with instantiateAll flag: " + instanciateNested
                        + '.');
            // Save source state.
            target.pushState();

            int i = 0;
            try {
                target.pushArgState();
                target.setCurArg(null);

                // - 1 to leaves the last property unprocessed.
                for (; i < properties.size() - 1; i++) {
                    // If the property value is null. Note that an attempt is
                    // not done to get a derived property value.
                    if (target.getCurSource() == null) {
                        // Error message is displayed.
                        throw new PropertyException(new MessageInfo(
                                Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
                                // 'toString' to avoid loop concerning the container of this NestedProperty.
                                toString(), target.getBaseSourceType()));
                    } else {
                        Object nested = properties.get(i).get(target, instanciateNested);
                        if (nested == null) {
                            throw new PropertyException(new MessageInfo(
                                    Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
                                    toString(), target.getBaseSourceType()));
                        }
                        target.setCurSource(nested);
                    }
                }
            } finally {
                target.popArgState();
            }

            // Set the last nested property value.
            return properties.get(i).set(target, obj, instanciateNested);

        } finally {
            // restore source state.
            target.popState();
        }

    }

    public Class<?> getType(IPropertySource source)
            throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            // Returns -1 when the walk meets an unknown type. All type queries below then answer
            // null.
            int finalnested = retrieveCurSourceTypeToLastNested(source);

            return finalnested == -1 ? null : properties.get(finalnested).getType(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    public Class<?>[] getGenericTypes(IPropertySource source)
            throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            int finalnested = retrieveCurSourceTypeToLastNested(source);

            return finalnested == -1 ? null : properties.get(finalnested).getGenericTypes(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            int finalnested = retrieveCurSourceTypeToLastNested(source);

            return finalnested == -1 ? null : properties.get(finalnested).getGenericCollectionType(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            int finalnested = retrieveCurSourceTypeToLastNested(source);

            return finalnested == -1 ? null : properties.get(finalnested).getGenericMapKeyType(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            int finalnested = retrieveCurSourceTypeToLastNested(source);

            return finalnested == -1 ? null : properties.get(finalnested).
                         getGenericMapValueType(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    /**
     * Moves the source to the last nested property; returns its index, or -1 if a type is unknown.
     */
    private int retrieveCurSourceTypeToLastNested(IPropertySource source)
            throws UtilsException {
        // Walks by value where one exists and by declared type otherwise, so types resolve even
        // along a chain of nulls. The caller's pushState and popState undo the moves.
        try {
            source.pushArgState();
            source.setCurArg(null);

            // Loop on the property until the new last nested is reached.
            int i = 0;
            for (; i < properties.size() - 1; i++) {
                // If the property value is null. Note that an attempt is done
                // to retrieve a derived property type.
                if (source.getCurSourceType() == null) {
                    return -1;
                }
                // Uses the plain get, with no flag.
                Object obj = properties.get(i).get(source);
                // If the property current value is not null.
                if (obj != null) {
                    source.setCurSource(obj);
                } else {
                    // Else property type is not null (cf. previous test.)
                    source.setCurSourceType(properties.get(i).getType(source));
                }
            }

            // Equals size() - 1 here, the index of the last property.
            return i;
        } finally {
            source.popArgState();
        }
    }

    /**
     * Checks by declared types only; no values are read. Every intermediate step must be readable.
     */
    public boolean isReadable(IPropertySource source) throws UtilsException {
        try {
            // Save source state.
            source.pushState();

            // Loop on the property until the new last nested is reached.
            int i = 0;
            try {
                source.pushArgState();
                source.setCurArg(null);
                // - 1 to leaves the last property unprocessed.
                for (; i < properties.size() - 1; i++) {
                    if (!properties.get(i).isReadable(source))
                        return false;

                    // Moves on by type so the next element is checked against the class it would
                    // really be applied to.
                    source.setCurSourceType(properties.get(i).getType(source));
                }
            } finally {
                source.popArgState();
            }

            return properties.get(i).isReadable(source);
        } finally {
            // restore source state.
            source.popState();
        }
    }

    /**
     * @see com.dalnevan.util.property.IProperty#isWriteable(com.dalnevan.util.property.IPropertySource)
     */
    public boolean isWriteable(IPropertySource target) throws UtilsException {
        // Intermediate steps only need to be readable; only the last one must be writeable,
        // matching set.
        try {
            // Save source state.
            target.pushState();

            // Loop on the property until the new last nested is reached.
            int i = 0;
            try {
                target.pushArgState();
                target.setCurArg(null);
                // - 1 to leaves the last property unprocessed.
                for (; i < properties.size() - 1; i++) {
                    if (!properties.get(i).isReadable(target))
                        return false;

                    target.setCurSourceType(properties.get(i).getType(target));
                }
            } finally {
                target.popArgState();
            }

            return properties.get(i).isWriteable(target);
        } finally {
            // restore source state.
            target.popState();
        }
    }

    /**
     * @return the properties
     */
    public List<? extends IProperty> getProperties() {
        // An unmodifiable view over the internal copy.
        return roproperties;
    }

    /**
     * Get java representation of this property.
     */
    @Override
    public String toString() {
        // Dot-joined element strings; error messages use this instead of the object itself.
        StringBuilder buf = new StringBuilder();
        for (IProperty p : properties) {
            if (buf.length() > 0)
                buf.append('.');
            buf.append(p);
        }
        return buf.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        NestedProperty p = (NestedProperty) obj;
        if (!MBeanUtils.eq(properties, p.properties))
            return false;
        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Based on the element list only, matching equals.
        return MBeanUtils.computeHashCode(properties);
    }

    private static final String __MODULE_NAME = "FMK";       // NOI18N.
    private static final String __LICENCE_VERSION = "2";     // NOI18N.
    /**
     * Must stay declared above the static block, or its "= 0" initialiser would overwrite the
     * parsed expiry.
     */
    private static              long   __LICENCE_ENDS = 0;   // NOI18N.

    static {
        // Check the licence validity.
        try {
            final Cipher __RSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");   // NOI18N.
            // LC2, run through RSA with the embedded public key, must match the SHA-256 digest of
            // LC1's UTF-8 bytes.
            __RSA.init(Cipher.PRIVATE_KEY, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE==".toCharArray()))));   // NOI18N.
            if (!Arrays.equals(__RSA.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))   // NOI18N.
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));                                                      // NOI18N.
            // Field 1 is the version, field 2 the module list, and field 4 the expiry in epoch
            // milliseconds, blank for none. Missing fields end in an index error, reported as
            // invalid.
            final String[] li = LicenceHelper.LC1.split("\\|");                                     // NOI18N.
            if (!li[4].trim().isEmpty())
                    __LICENCE_ENDS = Long.parseLong(li[4]);
            if (!__LICENCE_VERSION.equals(li[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, li[1]));   // NOI18N.
            if (!li[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));   // NOI18N.
            checkLicence();
            LicenceHelper.printLicence(li);
        } catch (final LicenceException __exc) {
            throw __exc;
        } catch (final Exception __exc) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), __exc);   // NOI18N.
        }
    }
    // Method that check the Licence expiration date.
    private static void checkLicence() {
        // Zero means no expiry; this is checked only at class load.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));   // NOI18N.
    }
}
