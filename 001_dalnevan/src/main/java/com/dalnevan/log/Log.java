package com.dalnevan.log;

/**
 * Logging abstraction layer, to make library classes independent from any specific logging implementation.<br>
 * A sub-class of this interface can only be instantiated from a sub-class of {@linkplain LogFactory}.
 */
public interface Log {

	/** Prefix added to messages logged at fatal level. */
	public static final String FATAL_LEVEL = "[FATAL] ";

	/** Check if trace level is enabled for this logger. */
    boolean isTraceEnabled();

    /** Check if debug level is enabled for this logger. */
    boolean isDebugEnabled();

    /** Check if info level is enabled for this logger. */
    boolean isInfoEnabled();

    /** Check if warn level is enabled for this logger. */
    boolean isWarnEnabled();

    /** Check if error level is enabled for this logger. */
    boolean isErrorEnabled();

    /** Check if fatal level is enabled for this logger. */
    boolean isFatalEnabled();

    /** Trace level logging with message. */
    void trace(String message);

    /** Trace level logging with message and exception. */
    void trace(String message, Throwable t);

    /** Debug level logging with message. */
    void debug(String message);

    /** Debug level logging with message and exception. */
    void debug(String message, Throwable t);

    /** Info level logging with message. */
    void info(String message);

    /** Info level logging with message and exception. */
    void info(String message, Throwable t);

    /** Warn level logging with message. */
    void warn(String message);

    /** Warn level logging with message and exception. */
    void warn(String message, Throwable t);

    /** Error level logging with message. */
    void error(String message);

    /** Error level logging with message and exception. */
    void error(String message, Throwable t);

    /** Fatal error level logging with message. */
    void fatal(String message);

    /** Fatal error level logging with message and exception. */
    void fatal(String message, Throwable t);

    /** Get the name of the used Logger. */
    String getName();

}
