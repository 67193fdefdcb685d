package com.dalnevan.log;

import org.tinylog.Level;
import org.tinylog.configuration.Configuration;
import org.tinylog.format.AdvancedMessageFormatter;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.LoggingProvider;
import org.tinylog.provider.ProviderRegistry;

/**
 * Logging implementation wrapping {@code tinylog} logging implementation.
 * Logging is done using tinylog library.
 * Note that this class may not be assumed to be existing at runtime (e.g. if tinylog is not on classpath), <b>consider the JVM verifier when modifying this class</b>.
 * 
 * @see ProviderRegistry
 */
class LogOverTinylog extends LogFactory implements Log {

	/** Stack-frame depth passed to tinylog. */
	private static final int STACKTRACE_DEPTH = 2;
	/** A {@link MessageFormatter} from tinylog, to format messages in the configured locale. */
	private static final MessageFormatter formatter = new AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled());
	/** A {@link LoggingProvider} accessed via tinylog {@link ProviderRegistry}. */
	private static final LoggingProvider provider = ProviderRegistry.getLoggingProvider();
	// Constants for levels to avoid calculating isEnabled too much.
	private static final boolean MINIMUM_LEVEL_COVERS_TRACE = isCoveredByMinimumLevel(Level.TRACE);
	/**
	 * Static fields initialise in textual order. provider must stay declared above these flags,
	 * because isCoveredByMinimumLevel() reads it and would otherwise see null. The flags are
	 * computed once at class load, so later changes to the minimum level are not seen.
	 */
	private static final boolean MINIMUM_LEVEL_COVERS_DEBUG = isCoveredByMinimumLevel(Level.DEBUG);
	private static final boolean MINIMUM_LEVEL_COVERS_INFO = isCoveredByMinimumLevel(Level.INFO);
	private static final boolean MINIMUM_LEVEL_COVERS_WARN = isCoveredByMinimumLevel(Level.WARN);
	private static final boolean MINIMUM_LEVEL_COVERS_ERROR = isCoveredByMinimumLevel(Level.ERROR);

	private final String name;

	/**
	 * Default, no parameters constructor, used by {@link LogFactory#initLogFactory()}.<br>
	 * Logs which log factory is used.
	 */
	LogOverTinylog() {
		// Only name is needed here; tinylog is reached through the static provider. name must be
		// set before info(), which embeds it in the message.
		this.name = getClass().getName();
		info("Using tinylog Log Factory.");
	}
	
	LogOverTinylog(String name) {
		this.name = name;
	}

	@Override
	protected LogOverTinylog createLogger(Class<?> clazz) {
		return new LogOverTinylog(clazz.getName());
	}

	@Override
	protected LogOverTinylog createLogger(String name) {
		return new LogOverTinylog(name);
	}

	@Override
	public boolean isTraceEnabled() {
		// The cached flag skips the provider call when the minimum level already excludes trace.
		if (MINIMUM_LEVEL_COVERS_TRACE && provider.isEnabled(STACKTRACE_DEPTH, null, Level.TRACE)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDebugEnabled() {
		if (MINIMUM_LEVEL_COVERS_DEBUG && provider.isEnabled(STACKTRACE_DEPTH, null, Level.DEBUG)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isInfoEnabled() {
		if (MINIMUM_LEVEL_COVERS_INFO && provider.isEnabled(STACKTRACE_DEPTH, null, Level.INFO)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isWarnEnabled() {
		if (MINIMUM_LEVEL_COVERS_WARN && provider.isEnabled(STACKTRACE_DEPTH, null, Level.WARN)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isErrorEnabled() {
		if (MINIMUM_LEVEL_COVERS_ERROR && provider.isEnabled(STACKTRACE_DEPTH, null, Level.ERROR)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isFatalEnabled() {
		// There is no fatal level in tinylog. Considering this is equivalent to error.
		return isErrorEnabled();
	}

	@Override
	public void trace(final String msg) {
		// STACKTRACE_DEPTH is tied to how deeply the provider call is nested under the caller.
		// Moving this call into a helper would change which frame tinylog attributes the entry to.
		provider.log(STACKTRACE_DEPTH, null, Level.TRACE, null, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		// The message becomes "[name] msg", for example name "a.B" and msg "x" give "[a.B] x". The
		// (Object[]) cast passes null as the argument array itself, meaning no arguments.
		provider.log(STACKTRACE_DEPTH, null, Level.TRACE, t, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void debug(final String msg) {
		provider.log(STACKTRACE_DEPTH, null, Level.DEBUG, null, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		provider.log(STACKTRACE_DEPTH, null, Level.DEBUG, t, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void info(final String msg) {
		provider.log(STACKTRACE_DEPTH, null, Level.INFO, null, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void info(final String msg, final Throwable t) {
		provider.log(STACKTRACE_DEPTH, null, Level.INFO, t, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void warn(final String msg) {
		provider.log(STACKTRACE_DEPTH, null, Level.WARN, null, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		provider.log(STACKTRACE_DEPTH, null, Level.WARN, t, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void error(final String msg) {
		provider.log(STACKTRACE_DEPTH, null, Level.ERROR, null, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void error(final String msg, final Throwable t) {
		provider.log(STACKTRACE_DEPTH, null, Level.ERROR, t, formatter, new StringBuilder("[").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void fatal(final String msg) {
		// Fatal logs at ERROR with an extra prefix, for example "[FATAL] [a.B] x".
		provider.log(STACKTRACE_DEPTH, null, Level.ERROR, null, formatter, new StringBuilder("[FATAL] [").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public void fatal(final String msg, final Throwable t) {
		provider.log(STACKTRACE_DEPTH, null, Level.ERROR, t, formatter, new StringBuilder("[FATAL] [").append(name).append("] ").append(msg).toString(), (Object[]) null);
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Calculates whether the minimum level is set lower than or equal to the given level. If so, return {@code true}.
	 * This check will avoid lots of calls to {@link LoggingProvider#isEnabled(int, String, Level)} in methods like {@link #isTraceEnabled()} as the parameters are static values.
	 * 
	 * @param level The {@link Level} to check if it can be covered.
	 * 
	 * @return <code>true</code> if the minimum level is lower than or equal to the given {@code level}, <code>false</code> otherwise.
	 * 
	 * @throws NullPointerException If level is <code>null</code>.
	 */
	private static boolean isCoveredByMinimumLevel(Level level) {
		// Compares enum ordinals, so lower means more verbose. With a minimum of INFO, TRACE and
		// DEBUG give false, while INFO, WARN and ERROR give true. A null tag means the untagged
		// minimum level.
		if (provider.getMinimumLevel(null).ordinal() <= level.ordinal()) {
			return true;
		} else {
			return false;
		}
	}
}
