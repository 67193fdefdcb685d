package com.dalnevan.util.extensions.nativeproperty;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.extensions.nativeproperty.compiler.InMemoryJavaCompiler;
import com.dalnevan.util.property.IArrayProvider;
import com.dalnevan.util.property.IFieldAccessor;
import com.dalnevan.util.property.IMethodInvoker;
import com.dalnevan.util.property.ReflectionFieldAccessor;
import com.dalnevan.util.property.ReflectionMethodInvoker;
import com.dalnevan.util.property.ReflectionPropertyAccessCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native implementation of {@link ReflectionPropertyAccessCache}.
 * <br />
 * The class will create temp native classes implementing {@link IMethodInvoker} or {@link IFieldAccessor}  to access the objects.
 * These classes will then be compiled and executed as regular Java classes, thus being much faster than using reflection, if the methods or fields
 * are public and with a sane declaring classes.
 * Whenever a class cannot be generated, compiled or instantiated, it falls back to the reflection accessors of the parent cache.
 * <br />
 * For more information , see {@link ReflectionPropertyAccessCache}.
 */
public class NativePropertyAccessCache extends ReflectionPropertyAccessCache {
    /** The class logger. */
    private static final Log LOG = LogFactory.getLog(NativePropertyAccessCache.class);

    /** The single instance of the cache. */
    private final static NativePropertyAccessCache INSTANCE = new NativePropertyAccessCache();
    /**
     * The counter index for generated classes. Shared by both builders so every generated class gets its own name: the
     * first build yields $MRulesNativeAccess$0, the next $MRulesNativeAccess$1. The atomic increment keeps names
     * distinct under concurrent builds.
     */
    private static final AtomicInteger IDX = new AtomicInteger();

    /**
     * Constructor.
     */
    protected NativePropertyAccessCache() {
        super();
    }

    /**
     * Get the single instance of this class.
     * @return The class instance.
     */
    public static NativePropertyAccessCache getInstance() {
        return NativePropertyAccessCache.INSTANCE;
    }

