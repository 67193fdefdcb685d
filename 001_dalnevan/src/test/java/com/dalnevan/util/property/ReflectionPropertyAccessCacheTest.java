/*
 * Tests how ReflectionPropertyAccessCache finds the method or field behind a property name, given
 * an argument type and a class or an instance. The anonymous subclass replaces the invoker and
 * accessor builders with proxies that hand back the reflected member, so found can print
 * Class.member for whatever the look-up chose. Read and write look-ups cover getters, is-getters,
 * indexed accessors, plain methods on maps and lists, and a private static setter. Strict look-ups
 * match methods by exact name with boxed or primitive arguments, and find fields declared in the
 * superclass.
 */
package com.dalnevan.util.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * The look-up rules that property access rests on. The reflection accessors are checked by the
 * licence, so the builders are overridden, as NativePropertyAccessCache does, to show what is found.
 */
public class ReflectionPropertyAccessCacheTest {

    /**
     * Parent holds a private static field and a private instance field, which are reached only
     * through Bean in the field look-ups.
     */
    public static class Parent {
        private static String shared;
        private int hidden;
    }

    public static class Bean extends Parent {
        public String getName() { return null; }
        public void setName(String name) { }
        public boolean isActive() { return false; }
        public String getItem(int index) { return null; }
        public void setItem(int index, String value) { }
        private static void setCode(String code) { }
        public long max(long a, long b) { return 0; }
    }

    /** Shows the member behind each invoker or accessor built. */
    private static final ReflectionPropertyAccessCache CACHE = new ReflectionPropertyAccessCache() {
        // The proxy answers getParameterTypes with the method's real parameter types, and any
        // other call, getMethod included, with the method itself.
        @Override
        protected IMethodInvoker buildMethodInvoker(final Method m) {
            return (IMethodInvoker) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMethodInvoker.class},
                    (proxy, method, args) -> "getParameterTypes".equals(method.getName()) ? m.getParameterTypes() : m);
        }

        @Override
        protected IFieldAccessor buildFieldAccessor(final Field f) {
            // The accessor proxy answers every call with the field, so getField returns it.
            return (IFieldAccessor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IFieldAccessor.class},
                    (proxy, method, args) -> f);
        }
    };

    /**
     * A null look-up result stays null; otherwise the member is shown as the simple name of its
     * declaring class, a dot, and the member's name.
     */
    private static String found(Object invokerOrAccessor) {
        if (invokerOrAccessor == null) {
            return null;
        }
        final Member member = invokerOrAccessor instanceof IMethodInvoker ? ((IMethodInvoker) invokerOrAccessor).getMethod()
                : ((IFieldAccessor) invokerOrAccessor).getField();
        return member.getDeclaringClass().getSimpleName() + '.' + member.getName();
    }

    @Test
    public void readersAndWritersByNameAndArgument() {
        // Void.class as the argument type means no index: name finds getName, and active finds the
        // boolean isActive, looked up here from an instance.
        assertEquals("Bean.getName", found(CACHE.getReadMethod(Bean.class, "name", Void.class)));
        assertEquals("Bean.isActive", found(CACHE.getReadMethod(new Bean(), "active", Void.class)));
        // An Integer argument picks the indexed getItem(int); on HashMap the name get is taken as
        // the method itself, with a String key.
        assertEquals("Bean.getItem", found(CACHE.getReadMethod(Bean.class, "item", Integer.class)));
        assertEquals("HashMap.get", found(CACHE.getReadMethod(HashMap.class, "get", String.class)));
        // Neither the missing name nor size without an argument is found on these classes.
        assertNull(CACHE.getReadMethod(Bean.class, "missing", Void.class));
        assertNull(CACHE.getReadMethod(HashMap.class, "size", Void.class));

        assertEquals("Bean.setName", found(CACHE.getWriteMethod(Bean.class, "name", Void.class)));
        // The private static setCode is still found as the writer for code.
        assertEquals("Bean.setCode", found(CACHE.getWriteMethod(Bean.class, "code", Void.class)));
        assertEquals("ArrayList.set", found(CACHE.getWriteMethod(ArrayList.class, "set", Integer.class)));
        // For the indexed writer setItem(int, String), the reported parameter type is the value's,
        // String, not the index's.
        assertEquals(String.class, CACHE.getWriteMethodParamType(Bean.class, "item", Integer.class));
        // Two look-ups with the same key return the same object, so the proxy built the first time
        // is reused rather than rebuilt.
        assertSame(CACHE.getWriteMethod(Bean.class, "item", Integer.class), CACHE.getWriteMethod(Bean.class, "item", Integer.class));
    }

    @Test
    public void strictMethodsAndFields() {
        // Strict look-up accepts a boxed Long or a primitive long for max(long, long), but a
        // String argument matches nothing.
        assertEquals("Bean.max", found(CACHE.getStrictMethod(Bean.class, "max", Long.class, Long.class)));
        assertEquals("Bean.max", found(CACHE.getStrictMethod(Bean.class, "max", long.class, Long.class)));
        assertNull(CACHE.getStrictMethod(Bean.class, "max", String.class, Long.class));
        // A strict name is the method's own name, so getName with Void finds the no-argument
        // getter.
        assertEquals("Bean.getName", found(CACHE.getStrictMethod(Bean.class, "getName", Void.class)));
        // getItem's parameter type is reported as the primitive int even though Integer was given.
        assertEquals(Integer.TYPE, CACHE.getStrictMethodParamType(Bean.class, "getItem", Integer.class));

        // Fields declared in the superclass are found whether private or static, from the class or
        // from an instance; an unknown name gives null.
        assertEquals("Parent.hidden", found(CACHE.getStrictField(Bean.class, "hidden")));
        assertEquals("Parent.shared", found(CACHE.getStrictField(new Bean(), "shared")));
        assertNull(CACHE.getStrictField(Bean.class, "missing"));
    }
}
