/*
 * Adapts java.util.logging to the Log interface and also acts as the fallback LogFactory. The
 * no-argument instance is the factory and creates named DefaultLog instances through createLogger.
 * Each level maps to a java.util.logging Level: trace to FINEST, debug to FINE, info to INFO, warn
 * to WARNING, and error and fatal to SEVERE. Every write first checks the level, then builds a
 * LogRecord, stamps the logger name as source class and passes the record to the wrapped Logger.
 */
package com.dalnevan.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Default logging implementation.<br>
 * Logging is done using {@link java.util.logging}.
 * 
 */
class DefaultLog extends LogFactory implements Log {

	/**
	 * Wrapped Logger; every level check and every write goes through it.
	 */
	private final Logger jlogger;
	/**
	 * Returned by getName and written as the source class of every record.
	 */
	private final String name;

	/**
	 * Default constructor, used by {@link LogFactory#initLogFactory()}.<br>
	 * Logs which log factory is used.
	 */
	DefaultLog() {
		this.jlogger = Logger.getLogger(this.getClass().getName());
		this.name = this.getClass().getName();
		// Must follow both assignments, because info reads jlogger and setCaller reads name;
		// called earlier it would hit a null field.
		info("Using Default java.util.logging Log Factory.");
	}

	/**
	 * Initialises with the given name.
	 * 
	 * @param name A {@link String} representing the name of the logger.
	 */
	DefaultLog(String name) {
		// Logger.getLogger returns the same Logger for the same name, so DefaultLog instances
		// sharing a name share its level and handlers.
		this.jlogger = Logger.getLogger(name);
		this.name = name;
	}

	@Override
	protected DefaultLog createLogger(Class<?> clazz) {
		// Names a class logger by its fully qualified name, e.g. com.dalnevan.log.LogFactory; a
		// null clazz throws NullPointerException here.
		return createLogger(clazz.getName());
	}

	@Override
	protected DefaultLog createLogger(String name) {
		return new DefaultLog(name);
	}

	@Override
	public boolean isTraceEnabled() {
		return this.jlogger.isLoggable(Level.FINEST);
	}

	@Override
	public boolean isDebugEnabled() {
		return this.jlogger.isLoggable(Level.FINE);
	}

	@Override
	public boolean isInfoEnabled() {
		return this.jlogger.isLoggable(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return this.jlogger.isLoggable(Level.WARNING);
	}

	@Override
	public boolean isErrorEnabled() {
		return this.jlogger.isLoggable(Level.SEVERE);
	}

	@Override
	public boolean isFatalEnabled() {
		// Checks the same level as isErrorEnabled, so fatal cannot be turned on or off apart from
		// error.
		return this.jlogger.isLoggable(Level.SEVERE);
	}

	@Override
	public void trace(final String msg) {
		if (this.isTraceEnabled()) {
			final LogRecord record = new LogRecord(Level.FINEST, msg);
			// Setting the source class stops handlers from inferring it from the call stack and
			// reports the logger name instead.
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		if (this.isTraceEnabled()) {
			final LogRecord record = new LogRecord(Level.FINEST, msg);
			// A null t is accepted and leaves the record without a throwable.
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void debug(final String msg) {
		if (this.isDebugEnabled()) {
			final LogRecord record = new LogRecord(Level.FINE, msg);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		if (this.isDebugEnabled()) {
			final LogRecord record = new LogRecord(Level.FINE, msg);
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void info(final String msg) {
		if (this.isInfoEnabled()) {
			final LogRecord record = new LogRecord(Level.INFO, msg);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void info(final String msg, final Throwable t) {
		if (this.isInfoEnabled()) {
			final LogRecord record = new LogRecord(Level.INFO, msg);
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void warn(final String msg) {
		if (this.isWarnEnabled()) {
			final LogRecord record = new LogRecord(Level.WARNING, msg);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		if (this.isWarnEnabled()) {
			final LogRecord record = new LogRecord(Level.WARNING, msg);
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void error(final String msg) {
		if (this.isErrorEnabled()) {
			final LogRecord record = new LogRecord(Level.SEVERE, msg);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void error(final String msg, final Throwable t) {
		if (this.isErrorEnabled()) {
			final LogRecord record = new LogRecord(Level.SEVERE, msg);
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void fatal(final String msg) {
		if (this.jlogger.isLoggable(Level.SEVERE)) {
			// Fatal is told apart from error only by the FATAL_LEVEL prefix.
			final LogRecord record = new LogRecord(Level.SEVERE, FATAL_LEVEL + msg);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public void fatal(final String msg, final Throwable t) {
		if (this.jlogger.isLoggable(Level.SEVERE)) {
			// For example, fatal("disk full", t) writes a SEVERE record with message "[FATAL] disk
			// full" and t attached.
			final LogRecord record = new LogRecord(Level.SEVERE, FATAL_LEVEL + msg);
			record.setThrown(t);
			this.setCaller(record);
			this.jlogger.log(record);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	/** Sets the source class for the specified {@link LogRecord}. */
	private void setCaller(final LogRecord r) {
		// Only the class name is set; the source method name is not filled in.
		r.setSourceClassName(this.name);
	}
}