    /**
     * Build a method invoker for the supplied method.
     * @param m The method.
     * @return The method invoker.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected IMethodInvoker buildMethodInvoker(final Method m) {
        // The generated class lives in this package and calls the method directly, so both the
        // method and its declaring class must be public. Anything else uses reflection.
        if (Modifier.isPublic(m.getModifiers()) && Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            // The shared counter is advanced for every attempt, including failed ones, so method
            // and field accessor class names stay distinct. The first call yields
            // $MRulesNativeAccess$0.
            final int idx = NativePropertyAccessCache.IDX.getAndAdd(1);
            final String clazzName = "$MRulesNativeAccess$" + idx;
            // This must match the package statement written at the top of the generated source.
            final String clazzFullName = "com.dalnevan.util.extensions.nativeproperty." + clazzName;
            Class<IMethodInvoker> clazz = null;
            try {
                final StringBuilder sourceCode = buildMethodSourceCode(m, clazzName);
                clazz = (Class<IMethodInvoker>)InMemoryJavaCompiler.compile(clazzFullName, sourceCode.toString(), NativePropertyAccessCache.getOptions());
            } catch (final UtilsException e) {
                if (NativePropertyAccessCache.LOG.isWarnEnabled()) {
                    NativePropertyAccessCache.LOG.warn("Generated class " + clazzFullName + " could not be created. Defaulting to reflection.", e);
                }
            }

            if (clazz != null) {
                try {
                    // The generated source declares exactly one public constructor, which takes a
                    // Method and forwards it to ReflectionMethodInvoker.
                    final Constructor<IMethodInvoker> constr = clazz.getConstructor(Method.class);
                    final IMethodInvoker inst = constr.newInstance(m);
                    if (NativePropertyAccessCache.LOG.isDebugEnabled()) {
                        NativePropertyAccessCache.LOG.debug("Generated class " + clazzFullName + " was created and instantiated for Method " + m + '.');
                    }
                    return inst;
                } catch (final Exception e) {
                    if (NativePropertyAccessCache.LOG.isWarnEnabled()) {
                        NativePropertyAccessCache.LOG.warn("Generated class " + clazzFullName + " could not be instantiated. Defaulting to reflection.", e);
                    }
                }
            }

        } else if (NativePropertyAccessCache.LOG.isDebugEnabled()) {
            NativePropertyAccessCache.LOG.debug("Method " + m + " is not accessible. Defaulting to reflection.");
        }

        // This is reached for non-public members and after any compile or instantiation failure.
        return new ReflectionMethodInvoker(m);
    }

    /**
     * Build a field accessor for the supplied field.
     * @param f The field.
     * @return The field accessor.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected IFieldAccessor buildFieldAccessor(final Field f) {
        // Only the field's own modifiers are checked here. A public field gets a generated
        // accessor; any other field goes straight to reflection.
        if (Modifier.isPublic(f.getModifiers())) {
            final int idx = NativePropertyAccessCache.IDX.getAndAdd(1);
            final String clazzName = "$MRulesNativeAccess$" + idx;
            final String clazzFullName = "com.dalnevan.util.extensions.nativeproperty." + clazzName;
            Class<IFieldAccessor> clazz = null;
            try {
                final StringBuilder sourceCode = buildFieldSourceCode(f, clazzName);
                clazz = (Class<IFieldAccessor>)InMemoryJavaCompiler.compile(clazzFullName, sourceCode.toString(), NativePropertyAccessCache.getOptions());
            } catch (final UtilsException e) {
                if (NativePropertyAccessCache.LOG.isWarnEnabled()) {
                    NativePropertyAccessCache.LOG.warn("Generated class " + clazzFullName + " could not be created. Defaulting to reflection.", e);
                }
            }

            if (clazz != null) {
                try {
                    // This must match the single public constructor taking a Field in the
                    // generated source.
                    final Constructor<IFieldAccessor> constr = clazz.getConstructor(Field.class);
                    final IFieldAccessor inst = constr.newInstance(f);
                    if (NativePropertyAccessCache.LOG.isDebugEnabled()) {
                        NativePropertyAccessCache.LOG.debug("Generated class " + clazzFullName + " was created and instantiated for Field " + f + '.');
                    }
                    return inst;
                } catch (final Exception e) {
                    if (NativePropertyAccessCache.LOG.isWarnEnabled()) {
                        NativePropertyAccessCache.LOG.warn("Generated class " + clazzFullName + " could not be instantiated. Defaulting to reflection.", e);
                    }
                }
            }

        } else if (NativePropertyAccessCache.LOG.isDebugEnabled()) {
            NativePropertyAccessCache.LOG.debug("Field " + f + " is not accessible. Defaulting to reflection.");
        }

        return new ReflectionFieldAccessor(f);
    }

    /**
     * Get a field accessor class source code.
     * @param f The field.
     * @param clazzName The class name.
     * @return A String Builder with the source code built.
     */
    private static StringBuilder buildFieldSourceCode(final Field f, final String clazzName) {
        final StringBuilder sourceCode = new StringBuilder(1000);
        sourceCode.append("package com.dalnevan.util.extensions.nativeproperty;\n");
        // Extending ReflectionFieldAccessor hands the Field to the super constructor and keeps its
        // behaviour for everything that get and set do not override.
        sourceCode.append("public class ").append(clazzName).append(" extends ").append(NativePropertyAccessCache.getInvokeName(ReflectionFieldAccessor.class)).append(" {\n");
        sourceCode.append("\tpublic ").append(clazzName).append("(final java.lang.reflect.Field f) {\n");
        sourceCode.append("\t\tsuper(f);\n");
        sourceCode.append("\t}\n");
        // No newline follows the annotations, so they share a line with the method declaration;
        // the generated source compiles the same.
        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic Object get(Object on) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        // Static fields are read through the declaring class and ignore on. Instance fields cast
        // on, so a null on throws NullPointerException and a wrongly typed on throws
        // ClassCastException inside the generated get.
        if (Modifier.isStatic(f.getModifiers())) {
        sourceCode.append("\t\treturn ").append(f.getDeclaringClass().getCanonicalName()).append('.').append(f.getName()).append(";\n");
        } else {
        sourceCode.append("\t\treturn ((").append(NativePropertyAccessCache.getInvokeName(f.getDeclaringClass())).append(") on).").append(f.getName()).append(";\n");
        }
        sourceCode.append("\t}\n");
        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic void set(Object on, Object value) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        // The value is cast to the field type. For a field public int count in class a.B the line
        // is ((a.B) on).count = (int) value;, which unboxes an Integer and throws on a null value.
        if (Modifier.isStatic(f.getModifiers())) {
        sourceCode.append("\t\t").append(f.getDeclaringClass().getCanonicalName()).append('.').append(f.getName()).append(" = (").append(NativePropertyAccessCache.getInvokeName(f.getType())).append(") value;\n");
        } else {
        sourceCode.append("\t\t((").append(NativePropertyAccessCache.getInvokeName(f.getDeclaringClass())).append(") on).").append(f.getName()).append(" = (").append(NativePropertyAccessCache.getInvokeName(f.getType())).append(") value;\n");
        }
        sourceCode.append("\t}\n");
        sourceCode.append("}\n");
        return sourceCode;
    }

