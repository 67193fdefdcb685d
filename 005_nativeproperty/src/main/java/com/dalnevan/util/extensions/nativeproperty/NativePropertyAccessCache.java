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
 * Builds property accessors as classes compiled in memory that call the method or field directly,
 * and falls back to the reflection accessors of the parent cache whenever a class cannot be
 * generated, compiled or instantiated.
 */
public class NativePropertyAccessCache extends ReflectionPropertyAccessCache {

	private static final Log LOG = LogFactory.getLog(NativePropertyAccessCache.class);

	private static final NativePropertyAccessCache INSTANCE = new NativePropertyAccessCache();
	/**
	 * Shared by both builders so every generated class gets its own name: the first build yields
	 * $MRulesNativeAccess$0, the next $MRulesNativeAccess$1. The atomic increment keeps names
	 * distinct under concurrent builds.
	 */
	public static final AtomicInteger IDX = new AtomicInteger();

	protected NativePropertyAccessCache() {
		super();
	}

	public static NativePropertyAccessCache getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	protected IMethodInvoker buildMethodInvoker(final Method m) {
		// The generated class sits in this package and calls the method directly, so both the
		// method and its declaring class must be public for that call to compile.
		if (Modifier.isPublic(m.getModifiers()) && Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			final int idx = IDX.getAndAdd(1);
			final String clazzName = "$MRulesNativeAccess$" + idx;
			final String clazzFullName = "com.dalnevan.util.extensions.nativeproperty." + clazzName;
			Class<IMethodInvoker> clazz = null;
			try {
				final StringBuilder sourceCode = buildMethodSourceCode(m, clazzName);
				clazz = (Class<IMethodInvoker>) InMemoryJavaCompiler.compile(clazzFullName, sourceCode.toString(), getOptions());
			} catch (final UtilsException e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Generated class " + clazzFullName + " could not be created. Defaulting to reflection.", e);
				}
			}
			if (clazz != null) {
				try {
					// Looks up the one-argument constructor emitted by buildMethodSourceCode, so
					// the two must keep the same signature.
					final Constructor<IMethodInvoker> constr = clazz.getConstructor(Method.class);
					final IMethodInvoker inst = constr.newInstance(m);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Generated class " + clazzFullName + " was created and instantiated for Method " + m + '.');
					}
					return inst;
				} catch (final Exception e) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Generated class " + clazzFullName + " could not be instantiated. Defaulting to reflection.", e);
					}
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Method " + m + " is not accessible. Defaulting to reflection.");
			}
		}
		return new ReflectionMethodInvoker(m);
	}

	@SuppressWarnings("unchecked")
	protected IFieldAccessor buildFieldAccessor(final Field f) {
		if (Modifier.isPublic(f.getModifiers())) {
			final int idx = IDX.getAndAdd(1);
			final String clazzName = "$MRulesNativeAccess$" + idx;
			final String clazzFullName = "com.dalnevan.util.extensions.nativeproperty." + clazzName;
			Class<IFieldAccessor> clazz = null;
			try {
				final StringBuilder sourceCode = buildFieldSourceCode(f, clazzName);
				clazz = (Class<IFieldAccessor>) InMemoryJavaCompiler.compile(clazzFullName, sourceCode.toString(), getOptions());
			} catch (final UtilsException e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Generated class " + clazzFullName + " could not be created. Defaulting to reflection.", e);
				}
			}
			if (clazz != null) {
				try {
					// Matches the constructor emitted by buildFieldSourceCode.
					final Constructor<IFieldAccessor> constr = clazz.getConstructor(Field.class);
					final IFieldAccessor inst = constr.newInstance(f);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Generated class " + clazzFullName + " was created and instantiated for Field " + f + '.');
					}
					return inst;
				} catch (final Exception e) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Generated class " + clazzFullName + " could not be instantiated. Defaulting to reflection.", e);
					}
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Field " + f + " is not accessible. Defaulting to reflection.");
			}
		}
		return new ReflectionFieldAccessor(f);
	}

	private static StringBuilder buildFieldSourceCode(final Field f, final String clazzName) {
		final StringBuilder sourceCode = new StringBuilder(1000);
		sourceCode.append("package com.dalnevan.util.extensions.nativeproperty;\n");
		sourceCode.append("public class ").append(clazzName).append(" extends ").append(getInvokeName(ReflectionFieldAccessor.class))
				.append(" {\n");
		sourceCode.append("	public ").append(clazzName).append("(final java.lang.reflect.Field f) {\n");
		sourceCode.append("		super(f);\n");
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public Object get(Object on) throws ").append(getInvokeName(UtilsException.class)).append(" {\n");
		sourceCode.append("		return ((").append(getInvokeName(f.getDeclaringClass())).append(") on).").append(f.getName()).append(";\n");
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public void set(Object on, Object value) throws ").append(getInvokeName(UtilsException.class)).append(" {\n");
		// The value is cast to the field type; for a primitive field this unboxes, so a null value
		// fails with a NullPointerException.
		sourceCode.append("		((").append(getInvokeName(f.getDeclaringClass())).append(") on).").append(f.getName()).append(" = (")
				.append(getInvokeName(f.getType())).append(") value;\n");
		sourceCode.append("	}\n");
		sourceCode.append("}\n");
		return sourceCode;
	}

	private static StringBuilder buildMethodSourceCode(final Method m, final String clazzName) {
		final Class<?>[] params = m.getParameterTypes();
		final StringBuilder sourceCode = new StringBuilder(1000);
		sourceCode.append("package com.dalnevan.util.extensions.nativeproperty;\n");
		sourceCode.append("public class ").append(clazzName).append(" extends ").append(getInvokeName(ReflectionMethodInvoker.class))
				.append(" {\n");
		sourceCode.append("	public ").append(clazzName).append("(final java.lang.reflect.Method m) {\n");
		sourceCode.append("		super(m);\n");
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public Object invoke(final ").append(getInvokeName(IArrayProvider.class)).append(" ap, Object on) throws ")
				.append(getInvokeName(UtilsException.class)).append(" {\n");
		// Every fixed-arity overload is generated, but only the one matching the method's
		// parameter count makes the call; the others throw.
		if (params.length == 0) {
			appendCallReturn(sourceCode, m, params, false);
		} else {
			appendThrow(sourceCode);
		}
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public Object invoke(final ").append(getInvokeName(IArrayProvider.class)).append(" ap, Object on, Object arg0) throws ")
				.append(getInvokeName(UtilsException.class)).append(" {\n");
		if (params.length == 1) {
			appendCallReturn(sourceCode, m, params, false);
		} else {
			appendThrow(sourceCode);
		}
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public Object invoke(final ").append(getInvokeName(IArrayProvider.class))
				.append(" ap, Object on, Object arg0, Object arg1) throws ").append(getInvokeName(UtilsException.class)).append(" {\n");
		if (params.length == 2) {
			appendCallReturn(sourceCode, m, params, false);
		} else {
			appendThrow(sourceCode);
		}
		sourceCode.append("	}\n");

		sourceCode.append("	@SuppressWarnings(\"unchecked\")");
		sourceCode.append("	@Override");
		sourceCode.append("	public Object invoke(final ").append(getInvokeName(IArrayProvider.class)).append(" ap, final Object on, final Object ... arguments) throws ").append(getInvokeName(UtilsException.class)).append(" {\n");
		// A method without parameters accepts a null or empty array; otherwise the array must be
		// non-null with exactly one element per parameter. Both branches leave the if block open,
		// closed below.
		if (params.length == 0) {
			sourceCode.append("		if (arguments != null && arguments.length > 0) {\n");
			appendThrow(sourceCode);
		} else {
			sourceCode.append("		if (arguments == null || arguments.length != ").append(params.length).append(") {\n");
			appendThrow(sourceCode);
		}
		sourceCode.append("		}\n");
		appendCallReturn(sourceCode, m, params, true);
		sourceCode.append("	}\n");

		sourceCode.append("}\n");
		return sourceCode;
	}

	/**
	 * Void methods are emitted as a call followed by return null, so every overload returns an
	 * Object.
	 */
	private static void appendCallReturn(final StringBuilder sourceCode, final Method m, final Class<?>[] params, final boolean array) {
		if (void.class.equals(m.getReturnType())) {
			// Indentation for the call statement, since appendCall emits none before the cast.
			sourceCode.append("		");
			appendCall(sourceCode, m, params, array);
			sourceCode.append("		return null;\n");
		} else {
			sourceCode.append("		return ");
			appendCall(sourceCode, m, params, array);
		}
	}

	private static void appendThrow(final StringBuilder sourceCode) {
		// Leading tabs assume this statement sits inside an if block or method body opened by the
		// caller.
		sourceCode.append("			throw new ").append(getInvokeName(UtilsException.class)).append("(new ").append(getInvokeName(MessageInfo.class)).append("(new ").append(getInvokeName(MessageCode.DynamicMessageCode.class)).append("(\"ADD_NATIVE_INVOCATION\", \"Incorrect number of arguments for invocation.\")));\n");
	}

	private static void appendCall(final StringBuilder sourceCode, final Method m, final Class<?>[] params, final boolean array) {
		sourceCode.append("((").append(getInvokeName(m.getDeclaringClass())).append(") on).").append(m.getName()).append("(\n");
		for (int i = 0; i < params.length; i++) {
			// Each argument is cast to its declared parameter type, with unboxing for primitives.
			sourceCode.append("			(").append(getInvokeName(params[i])).append(')');
			if (array) {
				sourceCode.append("arguments[").append(i).append(']');
			} else {
				sourceCode.append("arg").append(i);
			}
			// Commas go only between arguments, never after the last one.
			if (i < params.length - 1) {
				sourceCode.append(',');
			}
			sourceCode.append('\n');
		}
		sourceCode.append("		);\n");
	}

	/**
	 * The canonical name renders nested classes as Outer.Inner and arrays as Type[], both valid in
	 * source. It is null for anonymous and local classes, so such types make compilation fail and
	 * the reflection fallback is used.
	 */
	private static String getInvokeName(final Class<?> c) {
		return c.getCanonicalName();
	}

	private static ArrayList<String> getOptions() {
		final ArrayList<String> options = new ArrayList<String>();
		// Generated classes are compiled without debug information and without warnings.
		options.add("-g:none");
		options.add("-nowarn");
		return options;
	}
}
