package com.dalnevan.util;

import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reflection helpers: class resolution, instantiation, static calls, generic types, arrays and
 * null-safe equality.
 */
public final class MBeanUtils {

    /** Primitive classes by name (int, boolean, ...). */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    /** Wrapper class of each primitive class. */
    private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

    /** Default value of each primitive class, boxed in its wrapper. */
    private static final Map<Class<?>, Object> DEFAULTS = new HashMap<Class<?>, Object>();

    /** Implementations used for abstract collection types, the first assignable one wins. */
    private static final Class<?>[] COLLECTIONS = {ArrayList.class, LinkedList.class, HashSet.class, TreeSet.class};

    /** Implementations used for abstract map types, the first assignable one wins. */
    private static final Class<?>[] MAPS = {HashMap.class, TreeMap.class};

    /** Packages in which short class names are looked up, in registration order. */
    private static final CopyOnWriteArrayList<String> IMPORTED_PACKAGES = new CopyOnWriteArrayList<String>();

    static {
        final Object[] defaults = {Boolean.FALSE, (byte) 0, '\0', (short) 0, 0, 0L, 0F, 0D};
        final Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
            float.class, double.class};
        for (int i = 0; i < primitives.length; i++) {
            PRIMITIVES.put(primitives[i].getName(), primitives[i]);
            WRAPPERS.put(primitives[i], defaults[i].getClass());
            DEFAULTS.put(primitives[i], defaults[i]);
        }
        PRIMITIVES.put("void", void.class);
        WRAPPERS.put(void.class, Void.class);
    }

    /**
     * Private constructor
     */
    private MBeanUtils() {
    }

    /**
     * Null-safe equality, arrays being compared by content (deeply).
     *
     * @param o1 first value, may be null
     * @param o2 second value, may be null
     * @return true if both are null or equal
     */
    public static boolean eq(Object o1, Object o2) {
        return Objects.deepEquals(o1, o2);
    }

    /**
     * Hash code consistent with {@link #eq(Object, Object)}.
     *
     * @param o the value, may be null
     * @return 0 for null, a content based hash for arrays, else the value's hash code
     */
    public static int computeHashCode(Object o) {
        if (o == null) {
            return 0;
        }
        return o.getClass().isArray() ? Arrays.deepHashCode(new Object[] {o}) : o.hashCode();
    }

    /**
     * Returns the wrapper class of a primitive class.
     *
     * @param type the class
     * @return the wrapper of a primitive class, else the class itself
     */
    public static Class<?> getWrapper(Class<?> type) {
        final Class<?> wrapper = WRAPPERS.get(type);
        return wrapper == null ? type : wrapper;
    }

    /**
     * Returns the default value of a primitive class (false, 0, '\0'...).
     *
     * @param type the class
     * @return the default value, boxed in the wrapper class, or null if the class is not primitive
     */
    public static Object getDefaultPrimitiveValue(Class<?> type) {
        return DEFAULTS.get(type);
    }

    /**
     * Counts the array dimensions of the value's class.
     *
     * @param value the value, may be null
     * @return 2 for an int[][], 0 for null or a value which is not an array
     */
    public static int getDimensionsCount(Object value) {
        int count = 0;
        for (Class<?> c = value == null ? null : value.getClass(); c != null && c.isArray(); c = c.getComponentType()) {
            count++;
        }
        return count;
    }

    /**
     * Creates an array. Only the first dimension is allocated, the sub arrays are null.
     *
     * @param component the component class of the innermost dimension
     * @param length length of the first dimension
     * @param dimensions number of dimensions, at least 1
     * @return the new array, e.g. a String[length][] for (String.class, length, 2)
     */
    public static Object newArray(Class<?> component, int length, int dimensions) {
        Class<?> type = component;
        for (int i = 1; i < dimensions; i++) {
            type = Array.newInstance(type, 0).getClass();
        }
        return Array.newInstance(type, length);
    }

    /**
     * Registers a package in which the class names not found by {@link #forName(String, boolean)}
     * are looked up.
     *
     * @param packageName the package name, e.g. java.util
     */
    public static void registerImportedPackage(String packageName) {
        IMPORTED_PACKAGES.addIfAbsent(packageName);
    }

    /**
     * Resolves a class by its name: primitive names (int), source array names (int[][],
     * java.lang.String[]), binary names, then short names in the imported packages.
     *
     * @param className the class name
     * @param initialize true to initialize the class
     * @return the class
     * @throws UtilsException if the class is not found or its initialization fails
     * @see #registerImportedPackage(String)
     */
    public static Class<?> forName(String className, boolean initialize) throws UtilsException {
        if (className.endsWith("[]")) {
            return Array.newInstance(forName(className.substring(0, className.length() - 2), initialize), 0).getClass();
        }
        Class<?> result = PRIMITIVES.get(className);
        if (result == null) {
            result = loadClass(className, initialize);
        }
        for (int i = 0; result == null && i < IMPORTED_PACKAGES.size(); i++) {
            result = loadClass(IMPORTED_PACKAGES.get(i) + '.' + className, initialize);
        }
        if (result == null) {
            throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_IMPORT_NOT_FOUND, className));
        }
        return result;
    }

    /**
     * Loads a class with the project class loading.
     *
     * @return the class, null if not found
     */
    private static Class<?> loadClass(String className, boolean initialize) throws UtilsException {
        try {
            return ResourceLoader.loadClass(className, initialize);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INITIALIZATION, className), e);
        }
    }

    /**
     * Calls a static method without argument.
     *
     * @param type the class declaring the method
     * @param methodName the method name
     * @return the method result
     * @throws UtilsException if the method is not found or fails
     */
    public static Object staticCall(Class<?> type, String methodName) throws UtilsException {
        return staticCall(type, methodName, new Class<?>[0], new Object[0]);
    }

    /**
     * Calls a public static method.
     *
     * @param type the class declaring the method
     * @param methodName the method name
     * @param parameterTypes the parameter types of the method
     * @param args the arguments
     * @return the method result
     * @throws UtilsException if the method is not found or fails
     */
    public static Object staticCall(Class<?> type, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws UtilsException {
        try {
            return type.getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, methodName, type.getName()), e);
        }
    }

    /**
     * Instantiates a class through its no-argument constructor, which may be non-public.
     *
     * @param <T> the type
     * @param type the class
     * @return the new instance
     * @throws UtilsException if the instantiation fails
     */
    public static <T> T newInstance(Class<T> type) throws UtilsException {
        try {
            final Constructor<T> constructor = type.getDeclaredConstructor();
            setAccessible(constructor);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, type.getName()), e);
        }
    }

    /**
     * Resolves a class by its name (see {@link #forName(String, boolean)}) and instantiates it.
     *
     * @param <T> the expected type
     * @param className the class name
     * @param expected the type the class must be assignable to
     * @return the new instance
     * @throws UtilsException if the class is not found, not compatible or not instantiable
     */
    public static <T> T newInstance(String className, Class<T> expected) throws UtilsException {
        final Class<?> type = forName(className, false);
        if (!expected.isAssignableFrom(type)) {
            throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INCOMPATIBLE, className, expected.getName()));
        }
        return newInstance(type.asSubclass(expected));
    }

    /**
     * Instantiates a type: an empty array for an array type, a default implementation for an
     * abstract collection or map type, else the no-argument constructor.
     *
     * @param <T> the type
     * @param type the type, may be null
     * @return the new instance, null for a null type
     * @throws UtilsException if the instantiation fails
     * @see #newCollectionInstance(Class)
     * @see #newMapInstance(Class)
     */
    public static <T> T advancedNewInstance(Class<T> type) throws UtilsException {
        if (type == null) {
            return null;
        }
        if (type.isArray()) {
            return type.cast(Array.newInstance(type.getComponentType(), 0));
        }
        if (Collection.class.isAssignableFrom(type)) {
            return type.cast(newCollectionInstance(type));
        }
        if (Map.class.isAssignableFrom(type)) {
            return type.cast(newMapInstance(type));
        }
        return newInstance(type);
    }

    /**
     * Instantiates a collection. An interface or abstract type gets a default implementation:
     * ArrayList for List and Collection, LinkedList for Queue and Deque, HashSet for Set, TreeSet
     * for SortedSet.
     *
     * @param type the collection type
     * @return a new empty collection, instance of the type
     * @throws UtilsException if the instantiation fails
     */
    @SuppressWarnings("unchecked")
    public static Collection<Object> newCollectionInstance(Class<?> type) throws UtilsException {
        return (Collection<Object>) newImplementationInstance(type, COLLECTIONS);
    }

    /**
     * Instantiates a map. An interface or abstract type gets a default implementation: HashMap for
     * Map, TreeMap for SortedMap.
     *
     * @param type the map type
     * @return a new empty map, instance of the type
     * @throws UtilsException if the instantiation fails
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> newMapInstance(Class<?> type) throws UtilsException {
        return (Map<Object, Object>) newImplementationInstance(type, MAPS);
    }

    /**
     * Instantiates the type, or the first implementation assignable to it if it is abstract.
     */
    private static Object newImplementationInstance(Class<?> type, Class<?>[] implementations) throws UtilsException {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            for (Class<?> implementation : implementations) {
                if (type.isAssignableFrom(implementation)) {
                    return newInstance(implementation);
                }
            }
        }
        return newInstance(type);
    }

    /**
     * Copies a value into a new collection: the elements of an array or a collection, else the
     * value itself as the single element.
     *
     * @param collectionType the collection type, null for a default Collection
     * @param elementType the type the elements are converted to, null to keep them as they are
     * @param value the value, may be null
     * @return the new collection, null for a null value
     * @throws UtilsException if the collection can not be instantiated or an element not converted
     */
    public static Collection<Object> convertToCollection(Class<?> collectionType, Class<?> elementType, Object value)
            throws UtilsException {
        if (value == null) {
            return null;
        }
        final Collection<Object> result = newCollectionInstance(collectionType == null ? Collection.class : collectionType);
        final Collection<?> elements;
        if (value.getClass().isArray()) {
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0, length = Array.getLength(value); i < length; i++) {
                list.add(Array.get(value, i));
            }
            elements = list;
        } else if (value instanceof Collection) {
            elements = (Collection<?>) value;
        } else {
            elements = Collections.singletonList(value);
        }
        for (Object element : elements) {
            result.add(elementType == null ? element : ConvertUtils.getDefaultInstance().convert(elementType, element));
        }
        return result;
    }

    /**
     * Makes a member accessible.
     *
     * @param member the member
     * @return true on success, false if the access is refused
     */
    public static boolean setAccessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the type arguments of the method's generic return type.
     *
     * @param method the method
     * @return the classes of the type arguments (null items where unknown), null if the return type
     *         is not parameterized
     */
    public static Class<?>[] getGenericTypes(Method method) {
        return getGenericTypes(method.getGenericReturnType());
    }

    /**
     * Returns the type arguments of the field's generic type.
     *
     * @param field the field
     * @return the classes of the type arguments (null items where unknown), null if the field type is
     *         not parameterized
     */
    public static Class<?>[] getGenericTypes(Field field) {
        return getGenericTypes(field.getGenericType());
    }

    /**
     * Returns the element type of a collection returned by the method.
     *
     * @param method the method
     * @return the element class, null if unknown
     */
    public static Class<?> getGenericCollectionType(Method method) {
        return getTypeArgument(method.getGenericReturnType(), method.getReturnType(), Collection.class, 0);
    }

    /**
     * Returns the element type of a collection field.
     *
     * @param field the field
     * @return the element class, null if unknown
     */
    public static Class<?> getGenericCollectionType(Field field) {
        return getTypeArgument(field.getGenericType(), field.getType(), Collection.class, 0);
    }

    /**
     * Returns the key type of a map returned by the method.
     *
     * @param method the method
     * @return the key class, null if unknown
     */
    public static Class<?> getGenericMapKeyType(Method method) {
        return getTypeArgument(method.getGenericReturnType(), method.getReturnType(), Map.class, 0);
    }

    /**
     * Returns the key type of a map field.
     *
     * @param field the field
     * @return the key class, null if unknown
     */
    public static Class<?> getGenericMapKeyType(Field field) {
        return getTypeArgument(field.getGenericType(), field.getType(), Map.class, 0);
    }

    /**
     * Returns the value type of a map returned by the method.
     *
     * @param method the method
     * @return the value class, null if unknown
     */
    public static Class<?> getGenericMapValueType(Method method) {
        return getTypeArgument(method.getGenericReturnType(), method.getReturnType(), Map.class, 1);
    }

    /**
     * Returns the value type of a map field.
     *
     * @param field the field
     * @return the value class, null if unknown
     */
    public static Class<?> getGenericMapValueType(Field field) {
        return getTypeArgument(field.getGenericType(), field.getType(), Map.class, 1);
    }

    /**
     * Returns the classes of the type arguments, null if the type is not parameterized.
     */
    private static Class<?>[] getGenericTypes(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final Class<?>[] result = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            result[i] = toClass(arguments[i]);
        }
        return result;
    }

    /**
     * Returns the class of a type argument of a Collection (one argument) or a Map (two arguments).
     */
    private static Class<?> getTypeArgument(Type type, Class<?> rawType, Class<?> expected, int index) {
        final Class<?>[] arguments = getGenericTypes(type);
        final int count = expected == Map.class ? 2 : 1;
        return arguments != null && arguments.length == count && expected.isAssignableFrom(rawType) ? arguments[index] : null;
    }

    /**
     * Class of a type: the raw class of a parameterized type, the upper bound of a wildcard or a
     * type variable when it is a plain class. Null when unknown or Object.
     */
    private static Class<?> toClass(Type type) {
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        } else if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        } else if (type instanceof TypeVariable) {
            type = ((TypeVariable<?>) type).getBounds()[0];
        }
        return type instanceof Class && type != Object.class ? (Class<?>) type : null;
    }
}
