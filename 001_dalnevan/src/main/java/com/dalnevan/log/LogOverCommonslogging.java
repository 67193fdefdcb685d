/*
 * Adapts Apache Commons Logging to this package's Log type, acting both as the logger factory and
 * as the loggers it builds. An instance built with no arguments serves as the factory and wraps a
 * commons logger for its own class. Its createLogger overloads then build new instances, each
 * wrapping a commons logger for a given class or name. Every level check and logging call passes
 * straight to the wrapped commons logger.
 */
package com.dalnevan.log;

class LogOverCommonslogging extends LogFactory implements Log {

    private final org.apache.commons.logging.Log cllogger;
    private final String name;

    /**
     * getClass() gives the runtime class, so a subclass would be named and logged under its own
     * class rather than this one.
     */
    LogOverCommonslogging() {
        cllogger = org.apache.commons.logging.LogFactory.getLog(getClass());
        name = getClass().getName();
        // Has to run after cllogger is assigned, because info writes through it; before that the
        // field is still null.
        info("Using commons logging Log Factory.");
    }

    /**
     * Stores the logger and name exactly as given, with no null check; both createLogger overloads
     * build loggers through this constructor.
     */
    LogOverCommonslogging(org.apache.commons.logging.Log logger, String name) {
        cllogger = logger;
        this.name = name;
    }

    @Override
    protected LogOverCommonslogging createLogger(Class<?> clazz) {
        return new LogOverCommonslogging(org.apache.commons.logging.LogFactory.getLog(clazz), clazz.getName());
    }

    @Override
    protected LogOverCommonslogging createLogger(String loggerName) {
        return new LogOverCommonslogging(org.apache.commons.logging.LogFactory.getLog(loggerName), loggerName);
    }

    @Override
    public boolean isDebugEnabled() {
        return cllogger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return cllogger.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return cllogger.isFatalEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return cllogger.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return cllogger.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return cllogger.isWarnEnabled();
    }

    @Override
    public void trace(String message) {
        cllogger.trace(message);
    }

    @Override
    public void trace(String message, Throwable t) {
        cllogger.trace(message, t);
    }

    @Override
    public void debug(String message) {
        cllogger.debug(message);
    }

    @Override
    public void debug(String message, Throwable t) {
        cllogger.debug(message, t);
    }

    @Override
    public void info(String message) {
        cllogger.info(message);
    }

    @Override
    public void info(String message, Throwable t) {
        cllogger.info(message, t);
    }

    @Override
    public void warn(String message) {
        cllogger.warn(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        cllogger.warn(message, t);
    }

    @Override
    public void error(String message) {
        cllogger.error(message);
    }

    @Override
    public void error(String message, Throwable t) {
        cllogger.error(message, t);
    }

    @Override
    public void fatal(String message) {
        cllogger.fatal(message);
    }

    @Override
    public void fatal(String message, Throwable t) {
        cllogger.fatal(message, t);
    }

    /**
     * Returns the name kept at creation rather than asking the commons logger for it.
     */
    @Override
    public String getName() {
        return name;
    }
}
