package com.dalnevan.util.classloader;

/**
 * Resolves the {@link ClassLoader} to use for a caller found on the call stack, by applying an
 * {@link IClassLoadStrategy}. Its initialisation must not use LogFactory, Messages or LicenceHelper:
 * LogFactory's own initialisation runs ResourceLoader while its logger is still null.
 */
final class ClassLoaderResolver {

    /** The strategy applied to the caller class. */
    private static final IClassLoadStrategy STRATEGY = new DefaultClassLoadStrategy();

    /** Gives access to the classes on the call stack. */
    private static final CallerResolver CALLER_RESOLVER = new CallerResolver();

    /**
     * Frames above the caller: CallerResolver.getClassContext, then this class's getClassLoader.
     */
    private static final int CALLER_BASE = 2;

    /**
     * Private constructor.
     */
    private ClassLoaderResolver() {
    }

    /**
     * @param callerOffset how many frames above the method calling this one the caller stands: 1
     *                     is the class that called the ResourceLoader method
     * @return the ClassLoader for that caller, never <code>null</code>
     */
    static ClassLoader getClassLoader(int callerOffset) {
        final Class<?>[] stack = CALLER_RESOLVER.getClassContext();
        // A stack shorter than asked for falls back on its outermost class.
        final Class<?> caller = stack[Math.min(CALLER_BASE + callerOffset, stack.length - 1)];
        final ClassLoader result = STRATEGY.getClassLoader(caller);
        return result == null ? ClassLoader.getSystemClassLoader() : result;
    }

    /**
     * Picks the more specific of the caller's loader and the thread's context loader: the context
     * loader when it is a descendant of the caller's, the caller's loader otherwise.
     */
    private static final class DefaultClassLoadStrategy implements IClassLoadStrategy {
        @Override
        public ClassLoader getClassLoader(Class<?> clazz) {
            final ClassLoader callerLoader = clazz.getClassLoader();
            final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (callerLoader == null) {
                return contextLoader;
            }
            for (ClassLoader loader = contextLoader; loader != null; loader = loader.getParent()) {
                if (loader == callerLoader) {
                    return contextLoader;
                }
            }
            return callerLoader;
        }
    }

    /**
     * Exposes the protected class context of {@link SecurityManager}; it is never installed.
     */
    private static final class CallerResolver extends SecurityManager {
        @Override
        protected Class<?>[] getClassContext() {
            return super.getClassContext();
        }
    }
}
