package com.dalnevan.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logging implementation wrapping {@code log4j} logging implementation.
 * Note that this class may not be assumed to be existing at runtime (e.g. if log4j is not on classpath), <b>consider the JVM verifier when modifying this class</b>.
 */
class LogOverLog4j extends LogFactory implements Log {

	private final Logger log4jlogger;
	private final String name;

	/**
	 * Default, no parameters constructor, used by {@link LogFactory#initLogFactory()}.<br>
	 * Logs which log factory is used.
	 */
	LogOverLog4j() {
		// Getting the right logger.
		this.log4jlogger = Logger.getLogger(getClass());
		// name must be set before info() below; the logger field is assigned above it.
		this.name = getClass().getName();
		info("Using log4j Log Factory.");
	}

	/**
	 * Initialises with the given {@link Logger} and name.
	 * 
	 * @param logger A {@link Logger}, not <code>null</code>.
	 */
	LogOverLog4j(Logger logger, String name) {
		this.log4jlogger = logger;
		this.name = name;
	}

	@Override
	protected LogOverLog4j createLogger(Class<?> clazz) {
		// getName() returns this stored class name, not a name read back from the log4j logger.
		return new LogOverLog4j(Logger.getLogger(clazz), clazz.getName());
	}

	@Override
	protected LogOverLog4j createLogger(String name) {
		return new LogOverLog4j(Logger.getLogger(name), name);
	}

	@Override
	public boolean isTraceEnabled() {
		// Each level maps one-to-one onto log4j's own Level constants, including FATAL.
		return this.log4jlogger.isEnabledFor(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled() {
		return this.log4jlogger.isEnabledFor(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return this.log4jlogger.isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return this.log4jlogger.isEnabledFor(Level.WARN);
	}

	@Override
	public boolean isErrorEnabled() {
		return this.log4jlogger.isEnabledFor(Level.ERROR);
	}

	@Override
	public boolean isFatalEnabled() {
		return this.log4jlogger.isEnabledFor(Level.FATAL);
	}

	@Override
	public void trace(final String msg) {
		// Log methods do no level check of their own; log4j filters the message.
		this.log4jlogger.trace(msg);
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		this.log4jlogger.trace(msg, t);
	}

	@Override
	public void debug(final String msg) {
		this.log4jlogger.debug(msg);
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		this.log4jlogger.debug(msg, t);
	}

	@Override
	public void info(final String msg) {
		this.log4jlogger.info(msg);
	}

	@Override
	public void info(final String msg, final Throwable t) {
		this.log4jlogger.info(msg, t);
	}

	@Override
	public void warn(final String msg) {
		this.log4jlogger.warn(msg);
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		this.log4jlogger.warn(msg, t);
	}

	@Override
	public void error(final String msg) {
		this.log4jlogger.error(msg);
	}

	@Override
	public void error(final String msg, final Throwable t) {
		this.log4jlogger.error(msg, t);
	}

	@Override
	public void fatal(final String msg) {
		// log4j has a native fatal level, so no "[FATAL] " prefix is added here.
		this.log4jlogger.fatal(msg);
	}

	@Override
	public void fatal(final String msg, final Throwable t) {
		this.log4jlogger.fatal(msg, t);
	}

	@Override
	public String getName() {
		return this.name;
	}
}
