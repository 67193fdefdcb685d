package com.dalnevan.util.property;

import com.dalnevan.util.MBeanUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default {@link IPropertyAccessCache}, finding methods and fields by reflection and keeping what
 * it finds per instance. A look-up is keyed by source type, name and argument types, with
 * {@code Void.class} for no argument. Reads use getters ({@code getX()}, {@code isX()}) or, with an
 * argument, one-argument readers such as {@code getX(index)} or {@code map.get(key)}; writes use
 * setters ({@code setX(value)}) or, with an argument, two-argument writers such as
 * {@code list.set(index, value)}. Non-public and static members are found too, up the class
 * hierarchy; primitive and wrapper types match alike. What is absent gives {@code null}.
 * <br />
 * Invokers and accessors are built lazily, on the first look-up, through
 * {@link #buildMethodInvoker(Method)} and {@link #buildFieldAccessor(Field)}, which subclasses
 * override.
 */
public class ReflectionPropertyAccessCache implements IPropertyAccessCache {

    /** The single instance of the cache. */
    private static final ReflectionPropertyAccessCache INSTANCE = new ReflectionPropertyAccessCache();

    /** Stands in the cache for a look-up that found nothing. */
    private static final Object NONE = new Object();

    /** What was found, by look-up kind, source type, name and argument types. */
    private final Map<List<Object>, Object> cache = new ConcurrentHashMap<List<Object>, Object>();

    /**
     * Constructor.
     */
    protected ReflectionPropertyAccessCache() {
        super();
    }

    /**
     * Get the single instance of this class.
     * @return The class instance.
     */
    public static ReflectionPropertyAccessCache getInstance() {
        return INSTANCE;
    }

    /**
     * Build a method invoker for the supplied method.
     * @param m The method.
     * @return The method invoker.
     */
    protected IMethodInvoker buildMethodInvoker(final Method m) {
        return new ReflectionMethodInvoker(m);
    }

    /**
     * Build a field accessor for the supplied field.
     * @param f The field.
     * @return The field accessor.
     */
    protected IFieldAccessor buildFieldAccessor(final Field f) {
        return new ReflectionFieldAccessor(f);
    }

    @Override
    public IMethodInvoker getReadMethod(final Object source, final String name, final Class<?> type) {
        return getReadMethod(source.getClass(), name, type);
    }

    @Override
    public IMethodInvoker getReadMethod(final Class<?> sourceClass, final String name, final Class<?> type) {
        return (IMethodInvoker) lookup("read", sourceClass, name, type);
    }

    @Override
    public IMethodInvoker getWriteMethod(final Object source, final String name, final Class<?> type) {
        return getWriteMethod(source.getClass(), name, type);
    }

    @Override
    public IMethodInvoker getWriteMethod(final Class<?> sourceClass, final String name, final Class<?> type) {
        return (IMethodInvoker) lookup("write", sourceClass, name, type);
    }

    @Override
    public Class<?> getWriteMethodParamType(final Object source, final String name, final Class<?> type) {
        return getWriteMethodParamType(source.getClass(), name, type);
    }

    @Override
    public Class<?> getWriteMethodParamType(final Class<?> sourceClass, final String name, final Class<?> type) {
        // The value is the last parameter, after the argument if there is one.
        final IMethodInvoker m = getWriteMethod(sourceClass, name, type);
        final Class<?>[] params = m == null ? null : m.getParameterTypes();
        return params == null ? null : params[params.length - 1];
    }

    @Override
    public IMethodInvoker getStrictMethod(final Object source, final String name, final Class<?> type) {
        return getStrictMethod(source.getClass(), name, type);
    }

    @Override
    public IMethodInvoker getStrictMethod(final Class<?> sourceClass, final String name, final Class<?> type) {
        return getStrictMethod(sourceClass, name, type == Void.class ? new Class<?>[0] : new Class<?>[] {type});
    }

    @Override
    public Class<?> getStrictMethodParamType(final Object source, final String name, final Class<?> type) {
        return getStrictMethodParamType(source.getClass(), name, type);
    }

    @Override
    public Class<?> getStrictMethodParamType(final Class<?> sourceClass, final String name, final Class<?> type) {
        final IMethodInvoker m = getStrictMethod(sourceClass, name, type);
        return m == null || m.getParameterTypes().length == 0 ? null : m.getParameterTypes()[0];
    }

    @Override
    public IMethodInvoker getStrictMethod(final Object source, final String name, final Class<?>... types) {
        return getStrictMethod(source.getClass(), name, types);
    }

    @Override
    public IMethodInvoker getStrictMethod(final Class<?> sourceClass, final String name, final Class<?>... types) {
        return (IMethodInvoker) lookup("strict", sourceClass, name, types);
    }

    @Override
    public IFieldAccessor getStrictField(final Object source, final String name) {
        return getStrictField(source.getClass(), name);
    }

    @Override
    public IFieldAccessor getStrictField(final Class<?> sourceClass, final String name) {
        return (IFieldAccessor) lookup("field", sourceClass, name);
    }

    /**
     * Returns what the cache holds for the key, finding and building it on the first look-up.
     * @param kind read, write, strict or field
     * @param type the source type
     * @param name the property, method or field name
     * @param types the argument types
     * @return the invoker or accessor, or null when nothing is found
     */
    private Object lookup(final String kind, final Class<?> type, final String name, final Class<?>... types) {
        final List<Object> key = new ArrayList<Object>(Arrays.<Object>asList(kind, type, name));
        key.addAll(Arrays.asList(types));
        Object found = cache.get(key);
        if (found == null) {
            found = type == null || name == null || name.isEmpty() ? null : find(kind, type, name, types);
            cache.put(key, found == null ? NONE : found);
        }
        return found == NONE ? null : found;
    }

    /**
     * @param kind read, write, strict or field
     * @param type the source type
     * @param name the property, method or field name
     * @param types the argument types
     * @return the invoker or accessor built for what is found, or null
     */
    private Object find(final String kind, final Class<?> type, final String name, final Class<?>[] types) {
        if ("field".equals(kind)) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        return buildFieldAccessor(f);
                    }
                }
            }
            return null;
        }
        final Method m;
        if ("strict".equals(kind)) {
            m = findMethod(type, Collections.singletonList(name), types, false);
        } else {
            final String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            final boolean read = "read".equals(kind);
            final List<String> names = new ArrayList<String>();
            names.add((read ? "get" : "set") + capitalized);
            if (read) {
                names.add("is" + capitalized);
            }
            // With an argument, the name itself is a reader or writer too: map.get(key).
            final Class<?> arg = types[0];
            if (arg != Void.class) {
                names.add(name);
            }
            final Class<?>[] params = arg == Void.class ? new Class<?>[0] : new Class<?>[] {arg};
            // A writer takes the value after the argument, whatever its type.
            m = findMethod(type, names, read ? params : Arrays.copyOf(params, params.length + 1), read);
        }
        return m == null ? null : buildMethodInvoker(m);
    }

    /**
     * Finds a method of the type or its super-types, public ones first: among the names in order,
     * one with exactly the types given (primitives as their wrappers), else one whose parameters
     * accept them. A null type, as the value of a writer, accepts any parameter.
     * @param type the source type
     * @param names the method names, in order of preference
     * @param types the argument types
     * @param read true when the method must return a value
     * @return the method, or null
     */
    private static Method findMethod(final Class<?> type, final List<String> names, final Class<?>[] types,
            final boolean read) {
        final List<Method> methods = new ArrayList<Method>(Arrays.asList(type.getMethods()));
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            methods.addAll(Arrays.asList(c.getDeclaredMethods()));
        }
        Method assignable = null;
        for (String name : names) {
            for (Method m : methods) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != types.length
                        || (read && m.getReturnType() == void.class)) {
                    continue;
                }
                boolean exact = true;
                boolean accepts = true;
                for (int i = 0; i < types.length; i++) {
                    final Class<?> param = MBeanUtils.getWrapper(m.getParameterTypes()[i]);
                    final Class<?> arg = types[i] == null ? null : MBeanUtils.getWrapper(types[i]);
                    exact &= param == arg || arg == null;
                    accepts &= arg == null || param.isAssignableFrom(arg);
                }
                if (exact) {
                    return m;
                }
                if (accepts && assignable == null) {
                    assignable = m;
                }
            }
        }
        return assignable;
    }
}
