package com.dalnevan.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Logging implementation wrapping {@code SLF4J} logging implementation.
 * Note that this class may not be assumed to be existing at runtime (e.g. if slf4j is not on classpath), <b>consider the JVM verifier when modifying this class</b>.
 * 
 * @see LoggerFactory
 * @see Marker
 */
class LogOverSlf4j extends LogFactory implements Log {

	/** Holder for the SLF4J markers, initialised on first use. */
	public static final class MarkerHolder {
		/** A constant representing the {@code FATAL} level as an SLF4J marker. */
		public static final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

		/**
		 * The holder is a separate class, so MarkerFactory is first called when FATAL_MARKER is
		 * first read, not when LogOverSlf4j loads.
		 */
		private MarkerHolder() {}
	}

	private final Logger slflogger;
	private final String name;

	/**
	 * Default, no parameters constructor, used by {@link LogFactory#initLogFactory()}.<br>
	 * Logs which log factory is used.
	 */
	LogOverSlf4j() {
		// Getting the right logger.
		this.slflogger = LoggerFactory.getLogger(getClass());
		// name is set after the logger and before info() below, which logs through slflogger.
		this.name = getClass().getName();
		info("Using slf4j Log Factory.");
	}

	/**
	 * Initialises with the given {@link Logger} and name.
	 * 
	 * @param logger A {@link Logger}, not <code>null</code>.
	 */
	LogOverSlf4j(Logger logger, String name) {
		this.slflogger = logger;
		this.name = name;
	}

	@Override
	protected LogOverSlf4j createLogger(Class<?> clazz) {
		// The logger is obtained by class, while getName() returns the stored class name.
		return new LogOverSlf4j(LoggerFactory.getLogger(clazz), clazz.getName());
	}

	@Override
	protected LogOverSlf4j createLogger(String name) {
		return new LogOverSlf4j(LoggerFactory.getLogger(name), name);
	}

	@Override
	public boolean isTraceEnabled() {
		return this.slflogger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return this.slflogger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return this.slflogger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return this.slflogger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return this.slflogger.isErrorEnabled();
	}

	@Override
	public boolean isFatalEnabled() {
		// SLF4J has no fatal level. Fatal is error-level logging carrying the FATAL marker, and
		// this asks whether error is enabled for that marker.
		return this.slflogger.isErrorEnabled(MarkerHolder.FATAL_MARKER);
	}

	@Override
	public void trace(final String msg) {
		// No level check here; SLF4J filters the message itself.
		this.slflogger.trace(msg);
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		this.slflogger.trace(msg, t);
	}

	@Override
	public void debug(final String msg) {
		this.slflogger.debug(msg);
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		this.slflogger.debug(msg, t);
	}

	@Override
	public void info(final String msg) {
		this.slflogger.info(msg);
	}

	@Override
	public void info(final String msg, final Throwable t) {
		this.slflogger.info(msg, t);
	}

	@Override
	public void warn(final String msg) {
		this.slflogger.warn(msg);
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		this.slflogger.warn(msg, t);
	}

	@Override
	public void error(final String msg) {
		this.slflogger.error(msg);
	}

	@Override
	public void error(final String msg, final Throwable t) {
		this.slflogger.error(msg, t);
	}

	@Override
	public void fatal(final String msg) {
		// The level check runs before concatenation, so a disabled error level costs no string
		// building.
		if (this.slflogger.isErrorEnabled()) {
			// The FATAL_LEVEL text prefix keeps fatal entries recognisable even where the output
			// does not show markers.
			this.slflogger.error(MarkerHolder.FATAL_MARKER, FATAL_LEVEL + msg);
		}
	}

	@Override
	public void fatal(final String msg, final Throwable t) {
		if (this.slflogger.isErrorEnabled()) {
			this.slflogger.error(MarkerHolder.FATAL_MARKER, FATAL_LEVEL + msg, t);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}
}
