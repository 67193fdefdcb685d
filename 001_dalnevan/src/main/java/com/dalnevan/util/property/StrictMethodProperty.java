/*
 * Evaluates a read-only expression by calling a named method on the current object of an
 * IPropertySource, passing values computed by nested IProperty arguments. getMethod finds the
 * method through the shared property access cache, first by the arguments' types and then with
 * Object parameters, and get, getType and the generic-type queries all go through it. get
 * evaluates every argument against the same source and casts each value to the matching declared
 * parameter type before invoking. Writing is refused outright, and loading the class first runs a
 * licence check that stops class initialization if it fails.
 */
package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Read-only property resolved by invoking a method with the given arguments on the current source.
 */
public class StrictMethodProperty extends AbstractProperty {
    private final static Log  LOG              = LogFactory.getLog(StrictMethodProperty.class.getName());

    private static final long  serialVersionUID = -7872211957508208751L;


    /**
     * Name of the method looked up on the source type; it is also the first thing compared by
     * equals and hashed by hashCode.
     */
    private final String        property;
    /**
     * Argument expressions in call order; never an empty array, since the constructor stores null
     * instead, so null means a call with no arguments.
     */
    private final IProperty[]   arguments;


    /**
     * External-use constructor.
     *
     * @param property Property name.
     * @param arguments List of arguments.
     */
    public StrictMethodProperty(String property, IProperty... arguments) {
        super();

        this.property = property;
        // An empty varargs array becomes null, so a property built with no arguments and one built
        // with an explicit empty array behave the same in lookup, toString and equals; a null
        // array stays null.
        this.arguments = arguments == null || arguments.length != 0 ? arguments : null;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#get(com.dalnevan.util.property.IPropertySource, boolean)
     */
    @Override
    public Object get(final IPropertySource source, final boolean instantiateAll) throws UtilsException {
        Object sourceObj = source.getCurSource();

        // With no current object there is nothing to invoke on: a lenient read yields null, while
        // instantiateAll turns it into an error naming the property and the source type.
        if (sourceObj == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Accessing StrictMethodProperty ").append(this).append(" on null value.").toString());
            }

            if (!instantiateAll) {
                return null;
            }

            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, this.getProperty(), source.getCurSourceType()));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Accessing StrictMethodProperty ").append(this).append(" on Class ").append(sourceObj.getClass()).append('.')
                .toString());
        }

        // Passing mandatory as true makes a missing method raise a PropertyException inside
        // getMethod, so met is never null below.
        IMethodInvoker met = this.getMethod(source, true);
        Class<?>[] paramTypes = met.getParameterTypes();

        // The zero-, one- and two-argument branches skip building an Object array; they compute
        // the same result as the general loop further down.
        if (this.arguments == null || this.arguments.length == 0) {
            return met.invoke(source, sourceObj);
        }

        if (this.arguments.length == 1) {
            Object param = this.arguments[0].get(source);
            // paramTypes is indexed by argument position, which relies on the resolved method
            // declaring one parameter per argument; when the Object fallback signature was chosen,
            // each cast target is Object.
            return met.invoke(source, sourceObj, ConvertUtils.getDefaultInstance().cast(paramTypes[0], param));
        }

        if (this.arguments.length == 2) {
            Object param = this.arguments[0].get(source);
            param = ConvertUtils.getDefaultInstance().cast(paramTypes[0], param);

            Object param2 = this.arguments[1].get(source);
            param2 = ConvertUtils.getDefaultInstance().cast(paramTypes[1], param2);

            return met.invoke(source, sourceObj, param, param2);
        }

        Object[] params = new Object[this.arguments.length];

        // Each argument is evaluated and then converted in place, in order, so an argument whose
        // evaluation throws stops the call before the method runs.
        for (int i = 0; i < this.arguments.length; i++) {
            params[i] = this.arguments[i].get(source);
            params[i] = ConvertUtils.getDefaultInstance().cast(paramTypes[i], params[i]);
        }

        return met.invoke(source, sourceObj, params);
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.AbstractProperty#set(com.dalnevan.util.property.IPropertySource, java.lang.Object, boolean)
     */
    @Override
    public Object set(IPropertySource source, Object obj, boolean instanciateNested) throws UtilsException {
        // Always refused, whatever the source or value; isWriteable agrees by returning false.
        throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_SET_STRICT));
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#getType(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public Class<?> getType(IPropertySource source) throws UtilsException {
        // Without a source type no method can be looked up, so the type is reported as unknown
        // with null rather than as an error.
        if (source.getCurSourceType() == null) {
            return null;
        }

        return this.getMethod(source, true).getMethod().getReturnType();
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.AbstractProperty#getGenericTypes(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
        if (source.getCurSourceType() == null) {
            return null;
        }

        // The generic-type queries all follow this pattern: null for an unknown source type,
        // otherwise resolve the method (throwing if absent) and let MBeanUtils read the generic
        // information from the resolved Method.
        return MBeanUtils.getGenericTypes(this.getMethod(source, true).getMethod());
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#getGenericCollectionType(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
        if (source.getCurSourceType() == null) {
            return null;
        }

        return MBeanUtils.getGenericCollectionType(this.getMethod(source, true).getMethod());
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#getGenericMapKeyType(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
        if (source.getCurSourceType() == null) {
            return null;
        }

        return MBeanUtils.getGenericMapKeyType(this.getMethod(source, true).getMethod());
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#getGenericMapValueType(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
        if (source.getCurSourceType() == null) {
            return null;
        }

        return MBeanUtils.getGenericMapValueType(this.getMethod(source, true).getMethod());
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#isReadable(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public boolean isReadable(IPropertySource source) throws UtilsException {
        return true;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dalnevan.util.property.IProperty#isWriteable(com.dalnevan.util.property.IPropertySource)
     */
    @Override
    public boolean isWriteable(IPropertySource source) throws UtilsException {
        return false;
    }


    /**
     * Resolves the method from the argument types, falling back to Object parameters.
     */
    protected IMethodInvoker getMethod(IPropertySource source, boolean mandatory) throws UtilsException {
        IMethodInvoker res;

        // With no arguments the cache is queried with Void.class as the single type key, and there
        // is no fallback lookup.
        if (this.arguments == null || this.arguments.length == 0) {
            res = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), this.property, Void.class);
        }
        else if (this.arguments.length == 1) {
            // One argument: the argument's own type is tried first, so a String-typed argument
            // finds name(String); if that fails, the lookup is retried with name(Object).
            res = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), this.property, this.arguments[0].getType(source));
            if (res == null) {
                res = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), this.property, Object.class);
            }
        }
        else {
            Class<?>[] types = new Class<?>[this.arguments.length];

            for (int i = 0; i < this.arguments.length; i++) {
                types[i] = this.arguments[i].getType(source);
            }

            res = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), this.property, types);

            // The second lookup replaces every argument type with Object at once, rather than one
            // position at a time, and reuses the same types array.
            if (res == null) {
                for (int i = 0; i < this.arguments.length; i++) {
                    types[i] = Object.class;
                }

                res = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), this.property, types);
            }
        }

        // With mandatory false a failed lookup is returned as null instead of throwing.
        if (res == null && mandatory) {
            throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, this.getProperty(), source.getCurSourceType()));
        }

        return res;
    }


    public String getProperty() {
        return this.property;
    }


    @Override
    public String toString() {
        // Renders as an exclamation mark, the name and the arguments in parentheses joined by ",
        // ", each via its own toString; a property foo with arguments a and b prints "!foo(a, b)",
        // and with none "!foo()".
        StringBuilder strb = new StringBuilder("!").append(this.property);
        if (this.arguments == null) {
            strb.append("()");
        }
        else {
            strb.append('(');

            if (this.arguments.length > 0) {
                strb.append(this.arguments[0]);

                for (int i = 1; i < this.arguments.length; i++) {
                    strb.append(", ").append(this.arguments[i]);
                }
            }

            strb.append(')');
        }

        return strb.toString();
    }


    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }

        StrictMethodProperty otherParam = (StrictMethodProperty) other;

        // Null and empty argument lists both count as size zero and so compare equal; the size
        // check comes first so the element loop never indexes past either array.
        int size = this.arguments == null ? 0 : this.arguments.length;
        int otherSize = otherParam.arguments == null ? 0 : otherParam.arguments.length;

        if (size != otherSize) {
            return false;
        }

        if (!MBeanUtils.eq(this.property, otherParam.property)) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            if (!MBeanUtils.eq(this.arguments[i], otherParam.arguments[i])) {
                return false;
            }
        }

        return true;
    }


    @Override
    public int hashCode() {
        // Argument hashes are summed, so reordered arguments give the same hash; this is
        // consistent because objects that are equal position by position always sum to the same
        // value.
        int code = MBeanUtils.computeHashCode(this.property);

        if (this.arguments != null && this.arguments.length > 0) {
            for (int i = 0; i < this.arguments.length; i++) {
                code += MBeanUtils.computeHashCode(this.arguments[i]);
            }
        }

        return code;
    }

    // Verifies the signed licence, its version and its module list.
    static {
        // Runs once when the class initializes; the expiry starts at 0, meaning no limit, unless
        // the licence supplies one.
        __LICENCE_ENDS = 0L;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()))));
            // The licence text LC1 is accepted only if decrypting the signature LC2 with the
            // embedded RSA public key yields exactly the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is split on the '|' character: field 4 is an optional expiry in epoch
            // milliseconds, field 1 the format version, which must be "2", and field 2 the module
            // list, which must mention FMK.
            String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!"2".equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            // Because of the leading and trailing .* the pattern accepts any module list that
            // contains the text FMK anywhere.
            if (!parts[2].matches(".*\\;?FMK\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, "FMK"));
            }
            checkLicence();
            LicenceHelper.printLicence(parts);
        }
        catch (LicenceException e) {
            // Licence failures propagate unchanged; any other failure, such as a missing field, a
            // non-numeric expiry or a crypto error, is wrapped as an invalid-licence error, and
            // either way the class fails to initialize.
            throw e;
        }
        catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    private static void checkLicence() {
        // An expiry of 0 or less means no limit; otherwise the check fails once the current time
        // is past the stored millisecond value.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis()>__LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));

        }
    }
    private static final String  __MODULE_NAME      = "FMK";
    private static final String  __LICENCE_VERSION  = "2";
    /**
     * Has no initializer, which matters: the static block above assigns it, and an initializer
     * here would run after the block and reset the parsed expiry.
     */
    private static       long    __LICENCE_ENDS;
}
