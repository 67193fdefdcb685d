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
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * <p>
 * Property simple.
 * </p>
 *
 */
public class SimpleProperty extends AbstractProperty {

    private static final Log LOG = LogFactory.getLog(SimpleProperty.class.getName());

    // Serial ID
    private static final long serialVersionUID = -7872211957508208751L;

    // Nom de la propriété
    private final String property;

    // Licences parameters
    private final static String __MODULE_NAME = "FMK";

    private final static String __LICENCE_VERSION = "2";

    private static long __LICENCE_ENDS = 0;

    static {
        try {
            // Class initialisation checks the licence: LC2, decrypted with the embedded RSA public
            // key, must equal the SHA-256 digest of LC1's UTF-8 bytes. Any failure stops the class
            // from loading.
            final Cipher __CRYPTO = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            __CRYPTO.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(
                            new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                            .toCharArray()))));
            if (!Arrays.equals(__CRYPTO.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            } else {
                // LC1 holds '|'-separated fields. Index 1 is the version, index 2 the module list
                // and index 4 the end time in milliseconds. Fewer than five fields, or a
                // non-numeric end time, fails here and is reported as an invalid licence by the
                // generic catch below.
                final String[] _licence_parts = LicenceHelper.LC1.split("\\|");
                // A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
                // expiry.
                if (!_licence_parts[4].trim().isEmpty()) {
                    __LICENCE_ENDS = Long.parseLong(_licence_parts[4]);
                }
                if (!__LICENCE_VERSION.equals(_licence_parts[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _licence_parts[1]));
                } else if (!_licence_parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }
                // __LICENCE_ENDS was already set above, so expiry is checked only after the
                // version and module tests pass.
                checkLicence();
                LicenceHelper.printLicence(_licence_parts);
            }
        } catch (final LicenceException _ex) {
            // LicenceException is unchecked (a static initialiser cannot throw checked
            // exceptions). It is rethrown as is, so the specific message survives, and the JVM
            // wraps it in ExceptionInInitializerError.
            throw _ex;
        } catch (final Exception _ex) {
            // Any other failure (bad key, cipher error, parsing error) is reported uniformly as an
            // invalid licence, keeping the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _ex);
        }
    }

    /**
     * The property name may be null or empty. That means "the current source itself" when reading
     * and is refused when writing.
     */
    public SimpleProperty(String property) {
        this.property = property;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(IPropertySource source, boolean instantiateAll)
            throws UtilsException {
        Object _value;

        final Object _sourceObj = source.getCurSource();
        // Si la base d'accès au sein de la propriété est nulle
        if (_sourceObj == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Accessing SimpleProperty ").append(this).append(" on null value.")
                        .toString());
            }
            // A null source is tolerated only for plain reads. When instantiateAll is set, the
            // caller expects a non-null object back, so this fails instead.
            if (instantiateAll) {
                throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(),
                        source.getCurSourceType()));
            }
            _value = null;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Accessing SimpleProperty ").append(this).append(" on Class ")
                        .append(_sourceObj.getClass()).append('.').toString());
            }
            // Raccourcis si la propriété est nulle/vide: on applique la
            // propriété directement sur la base
            if (StringUtils.isEmpty(property)) {
                // An empty property reads the current source object unchanged.
                _value = _sourceObj;
            } else {

                // This is false only for a Map with no current argument. A missing reader is then
                // allowed and the property name becomes the map key. In every other case
                // getReadMethod throws rather than returning null.
                final boolean _isArgPresent = !((_sourceObj instanceof Map) && source.getCurArgType() == Void.class);
                final IMethodInvoker _methodReader = getReadMethod(source, _isArgPresent);
                // Si la méthode de lecture n'a pas pu être trouvée, on considère
                // que la base d'application est une Map, qu'il y a pas d'argument
                // et on utilise la clé de la propriété pour aller chercher la
                // valeur demandé
                if (_methodReader == null) {
                    // A null reader happens only when _isArgPresent was false, so the source is a
                    // Map here and the cast holds.
                    _value = handleGetFromMap(source, instantiateAll, (Map) _sourceObj);
                } else {
                    try {
                        // Pas d'arguments ! (ex: getAddress())
                        if (Void.class.equals(source.getCurArgType())) {
                            // Void.class as the argument type is the marker for "no argument".
                            _value = _methodReader.invoke(source, _sourceObj);
                        } else {
                            // Avec arguments (ex: iterator.next() ou
                            // map.get(cle))
                            _value = _methodReader.invoke(source, _sourceObj, source.getCurArg());
                        }

                        // A new instance of the reader's declared return type is created and
                        // stored through set. The value returned is the one set returns, which may
                        // be converted, not the raw new instance.
                        if ((_value == null) && instantiateAll) {
                            // Création du nouvel objet INSTANCIE (sinon cela
                            // ne sert
                            // à rien)
                            _value = set(source,
                                    MBeanUtils.advancedNewInstance(_methodReader.getMethod().getReturnType()));
                        }
                    } catch (final Exception _ex) {
                        // Errors from the invocation, including those raised by the nested set,
                        // are wrapped with the property name and the source class.
                        throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property,
                                _sourceObj.getClass().getName()), _ex);
                    }
                }
            }
        }
        return _value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object set(IPropertySource target, Object obj, boolean instanciateNested)
            throws UtilsException {
        Object _value = obj;

        final Object _targetObj = target.getCurSource();
        // Si la base d'accès au sein de la propriété est nulle, cela impossible
        if (_targetObj== null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Setting SimpleProperty ").append(this).append(" on null value.")
                        .toString());
            }
            // Writing always needs a target object. Unlike get, there is no null-tolerant mode.
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property,
                    target.getCurSourceType()));
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Setting SimpleProperty ").append(this).append(" on Class ")
                        .append(_targetObj.getClass()).append(" - Value (")
                        .append(obj == null ? "null" : obj.getClass()).append("): ").append(obj).append('.').toString());
            }

            // Raccourcis si la propriété est nulle/vide: on appliquerait la
            // propriété directement sur la base, ca ne se fait pas
            if (StringUtils.isEmpty(property)) {
                // An empty property would mean replacing the target itself, which a property
                // cannot do, so it is refused.
                throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property,
                        target.getCurSourceType()));
            } else {

                // Ceci permet de dissocier le cas spécial de Map, sous entendu
                // un
                // champ et non une propriété
                final boolean _isArgPresent = !((_targetObj instanceof Map) && target.getCurArgType() == Void.class);
                // As in get, a null writer can only mean a Map without an argument. Anything else
                // throws.
                final IMethodInvoker _methodWriter = getWriteMethod(target, _isArgPresent);
                // Si la méthode d'écriture n'a pas pu être trouvée, on
                // considère que la base d'application est une Map, qu'il y a
                // pas d'argument et on utilise la clé de la propriété pour
                // aller mettre la valeur demandée
                if (_methodWriter == null) {
                    if (_targetObj instanceof TypedMap) {
                        // TypedMap values are converted to the type declared for this key before
                        // being stored. A plain Map stores the value as given.
                        _value = handleSetInTypedMap((TypedMap) _targetObj, _value, false);
                    } else {
                        final Map _mapObj = (Map) _targetObj;
                        _mapObj.put(property, _value);
                    }
                } else {
                    // The write method's parameter type is required here (mandatory is true).
                    // Conversion runs outside the try, so conversion errors propagate without the
                    // access-error wrapper.
                    _value = ConvertUtils.getDefaultInstance().cast(getWriteMethodParamType(target, true), _value);
                    try {
                        // Pas d'arguments ! (ex: setAddress(value))
                        if (Void.class.equals(target.getCurArgType())) {
                            _methodWriter.invoke(target, _targetObj, _value);
                        } else {
                            // Avec arguments
                            // (ex: list.set(index, value)
                            _methodWriter.invoke(target, _targetObj, target.getCurArg(), _value);
                        }
                    } catch (final Exception _ex) {
                        throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property,
                                _targetObj.getClass().getName()), _ex);
                    }
                }
            }
        }
        // Returns the value actually stored, after any conversion, not necessarily obj.
        return _value;
    }

    protected Object handleGetFromMap(IPropertySource source, boolean instantiateAll, Map<?, ?> _mapObj)
            throws UtilsException {
        Object _value;
        // A missing key and a key mapped to null are treated the same.
        _value = _mapObj.get(property);
        if ((_value == null) && instantiateAll) {
            // The type for a new instance is resolved in order: declared property type, then
            // Collection if only an element type is known, then the TypedMap default type.
            Class<?> _targetType = getType(source);
            if (_targetType == null) {
                _targetType = getGenericCollectionType(source);
                if (_targetType != null) {
                    // Only the existence of an element type matters here. The element type itself
                    // is dropped and a generic Collection is instantiated.
                    _targetType = Collection.class;
                }
            }
            if ((_targetType == null) && (source.getCurSource() != null)
                    && (TypedMap.class.isAssignableFrom(source.getCurSource().getClass()))) {
                _targetType = ((TypedMap) source.getCurSource()).getDefaultType();
            }
            // If no type can be resolved, nothing is created or stored and null is returned.
            if (_targetType != null) {
                _value = set(source, MBeanUtils.advancedNewInstance(_targetType), false);
            }
        }
        return _value;
    }

    /**
     * When forceUseProvidedObjectType is true, the value is stored without conversion. Otherwise
     * it is converted according to the TypedMap declarations for this key.
     */
    protected Object handleSetInTypedMap(TypedMap _mapObj, Object _value, final boolean forceUseProvidedObjectType)
            throws UtilsException {
        Object _ret;
        if (forceUseProvidedObjectType) {
            _ret = _value;
        } else {
            final Class<?> _targetType = _mapObj.getType(property);
            if (_targetType != null) {
                final Class<?> _genericType = _mapObj.getGenericType(property);
                if (Collection.class.isAssignableFrom(_targetType)) {
                    // Collection-typed keys convert the value into a collection of the declared
                    // container type, with the declared element type.
                    _ret = MBeanUtils.convertToCollection(_targetType, _genericType, _value);
                } else {
                    _ret = ConvertUtils.getDefaultInstance().cast(_targetType, _value);
                }
            } else {
                final Class<?> _genericType = _mapObj.getGenericType(property);
                if (_genericType != null) {
                    // Only an element type is declared, so the container type is passed as null.
                    _ret = MBeanUtils.convertToCollection(null, _genericType, _value);
                } else {
                    _ret = _value;
                }
            }
        }
        // The converted value replaces any existing entry, and it is what gets returned.
        _mapObj.put(property, _ret);
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType(IPropertySource source) throws UtilsException {
        Class<?> _ret;

        // Raccourcis si la propriété est nulle/vide: on applique la propriété
        // directement sur la base
        if (StringUtils.isEmpty(property)) {
            // An empty property has the type of the source itself.
            _ret = source.getCurSourceType();
        } else {
            // Si l'objet source de la propriété est nul, pas possible de
            // résoudre
            if (source.getCurSourceType() == null) {
                _ret = null;
            } else if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                if (source.getCurSource() != null) {
                    if (TypedMap.class.isAssignableFrom(source.getCurSource().getClass())) {
                        // For a TypedMap the declared type is used. It may be null when the key is
                        // undeclared.
                        _ret = ((TypedMap) source.getCurSource()).getType(property);
                    } else {
                        final Object _value = ((Map<?, ?>) source.getCurSource()).get(property);
                        if (_value == null) {
                            _ret = null;
                        } else {
                            // For an untyped map the type is the runtime class of the current
                            // value. It is null when the key is absent or maps to null, so the
                            // result can change as the map's contents change.
                            _ret = _value.getClass();
                        }
                    }
                } else {
                    _ret = null;
                }
            } else {
                final IMethodInvoker _method = getReadMethod(source, false);
                if (_method != null) {
                    _ret = _method.getMethod().getReturnType();
                } else {
                    // A write-only property still has a type: the setter's parameter type.
                    _ret = getWriteMethodParamType(source, false);
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
        Class<?>[] _ret;
        // Si l'objet source de la propriété est nul, pas possible de résoudre
        if (source.getCurSourceType() == null) {
            _ret = null;
        } else if (StringUtils.isEmpty(property)) {
            // Raccourcis si la propriété est nulle/vide: ne peut pas recupérer
            // les types généric d'un knull
            _ret = null;
        } else {
            if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                if ((source.getCurSource() != null)
                        && (TypedMap.class.isAssignableFrom(source.getCurSource().getClass()))) {
                    // The one-element array may hold null when no generic type is declared for the
                    // key.
                    _ret = new Class<?>[] { ((TypedMap) source.getCurSource()).getGenericType(property) };
                } else {
                    _ret = null;
                }
            } else {
                final IMethodInvoker _method = getReadMethod(source, false);
                if (_method != null) {
                    _ret = MBeanUtils.getGenericTypes(_method.getMethod());
                } else {
                    _ret = null;
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
        Class<?> _ret;
        // Si l'objet source de la propriété est nul, pas possible de résoudre
        if (source.getCurSourceType() == null) {
            _ret = null;
        } else if (StringUtils.isEmpty(property)) {
            // Raccourcis si la propriété est nulle/vide: ne peut pas recupérer
            // les types généric d'un knull
            _ret = null;
        } else {
            if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                if ((source.getCurSource() != null)
                        && (TypedMap.class.isAssignableFrom(source.getCurSource().getClass()))) {
                    _ret = ((TypedMap) source.getCurSource()).getGenericType(property);
                } else {
                    _ret = null;
                }
            } else {
                final IMethodInvoker _method = getReadMethod(source, false);
                if (_method != null) {
                    _ret = MBeanUtils.getGenericCollectionType(_method.getMethod());
                } else {
                    _ret = null;
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
        Class<?> _ret;
        // Si l'objet source de la propriété est nul, pas possible de résoudre
        if (source.getCurSourceType() == null) {
            _ret = null;
        } else if (StringUtils.isEmpty(property)) {
            // Raccourcis si la propriété est nulle/vide: ne peut pas recupérer
            // les types généric d'un knull
            _ret = null;
        } else {
            if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                // Map entries never expose key or value generic types, even in a TypedMap.
                _ret = null;
            } else {
                final IMethodInvoker _method = getReadMethod(source, false);
                if (_method != null) {
                    _ret = MBeanUtils.getGenericMapKeyType(_method.getMethod());
                } else {
                    _ret = null;
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
        Class<?> _ret;
        // Si l'objet source de la propriété est nul, pas possible de résoudre
        if (source.getCurSourceType() == null) {
            _ret = null;
        } else if (StringUtils.isEmpty(property)) {
            // Raccourcis si la propriété est nulle/vide: ne peut pas recupérer
            // les types généric d'un knull
            _ret = null;
        } else {
            if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                _ret = null;
            } else {
                final IMethodInvoker _method = getReadMethod(source, false);
                if (_method != null) {
                    _ret = MBeanUtils.getGenericMapValueType(_method.getMethod());
                } else {
                    _ret = null;
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable(IPropertySource source) throws UtilsException {
        boolean _ret;
        // Si l'objet source de la propriété est nulle/vide, on considère
        // directement que la propriété est lisible
        if (source.getCurSourceType() == null) {
            _ret = true;
        } else { // Raccourcis si la propriété est nulle/vide: on applique la
                 // propriété directement sur la base
            if (StringUtils.isEmpty(property)) {
                _ret = true;
            } else {
                if (Map.class.isAssignableFrom(source.getCurSourceType())) {
                    // Any key of any Map counts as readable, whether or not it is present.
                    _ret = true;
                } else {
                    final IMethodInvoker _methodReader = getReadMethod(source, false);
                    if (_methodReader != null) {
                        _ret = true;
                    } else {
                        _ret = false;
                    }
                }
            }
        }
        return _ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWriteable(IPropertySource target) throws UtilsException {
        boolean _ret;
        // Si l'objet source de la propriété est nulle/vide, on considère
        // directement que la propriété est lisible
        if (target.getCurSourceType() == null) {
            _ret = true;
        } else if (StringUtils.isEmpty(property)) {
            // Raccourcis si la propriété est nulle/vide: on appliquerait la
            // propriété directement sur la base, ca ne se fait pas
            _ret = false;
        } else {
            if (Map.class.isAssignableFrom(target.getCurSourceType())) {
                // Any key of any Map counts as writable.
                _ret = true;
            } else {
                final IMethodInvoker _methodWriter = getWriteMethod(target, false);
                if (_methodWriter != null) {
                    _ret = true;
                } else {
                    _ret = false;
                }
            }
        }
        return _ret;
    }

    /**
     * <p>
     * Méthode utilitaire permettant de retourner la méthode de lecture de la propriété dans la source passée. Si la
     * méthode de lecture n'est a pas pu être résolue, retourne {@code null}.
     * </p>
     *
     * @param source
     *            la source au sein de laquelle résoudre la propriété.
     * @param mandatory
     *            indique si la propriété est obligatoire à la résolution ({@code true}) ou non ({@code false}).
     * @return la méthode de lecture de la propriété dans la source passée. Si la méthode de lecture n'est a pas pu
     *         être résolue, retourne {@code null} sauf si {@code mandatory == true} alors une exception est lancée.
     */
    protected IMethodInvoker getReadMethod(IPropertySource source, boolean mandatory) throws UtilsException {
        // The lookup is keyed on the current source type, the property name and the current
        // argument type. The same name can therefore resolve differently with and without an
        // argument.
        final IMethodInvoker _ret = ConfigDiscovery.getPropertyAccessCache().getReadMethod(source.getCurSourceType(),
                property, source.getCurArgType());

        if (_ret == null && mandatory) {
            throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property,
                    source.getCurSourceType()));
        }
        return _ret;
    }

    /**
     * <p>
     * Méthode utilitaire permettant de retourner la méthode d'écriture de la propriété dans la source passée. Si la
     * méthode d'écriture n'a pas pu être résolue, retourne {@code null}.
     * </p>
     *
     * @param source
     *            la source au sein de laquelle résoudre la propriété.
     * @param mandatory
     *            indique si la propriété est obligatoire à la résolution ({@code true}) ou non ({@code false}).
     * @return la méthode d'écriture de la propriété dans la source passée. Si la méthode d'écriture a pas pu
     *         être résolue, retourne {@code null} sauf si {@code mandatory == true} alors une exception est lancée.
     */
    protected IMethodInvoker getWriteMethod(IPropertySource source, boolean mandatory) throws UtilsException {
        final IMethodInvoker _ret = ConfigDiscovery.getPropertyAccessCache().getWriteMethod(source.getCurSourceType(),
                property, source.getCurArgType());

        if (_ret == null && mandatory) {
            throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property,
                    source.getCurSourceType()));
        }
        return _ret;
    }

    /**
     * <p>
     * Méthode utilitaire permettant de retourner le type de la classe du paramètre de la méthode d'écriture de la
     * propriété dans la source passée. Si la méthode d'écriture n'a pas pu être résolue, retourne {@code null}.
     * </p>
     *
     * @param source
     *            la source au sein de laquelle résoudre la propriété.
     * @param mandatory
     *            indique si la propriété est obligatoire à la résolution ({@code true}) ou non ({@code false}).
     * @return le type de la classe du paramètre de la méthode d'écriture de la propriété dans la source passée. Si la
     *         méthode d'écriture n'a pas pu être résolue, retourne {@code null} sauf si {@code mandatory == true}
     *         alors une exception est lancée.
     */
    protected Class<?> getWriteMethodParamType(IPropertySource source, boolean mandatory) throws UtilsException {
        final Class<?> _ret = ConfigDiscovery.getPropertyAccessCache().getWriteMethodParamType(source.getCurSourceType(),
                property, source.getCurArgType());

        if (_ret == null && mandatory) {
            throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property,
                    source.getCurSourceType()));
        }
        return _ret;
    }

    /**
     * <p>
     * Retourne la valeur de {@link #property}.
     * </p>
     *
     * @return la valeur de {@link #property}.
     */
    public String getProperty() {
        return property;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return property;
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
            // Si le paramètre n'est pas nul et que les classes sont identiques: equals
        } else if (obj != null && this.getClass() == obj.getClass()) {
            final SimpleProperty _cmp = (SimpleProperty) obj;
            _ret = MBeanUtils.eq(property, _cmp.property);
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
        // The hash depends only on the property name, matching equals.
        return MBeanUtils.computeHashCode(property);
    }

    private static void checkLicence() {
        // An end value of 0 or less means no expiry. Otherwise the licence expires once the wall
        // clock passes the stored millisecond value.
        if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
