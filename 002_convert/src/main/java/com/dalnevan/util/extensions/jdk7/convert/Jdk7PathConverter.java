/*
 * Extends the path converter so java.nio Path values convert to and from File, URL, URI and
 * String. Each override handles only Path cases and hands every other input or target type to the
 * superclass.
 */
package com.dalnevan.util.extensions.jdk7.convert;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.PathConverter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;

public class Jdk7PathConverter extends PathConverter {

	@Override
	protected String internalConvertToString(Object input)
			throws UtilsException {
		if (input instanceof Path)
			return ((Path) input).toString();
		return super.internalConvertToString(input);
	}

	@Override
	protected <T> T internalConvertToType(Class<T> type, Object input)
			throws UtilsException {
		if (input instanceof Path) {
			if (File.class.equals(type))
				return type.cast(((Path) input).toFile());
			// toURL can throw MalformedURLException, which is wrapped in the converter's own
			// exception.
			if (URL.class.equals(type))
				try {
					return type.cast(((Path) input).toUri().toURL());
				} catch (MalformedURLException e) {
					throw convertionException(input, type, e);
				}
			if (URI.class.equals(type))
				return type.cast(((Path) input).toUri());
		}
		// Any input that is not a String, File, URL or URI is rendered through the default
		// ConvertUtils and parsed as a path in the default file system.
		if (Path.class.equals(type)) {
			if (input instanceof String)
				return type.cast(FileSystems.getDefault().getPath((String) input));
			if (input instanceof File)
				return type.cast(((File) input).toPath());
			if (input instanceof URL)
				try {
					// A URL whose URI syntax is invalid fails here, and File rejects URIs that are
					// not absolute file URIs.
					return type.cast(new File(((URL) input).toURI()).toPath());
				} catch (URISyntaxException e) {
					throw convertionException(input, type, e);
				}
			else if (input instanceof URI)
				return type.cast(new File((URI) input).toPath());
			else
				return type.cast(FileSystems.getDefault().getPath(ConvertUtils.getDefaultInstance().toString(input)));
		}
		return super.internalConvertToType(type, input);
	}

	/**
	 * Builds a new array on each call.
	 */
	public Class<?>[] getTypes() {
		return new Class<?>[] { File.class, URL.class, URI.class, Path.class };
	}

}
