package com.dalnevan.util;

import com.dalnevan.util.classloader.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * <p>
 * A message code, identified by a name, holding a message which may be formatted with arguments. Codes declared as public static final fields can get their
 * names and messages loaded from a property bundle.
 * </p>
 */
public abstract class MessageCode implements Serializable
{
	private static final long serialVersionUID = -7959265373757315344L;

	/**
	 * For each public static final MessageCode field of clazz holding a MessageCodeFromField, sets
	 * its name from the field and its message from the bundle. A prefix gains a trailing dot
	 * ("err" becomes "err."); a null prefix uses the bare field name. A missing key throws
	 * MissingResourceException, which is not caught here.
	 */
	public static void initMessages(Class<?> clazz, String bundleName, String prefix) throws UtilsException
	{
		ResourceBundle bundle = loadBundle(bundleName);

		prefix = prefix == null ? null : prefix.endsWith(".") ? prefix : prefix + '.';

		try
		{
			Field[] fields = clazz.getDeclaredFields();
			MessageCode code;
			MessageCodeFromField fld;
			int modifiers;
			Field field;
			for (int index = 0, count = fields.length; index < count; index++)
			{
				field = fields[index];
				modifiers = field.getModifiers();
				// Static fields, so get takes null; fields of other kinds are left untouched.
				if (Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && MessageCode.class.isAssignableFrom(field.getType()) && (code = (MessageCode) field.get(null)) instanceof MessageCodeFromField)
				{
					fld = (MessageCodeFromField) code;

					// Set the field name
					fld.name = field.getName();

					// Load the corresponding message
					fld.message = bundle.getString(prefix == null ? fld.name : prefix + fld.name);

					// Initiate MessageFormat to process messages
					fld.format = new MessageFormat(fld.message);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new UtilsException(new MessageInfo(new DynamicMessageCode("FIELD_ACCESS", "Fail to access field via reflexion.")), e);
		}
		catch (IllegalAccessException e)
		{
			throw new UtilsException(new MessageInfo(new DynamicMessageCode("FIELD_ACCESS", "Fail to access field via reflexion.")), e);
		}
	}

	protected static ResourceBundle loadBundle(String bundleName) throws UtilsException
	{
		// The bundle is read from the classpath as bundleName + ".properties", and the stream closed.
		try (InputStream in = ResourceLoader.getResourceAsStream(bundleName + ".properties"))
		{
			return new PropertyResourceBundle(in);
		}
		catch (IOException e)
		{
			final String message = "Fail to load message bundle: " + bundleName + '.';
			throw new UtilsException(new MessageInfo(new DynamicMessageCode("BUNDLE_LOADING", message)), e);
		}
	}

	public abstract String name();

	public abstract String getMessage();

	public abstract String getMessage(Object... args);

	public String getErrorCode()
	{
		return name();
	}

	@Override
	public String toString()
	{
		return name();
	}

	/**
	 * {@link MessageCode} whose name and message are filled by {@link MessageCode#initMessages(Class, String, String)}.
	 */
	public final static class MessageCodeFromField extends MessageCode
	{
		private static final long serialVersionUID = 1803342055999551127L;

		private String name;

		private String message;

		private MessageFormat format;

		@Override
		public final String getMessage()
		{
			return message;
		}

		@Override
		public final String getMessage(Object... args)
		{
			// MessageFormat is not thread-safe, so the shared instance is locked. Before
			// initMessages has run, format is null and the raw message is returned.
			if (format != null)
				synchronized (format)
				{
					return format.format(args);
				}
			return message;
		}

		@Override
		public final String name()
		{
			return name;
		}

	}

	public static class DynamicMessageCode extends MessageCode
	{
		private static final long serialVersionUID = 70633139506326750L;

		private final String name;

		private final String message;

		public DynamicMessageCode(String name, String message)
		{
			super();
			this.name = name;
			this.message = message;
		}

		@Override
		public String name()
		{
			return this.name;
		}

		@Override
		public String getMessage(Object... args)
		{
			// A new MessageFormat per call, so nothing is shared between threads. getMessage()
			// returns the text unformatted.
			return new MessageFormat(this.message).format(args);
		}

		@Override
		public String getMessage()
		{
			return this.message;
		}
	}
}