    /**
     * Get a method invoker class source code.
     * @param m The method.
     * @param clazzName The class name.
     * @return A String Builder with the source code built.
     */
    private static StringBuilder buildMethodSourceCode(final Method m, final String clazzName) {
        // The parameter count decides which invoke overload actually calls the method; every other
        // overload throws.
        final Class<?>[] params = m.getParameterTypes();
        final StringBuilder sourceCode = new StringBuilder(1000);
        sourceCode.append("package com.dalnevan.util.extensions.nativeproperty;\n");
        sourceCode.append("public class ").append(clazzName).append(" extends ").append(NativePropertyAccessCache.getInvokeName(ReflectionMethodInvoker.class)).append(" {\n");
        sourceCode.append("\tpublic ").append(clazzName).append("(final java.lang.reflect.Method m) {\n");
        sourceCode.append("\t\tsuper(m);\n");
        sourceCode.append("\t}\n");

        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic Object invoke(final ").append(NativePropertyAccessCache.getInvokeName(IArrayProvider.class)).append(" ap, Object on) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        // For example, a one-parameter setter gets a real call only in invoke(ap, on, arg0) and in
        // the varargs overload. The zero- and two-argument overloads throw.
        if (params.length == 0) {
            NativePropertyAccessCache.appendCallReturn(sourceCode, m, params, false);
        } else {
            NativePropertyAccessCache.appendThrow(sourceCode);
        }
        sourceCode.append("\t}\n");

        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic Object invoke(final ").append(NativePropertyAccessCache.getInvokeName(IArrayProvider.class)).append(" ap, Object on, Object arg0) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        if (params.length == 1) {
            NativePropertyAccessCache.appendCallReturn(sourceCode, m, params, false);
        } else {
            NativePropertyAccessCache.appendThrow(sourceCode);
        }
        sourceCode.append("\t}\n");

        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic Object invoke(final ").append(NativePropertyAccessCache.getInvokeName(IArrayProvider.class)).append(" ap, Object on, Object arg0, Object arg1) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        if (params.length == 2) {
            NativePropertyAccessCache.appendCallReturn(sourceCode, m, params, false);
        } else {
            NativePropertyAccessCache.appendThrow(sourceCode);
        }
        sourceCode.append("\t}\n");

        sourceCode.append("\t@SuppressWarnings(\"unchecked\")");
        sourceCode.append("\t@Override");
        sourceCode.append("\tpublic Object invoke(final ").append(NativePropertyAccessCache.getInvokeName(IArrayProvider.class)).append(" ap, final Object on, final Object ... arguments) throws ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append(" {\n");
        // For a no-arg method, a null or empty arguments array is accepted. Otherwise the array
        // must be non-null with exactly params.length elements. appendThrow writes only the throw;
        // the closing brace of the if is appended afterwards for both branches.
        if (params.length == 0) {
            sourceCode.append("\t\tif (arguments != null && arguments.length > 0) {\n");
            NativePropertyAccessCache.appendThrow(sourceCode);
        } else  {
            sourceCode.append("\t\tif (arguments == null || arguments.length != ").append(params.length).append(") {\n");
            NativePropertyAccessCache.appendThrow(sourceCode);
        }
        sourceCode.append("\t\t}\n");
        // This runs only after the length check has passed, so arguments[i] is in range for every
        // parameter.
        NativePropertyAccessCache.appendCallReturn(sourceCode, m, params, true);
        sourceCode.append("\t}\n");

        sourceCode.append("}\n");
        return sourceCode;
    }

    /**
     * Append to the source code the call and return statement.
     * @param sourceCode The source code to append to.
     * @param m The method.
     * @param params THe parameters of the method.
     * @param array Array flag.
     */
    private static void appendCallReturn(final StringBuilder sourceCode, final Method m, final Class<?>[] params, final boolean array) {
        // invoke must return Object, so a void method is called as a statement and null is
        // returned. A primitive result is autoboxed by the return.
        if (void.class.equals(m.getReturnType())) {
            sourceCode.append("\t\t");
            NativePropertyAccessCache.appendCall(sourceCode, m, params, array);
            sourceCode.append("\t\treturn null;\n");
        } else {
            sourceCode.append("\t\treturn ");
            NativePropertyAccessCache.appendCall(sourceCode, m, params, array);
        }
    }

    /**
     * Append to the source code the throw statement for incompatible arguments.
     * @param sourceCode The source code to append to.
     */
    private static void appendThrow(final StringBuilder sourceCode) {
        // The generated code names every type by its canonical name, so it needs no import
        // statements.
        sourceCode.append("\t\t\tthrow new ").append(NativePropertyAccessCache.getInvokeName(UtilsException.class)).append("(new ").append(NativePropertyAccessCache.getInvokeName(MessageInfo.class)).append("(new ").append(NativePropertyAccessCache.getInvokeName(MessageCode.DynamicMessageCode.class)).append("(\"ADD_NATIVE_INVOCATION\", \"Incorrect number of arguments for invocation.\")));\n");
    }

    /**
     * Append to the source code the call statement.
     * @param sourceCode The source code to append to.
     * @param m The method.
     * @param params THe parameters of the method.
     * @param array Array flag.
     */
    private static void appendCall(final StringBuilder sourceCode, final Method m, final Class<?>[] params, final boolean array) {
        if (Modifier.isStatic(m.getModifiers())) {
            // Static methods are called through the declaring class and ignore on.
            sourceCode.append(' ').append(m.getDeclaringClass().getCanonicalName()).append('.').append(m.getName()).append("(\n");
        } else {
            sourceCode.append("((").append(NativePropertyAccessCache.getInvokeName(m.getDeclaringClass())).append(") on).").append(m.getName()).append("(\n");
        }
        // Each argument is cast to its parameter type, with commas only between arguments. For
        // (String, int) with array set, this gives (java.lang.String)arguments[0], then
        // (int)arguments[1].
        for (int i = 0; i < params.length; i++) {
            sourceCode.append("\t\t\t(").append(NativePropertyAccessCache.getInvokeName(params[i])).append(')');
            if (array) {
                sourceCode.append("arguments[").append(i).append(']');
            } else {
                sourceCode.append("arg").append(i);
            }
            if (i < params.length - 1) {
                sourceCode.append(',');
            }
            sourceCode.append('\n');
        }
        sourceCode.append("\t\t);\n");
    }

    /**
     * Get the invocation class name.
     * @param c The class.
     * @return The class name.
     */
    private static String getInvokeName(final Class<?> c) {
        // The canonical name is the source-code form: a nested class reads a.B.C rather than
        // a.B$C, and arrays read like int[]. Local and anonymous classes have none, so null is
        // returned and the text "null" ends up in the generated source.
        return c.getCanonicalName();
    }

    /**
     * Get the JDK compiler options.
     * @return THe options.
     */
    private static ArrayList<String> getOptions() {
        final ArrayList<String> options = new ArrayList<>();
        // The generated classes get no debug information, and compiler warnings are suppressed.
        options.add("-g:none");
        options.add("-nowarn");
        return options;
    }
}
