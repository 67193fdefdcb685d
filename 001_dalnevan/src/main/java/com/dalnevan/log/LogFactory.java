package com.dalnevan.log;

import com.dalnevan.util.classloader.ResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Simple Log abstraction Factory factory for applications to be independent from any specific implementation.<br>
 * Library classes should use {@link LogFactory#getLog(Class)} to create logs.
 */
public abstract class LogFactory {

	/**
	 * LF is only assigned once initLogFactory() returns, so until then it is null. Code that runs
	 * during that call, including a chosen factory's constructor, must not call getLog().
	 */
	private static final LogFactory LF = initLogFactory();

	/**
	 * Creates a new {@link Log} with the name of the specified {@link Class}.
	 * 
	 * @param clazz A {@link Class}, not <code>null</code>.
	 * 
	 * @return A {@link Log} for the given class.
	 * 
	 * @throws NullPointerException If clazz is <code>null</code>.
	 */
	public static Log getLog(Class<?> clazz) {
		return LF.createLogger(clazz);
	}

	/**
	 * Creates a new {@link Log} with the given name.
	 * 
	 * @return A {@link Log} with the given name.
	 * 
	 * @throws NullPointerException If name is <code>null</code>.
	 */
	public static Log getLog(String name) {
		return LF.createLogger(name);
	}

	/**
	 * Initialises the correct subclass of this factory.
	 * First, checks if System property {@code mrules.log.factory} has been defined, if so instantiates it.
	 * Then, checks if a file {@code mrules-log-factory.properties} has been defined using the {@link ResourceLoader}, if so instantiates the logger of the key {@code mrules.log.factory}.
	 * Finally, if properties not set, checks if {@code SLF4J} is found on classpath, else if {@code commons logging} is found, else if {@code log4j2} is found, else if {@code log4j} is found, else if {@code tinylog} is found, else instantiates {@code java.util.logging}.
	 * If properties were read but not set correctly, warnings are logged at the end of initialisation.
	 * 
	 * @return A subclass of this factory.
	 * 
	 * @see LogOverSlf4j
	 * @see LogOverLog4j
	 * @see DefaultLog
	 * @see ResourceLoader
	 */
	private static LogFactory initLogFactory() {
		// messages and causes are parallel lists. Each warning at index i is logged with the cause
		// at index i, so every add to one list needs a matching add to the other.
		List<String> messages = new ArrayList<>(2);
		List<Throwable> causes = new ArrayList<>(2);
		String logFactoryClassname;
		InputStream is;
		LogFactory lf;
		Log log;

		// check system properties
		if ((logFactoryClassname = System.getProperty("mrules.log.factory")) != null) {
			// The system property has priority. If instantiation succeeds, this method returns
			// here and the properties file is never opened.
			try { // use the class name to initialise the logger factory
				// The class must extend LogFactory and have a no-argument constructor reachable
				// from this package. Catching Throwable turns a missing class, a failed cast or a
				// throwing constructor into a warning, and detection continues.
				return (LogFactory) Class.forName(logFactoryClassname).newInstance();
			} catch (Throwable t) {
				messages.add("System property 'mrules.log.factory' has been found with value '" + logFactoryClassname + "' but it does not contain the full name of a 'com.dalnevan.log.LogFactory' implementation or this implementation can not be used.");
				causes.add(t);
			}
		}
		// check configuration file
		if ((is = ResourceLoader.getResourceAsStream("mrules-log-factory.properties")) != null) {
			try (InputStream in = is) {
				// read properties file, then close it
				final Properties properties = new Properties();
				properties.load(in);

				logFactoryClassname = properties.getProperty("mrules.log.factory");
			} catch (Throwable t) {
				messages.add("File 'mrules-log-factory.properties' found but it could not be read.");
				causes.add(t);
			}

			if (logFactoryClassname != null) {
				try {
					// use the class name defined in the properties file
					return (LogFactory) Class.forName(logFactoryClassname).newInstance();
				} catch (Throwable t) {
					messages.add("Configuration key 'mrules.log.factory' has been found in file 'mrules-log-factory.properties' with value '" + logFactoryClassname + "' but it does not contain the full name of a 'com.dalnevan.log.LogFactory' implementation.");
					causes.add(t);
				}
			} else {
				messages.add("File 'mrules-log-factory.properties' found but it does not contain the 'mrules.log.factory' configuration key.");
				// A null cause keeps the two lists the same length for this message, which has no
				// exception.
				causes.add(null);
			}
		}

		// Checking in the order slf4j, commons logging, log4j2, log4j then tinylog.
		if (checkSlf4j()) {
			// The order of these checks is the priority. Each wrapper is constructed only after
			// its library check passes, so its library classes are needed only when present.
			lf = new LogOverSlf4j();
		} else if (checkCommonslogging()) {
			lf = new LogOverCommonslogging();
		} else if (checkLog4j2()) {
			lf = new LogOverLog4j2();
		} else if (checkLog4j()) {
			lf = new LogOverLog4j();
		} else if (checkTinylog()) {
			lf = new LogOverTinylog();
		} else {
			// Log factory based on the default logging.
			lf = new DefaultLog();
		}

		// Things happened. Log them.
		if (!messages.isEmpty()) {
			// The factory is called directly because LF is still unassigned here. Warnings are
			// emitted only now because no logger exists earlier.
			log = lf.createLogger(LogFactory.class);
			for (int i = 0; i < messages.size(); i++) {
				log.warn(messages.get(i), causes.get(i));
			}
		}

		return lf;
	}

	/**
	 * Determines if {@code SLF4J} is present.
	 * 
	 * @return <code>true</code> if an implementation of {@code SLF4J} is found on classpath, <code>false</code> otherwise.
	 */
	private static boolean checkSlf4j() {
		try {
			// Need both classes to succeed.
			Class.forName("org.slf4j.Logger");
			// The API class alone is not enough. Without the binder class this returns false and
			// the next library is tried.
			Class.forName("org.slf4j.impl.StaticLoggerBinder");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Determines if {@code commons logging} is present.
	 * 
	 * @return <code>true</code> if an implementation of {@code commons logging} is found on classpath, <code>false</code> otherwise.
	 */
	private static boolean checkCommonslogging() {
		try {
			Class.forName("org.apache.commons.logging.LogFactory");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Determines if {@code log4j2} is present.
	 * 
	 * @return <code>true</code> if an implementation of {@code log4j2} is found on classpath, <code>false</code> otherwise.
	 */
	private static boolean checkLog4j2() {
		try {
			Class.forName("org.apache.logging.log4j.Logger");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Determines if {@code log4j} is present.
	 * 
	 * @return <code>true</code> if an implementation of {@code log4j} is found on classpath, <code>false</code> otherwise.
	 */
	private static boolean checkLog4j() {
		try {
			Class.forName("org.apache.log4j.Logger");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Determines if {@code tinylog} is present.
	 * 
	 * @return <code>true</code> if an implementation of {@code tinylog} is found on classpath, <code>false</code> otherwise.
	 */
	private static boolean checkTinylog() {
		try {
			// Checking if one of the class is present.
			Class.forName("org.tinylog.Level");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Creates a new {@link Log} with the name of the specified {@link Class}.
	 * 
	 * @param clazz A {@link Class}, not <code>null</code>.
	 * 
	 * @return A {@link Log} for the given class.
	 * 
	 * @see #getLog(Class)
	 */
	protected abstract Log createLogger(Class<?> clazz);

	/**
	 * Creates a new {@link Log} with the given name.
	 * 
	 * @param name A {@link String}, the name of the logger.
	 * 
	 * @return A {@link Log} with the given name.
	 * 
	 * @see #getLog(String)
	 */
	protected abstract Log createLogger(String name);
}
