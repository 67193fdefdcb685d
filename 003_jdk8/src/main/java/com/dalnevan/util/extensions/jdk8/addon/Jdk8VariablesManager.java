package com.dalnevan.util.extensions.jdk8.addon;

import com.dalnevan.mrules.addon.DefaultVariablesManager;
import com.dalnevan.mrules.addon.IAddonsManager;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.UtilsException;

import java.time.LocalDateTime;
import java.time.temporal.TemporalAccessor;

/**
 * Specific implementations for JDK 8 {@link Jdk8Date}, {@link Jdk8DateTime}, {@link Jdk8Time} and {@link Jdk8Now} accessors.
 * These accessors return a {@link TemporalAccessor} when the variable type is one, and fall back to the default behaviour otherwise.
 */

public class Jdk8VariablesManager implements IAddonsManager {

    /**
     * The unregister calls run before any register call, so these accessors replace whatever
     * addons were already registered under the same implementation ids.
     */
    @Override
    public void registerAddons() throws MConfigurationException, MRuleInternalException {
        Jdk8Date jdk8Date = new Jdk8Date();
        Jdk8DateTime jdk8DateTime = new Jdk8DateTime();
        Jdk8Time jdk8Time = new Jdk8Time();
        Jdk8Now jdk8Now = new Jdk8Now();

        // Unregister existing addons with the same ids first
        MAddonsFinder.unregisterAddon(jdk8Date.getImplementationId());
        MAddonsFinder.unregisterAddon(jdk8DateTime.getImplementationId());
        MAddonsFinder.unregisterAddon(jdk8Time.getImplementationId());
        MAddonsFinder.unregisterAddon(jdk8Now.getImplementationId());

        // Register
        MAddonsFinder.registerAddon(jdk8Date);
        MAddonsFinder.registerAddon(jdk8DateTime);
        MAddonsFinder.registerAddon(jdk8Time);
        MAddonsFinder.registerAddon(jdk8Now);
    }

    /**
     * Returns the current value as the variable's temporal type, or null when that type is not a
     * TemporalAccessor or cannot be built, so callers fall back to the default value.
     */
    private static TemporalAccessor getTemporal(IExecutionContext ctxt, DefaultVariablesManager.AbstractVariableAccessor v) throws MAccessorException {

        Class<?> tclass = null;
        if (v.getType(ctxt) != null && TemporalAccessor.class.isAssignableFrom(v.getType(ctxt))) {
            tclass = v.getType(ctxt);
        }
        // Checked after the variable's own type, so a temporal collection element type takes
        // precedence when both match.
        if (v.getGenericCollectionType(ctxt) != null && TemporalAccessor.class.isAssignableFrom(v.getGenericCollectionType(ctxt))) {
            tclass = v.getGenericCollectionType(ctxt);
        }

        if (tclass != null) {
            // Try to get the actual temporal
            try {
                // Static now() is tried first; types without it are built from the current
                // LocalDateTime through their static from(TemporalAccessor).
                return (TemporalAccessor)MBeanUtils.staticCall(tclass, "now");
            }
            catch (UtilsException e) {
                // Object not containing the "now()" method
            }
            try {
                return (TemporalAccessor)MBeanUtils.staticCall(tclass, "from", new Class[]{TemporalAccessor.class}, new Object[]{LocalDateTime.now()});
            }
            catch (UtilsException e) {
                // Object not containing the "from(TemporalAccessor)" method
            }
        }
        // Null when neither factory worked or no temporal type was declared.
        return null;
    }

    /**
     * JDK 8 implementation of the date variable.
     */
    public static class Jdk8Date extends DefaultVariablesManager.Date {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getVarValue(IExecutionContext ctxt) throws MAccessorException {
            TemporalAccessor t = getTemporal(ctxt, this);
            return t == null ? super.getVarValue(ctxt) : t;
        }
    }

    /**
     * JDK 8 implementation of the date-time variable.
     */
    public static class Jdk8DateTime extends DefaultVariablesManager.DateTime {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getVarValue(IExecutionContext ctxt) throws MAccessorException {
            TemporalAccessor t = getTemporal(ctxt, this);
            return t == null ? super.getVarValue(ctxt) : t;
        }
    }

    /**
     * JDK 8 implementation of the time variable.
     */
    public static class Jdk8Time extends DefaultVariablesManager.Time {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getVarValue(IExecutionContext ctxt) throws MAccessorException {
            TemporalAccessor t = getTemporal(ctxt, this);
            return t == null ? super.getVarValue(ctxt) : t;
        }
    }

    /**
     * Implementation for '#NOW' variable
     */
    public static class Jdk8Now extends Jdk8DateTime {

        private static final long serialVersionUID = 1L;

        /**
         * Same value logic as the date-time accessor, registered under a separate id.
         */
        @Override
        public String getImplementationId() {
            return "#NOW";
        }
    }
}
