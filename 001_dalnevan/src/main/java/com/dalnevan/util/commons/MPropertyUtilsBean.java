/*
 * Routes every Commons BeanUtils property read, write, type lookup and readability check either to
 * the stock PropertyUtilsBean logic or to an expression engine. Each public override first asks
 * isDyna: DynaBean instances go to the superclass, and any other bean has its property name
 * compiled by the compiler from ConfigDiscovery. The compiled expression is then evaluated against
 * a PropertySource that wraps the bean. Indexed and mapped overloads that take a separate index or
 * key fold it into the expression text first. Checked UtilsException failures are rethrown as
 * unchecked RuntimeUtilsException, so callers still only see the checked exceptions the superclass
 * signatures declare.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertySource;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

/**
 * DynaBeans are handled by the original PropertyUtilsBean implementation; all other beans are handled
 * through the configured property compiler.
 */
public class MPropertyUtilsBean extends PropertyUtilsBean {
    /**
     * Passed as the second argument to compile on every non-DynaBean call, so one instance parses
     * all its expressions the same way; false unless the one-argument constructor sets it.
     */
    private boolean useCommonBeanUtilsSyntax = false;

    public MPropertyUtilsBean() {
    }

    /**
     * Fixes the syntax flag for the whole life of this instance, because no setter exists for it.
     */
    public MPropertyUtilsBean(final boolean defaultUseCommonBeanUtilsSyntax) {
        this.useCommonBeanUtilsSyntax = defaultUseCommonBeanUtilsSyntax;
    }

    /**
     * Shared read path for all non-DynaBean getters. The name is compiled again on each call, so a
     * compile failure and a missing-property failure both surface here as the same
     * RuntimeUtilsException wrapping the UtilsException.
     */
    protected Object internalGet(final Object bean, final String name) {
        try {
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax)
                    .get(new PropertySource(bean));
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    /**
     * Same as the two-argument read, but the key is carried in the PropertySource next to the bean
     * instead of being written into the expression text.
     */
    protected Object internalGet(final Object bean, final String name, final Object key) {
        try {
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax)
                    .get(new PropertySource(bean, key));
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    /**
     * Shared write path for all non-DynaBean setters; the result of set is returned to the caller,
     * but every public setter in this class ignores it.
     */
    protected Object internalSet(final Object bean, final String name, final Object value) {
        try {
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax)
                    .set(new PropertySource(bean), value);
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    /**
     * Keyed write variant; the key travels in the PropertySource alongside the bean.
     */
    protected Object internalSet(final Object bean, final String name, final Object value, final Object key) {
        try {
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax)
                    .set(new PropertySource(bean, key), value);
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    /**
     * The single routing decision used by every override; a subclass can widen or narrow which
     * beans keep the stock BeanUtils behaviour by overriding it.
     */
    protected boolean isDyna(final Object bean) {
        return bean instanceof DynaBean;
    }

    @Override
    public Object getIndexedProperty(final Object bean, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getIndexedProperty(bean, name);
        }
        return internalGet(bean, name);
    }

    @Override
    public Object getIndexedProperty(final Object bean, final String name, final int index)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getIndexedProperty(bean, name, index);
        }
        // The int index is turned into bracket syntax before compiling, for example name "items"
        // and index 2 become the expression "items[2]".
        return internalGet(bean, name + '[' + index + ']');
    }

    @Override
    public Object getMappedProperty(final Object bean, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getMappedProperty(bean, name);
        }
        return internalGet(bean, name);
    }

    @Override
    public Object getMappedProperty(final Object bean, final String name, final String key)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getMappedProperty(bean, name, key);
        }
        // The key is written into parentheses, for example name "prices" and key "eur" become
        // "prices(eur)"; the key text is inserted as is, with no escaping.
        return internalGet(bean, name + '(' + key + ')');
    }

    @Override
    public Object getNestedProperty(final Object bean, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getNestedProperty(bean, name);
        }
        return internalGet(bean, name);
    }

    @Override
    public Object getProperty(final Object bean, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getProperty(bean, name);
        }
        return internalGet(bean, name);
    }

    @Override
    public Class<?> getPropertyType(final Object bean, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getPropertyType(bean, name);
        }
        try {
            // Unlike the get and set paths, getType receives the raw bean rather than a
            // PropertySource wrapper.
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax).getType(bean);
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    @Override
    public Object getSimpleProperty(final Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            return super.getSimpleProperty(bean, name);
        }
        return internalGet(bean, name);
    }

    @Override
    public boolean isReadable(final Object bean, final String name) {
        if (isDyna(bean)) {
            return super.isReadable(bean, name);
        }
        try {
            // Also passes the raw bean; a failed compile throws instead of returning false.
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax).isReadable(bean);
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    @Override
    public boolean isWriteable(final Object bean, final String name) {
        if (isDyna(bean)) {
            return super.isWriteable(bean, name);
        }
        try {
            return ConfigDiscovery.getPropertyCompiler().compile(name, useCommonBeanUtilsSyntax).isWriteable(bean);
        } catch (final UtilsException ue) {
            throw new RuntimeUtilsException(ue);
        }
    }

    @Override
    public void setIndexedProperty(
            final Object bean, final String name, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setIndexedProperty(bean, name, value);
            return;
        }
        internalSet(bean, name, value);
    }

    @Override
    public void setIndexedProperty(
            final Object bean, final String name, final int index, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setIndexedProperty(bean, name, index, value);
            return;
        }
        // Builds "name[index]" the same way as the indexed getter, so reads and writes resolve the
        // same element.
        internalSet(bean, name + '[' + index + ']', value);
    }

    @Override
    public void setMappedProperty(
            final Object bean, final String name, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setMappedProperty(bean, name, value);
            return;
        }
        internalSet(bean, name, value);
    }

    @Override
    public void setMappedProperty(
            final Object bean, final String name, final String key, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setMappedProperty(bean, name, key, value);
            return;
        }
        // Builds "name(key)" to match the mapped getter's expression form.
        internalSet(bean, name + '(' + key + ')', value);
    }

    @Override
    public void setNestedProperty(
            final Object bean, final String name, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setNestedProperty(bean, name, value);
            return;
        }
        internalSet(bean, name, value);
    }

    @Override
    public void setProperty(
            final Object bean, final String name, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setProperty(bean, name, value);
            return;
        }
        internalSet(bean, name, value);
    }

    @Override
    public void setSimpleProperty(
            final Object bean, final String name, final Object value
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (isDyna(bean)) {
            super.setSimpleProperty(bean, name, value);
            return;
        }
        internalSet(bean, name, value);
    }
}
