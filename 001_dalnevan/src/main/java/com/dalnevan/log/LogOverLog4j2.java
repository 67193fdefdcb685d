package com.dalnevan.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging implementation wrapping {@code log4j2} logging implementation.
 * Logging is done using org.apache.logging.log4j.
 * Note that this class may not be assumed to be existing at runtime (e.g. if log4j2 is not on classpath), <b>consider the JVM verifier when modifying this class</b>.
 * 
 * @see LogManager
 */
class LogOverLog4j2 extends LogFactory implements Log {

	private final Logger log4jlogger;
	private final String name;

	/**
	 * Default, no parameters constructor, used by {@link LogFactory#initLogFactory()}.<br>
	 * Logs which log factory is used.
	 */
	LogOverLog4j2() {
		// Getting the right logger.
		this.log4jlogger = LogManager.getLogger(getClass());
		// name is set after the logger and before info() below, which depends on the logger being
		// ready.
		this.name = getClass().getName();
		info("Using log4j Log Factory.");
	}

	/**
	 * Initialises with the given {@link Logger} and name.
	 * 
	 * @param logger A {@link Logger}, not <code>null</code>.
	 */
	LogOverLog4j2(Logger logger, String name) {
		this.log4jlogger = logger;
		this.name = name;
	}

	@Override
	protected LogOverLog4j2 createLogger(Class<?> clazz) {
		// LogManager receives the class itself, while getName() returns the stored class name.
		return new LogOverLog4j2(LogManager.getLogger(clazz), clazz.getName());
	}

	@Override
	protected LogOverLog4j2 createLogger(String name) {
		return new LogOverLog4j2(LogManager.getLogger(name), name);
	}

	@Override
	public boolean isTraceEnabled() {
		// Level checks use log4j2's isEnabled with the matching Level constant; FATAL is native to
		// log4j2.
		return this.log4jlogger.isEnabled(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled() {
		return this.log4jlogger.isEnabled(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return this.log4jlogger.isEnabled(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return this.log4jlogger.isEnabled(Level.WARN);
	}

	@Override
	public boolean isErrorEnabled() {
		return this.log4jlogger.isEnabled(Level.ERROR);
	}

	@Override
	public boolean isFatalEnabled() {
		return this.log4jlogger.isEnabled(Level.FATAL);
	}

	@Override
	public void trace(final String msg) {
		// No level check here; log4j2 filters the message itself.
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
		// Fatal goes straight to log4j2's fatal level, so no "[FATAL] " prefix is added.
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
