package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Indexed property implementation.
 * <p>
 * Such property consists of two parts stored in {@link #property} and {@link #index} attributes.
 */
public class IndexedProperty extends AbstractProperty {

	/**
	 * Shared by all instances; the debug checks below avoid building messages when debug logging
	 * is off.
	 */
	private static final Log LOG = LogFactory.getLog(IndexedProperty.class.getName());

	private static final long serialVersionUID = -7872211957508208751L;

	/** the property part of this indexed property. */
	private final IProperty property;

	/** the index part of that indexed property. */
	private final IProperty index;

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0l;

	static {
		// Any failure in this block stops class initialisation, so the class cannot be used
		// afterwards.
		try {
			Cipher decoder = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			decoder.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()))));
			// LC2 must RSA-decrypt to the SHA-256 digest of the UTF-8 bytes of LC1, so a changed
			// LC1 fails here before any field is read.
			if (!Arrays.equals(decoder.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 holds '|'-separated fields: index 1 is the version, 2 the module list, 4 the end
			// time; fewer than five fields fails with an out-of-bounds error, reported below as an
			// invalid licence.
			String[] values = LicenceHelper.LC1.split("\\|");
			// A blank end field keeps the end at 0, meaning no expiry; the field is parsed
			// untrimmed, so surrounding spaces fail the parse.
			if (!values[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(values[4]);
			}
			if (!__LICENCE_VERSION.equals(values[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
			}
			// Both separators are optional, so any module field containing the module name as a
			// substring is accepted.
			if (!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// Runs after the end field is parsed, since the expiry test reads it.
			checkLicence();
			LicenceHelper.printLicence(values);
		} catch (LicenceException e) {
			// Rethrown unchanged so the specific message is kept; all other errors become an
			// invalid-licence error.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Constructs this property with arguments.
	 * 
	 * @param property
	 *            the property part
	 * @param index
	 *            the index part
	 */
	public IndexedProperty(IProperty property, IProperty index) {
		this.property = property;
		this.index = index;
	}

	/**
	 * Gets the indexed value from the property part and the index as follows :
	 * <ol>
	 * <li>reads the index value using the index part,</li>
	 * <li>reads the property instance using the property part,</li>
	 * <li>if property instance is :
	 * <ul>
	 * <li>an array, ensures array is large enough then sets or instantiates the value,</li>
	 * <li>a List, ensures List is large enough then sets or instantiates the value.</li>
	 * </ul>
	 * </li>
	 * </ol>
	 * <p>
	 * If required instantiates collections and/or values in order to retrieve or set values. However, if
	 * <tt>instantiateAll</tt> is set to false, missing collections or values are not created and null is returned.
	 * 
	 * @param source
	 *            the current source
	 * @param instantiateAll
	 *            when true all intermediate non accessible value are created
	 * @return the indexed value
	 * @throws UtilsException
	 *             thrown on reflection errors whereas this property cannot be read
	 */
	@Override
	public Object get(IPropertySource source, boolean instantiateAll) throws UtilsException {
		if (source.getCurSource() == null) {
			if (LOG.isDebugEnabled()) {
				// Without a current source there is nothing to index: strict access fails, lenient
				// access yields null.
				LOG.debug(new StringBuilder().append("Accessing IndexedProperty ").append(this).append(" on null value.").toString());
			}
			if (instantiateAll) {
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSourceType()));
			} else {
				return null;
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("Accessing IndexedProperty ").append(this).append('.').toString());
		}
		try {
			// Evaluated first so a missing or non-integer index fails before the collection is
			// read or created.
			Integer indexValue = getIndexValue(source);
			if (property.isReadable(source)) {
				// Read without instantiation; creation is decided below from instantiateAll.
				Object collection = property.get(source, false);
				if (collection == null) {
					if (instantiateAll) {
						collection = instantiateProperty(source, indexValue);
					} else {
						return null;
					}
				}
				if (collection.getClass().isArray()) {
					if (indexValue >= Array.getLength(collection)) {
						if (instantiateAll) {
							// The array is grown to index + 1 and set back on the property part;
							// collection then holds the new element, which is what is returned.
							collection = insertNewValue(source, indexValue, collection);
						} else {
							// very important to not change the value here
							return null;
						}
					} else {
						Object retValue = Array.get(collection, indexValue);
						if (retValue == null && instantiateAll) {
							// A null slot is filled only in instantiating mode; otherwise the null
							// is returned as read.
							collection = insertNewValue(source, indexValue, collection);
						} else {
							return retValue;
						}
					}
				} else if (collection instanceof List<?>) {
					if (indexValue >= ((List<?>) collection).size()) {
						if (instantiateAll) {
							collection = insertNewValue(source, indexValue, collection);
						} else {
							// very important to not change the value here
							return null;
						}
					} else {
						Object retValue = ((List<?>) collection).get(indexValue);
						if (retValue == null && instantiateAll) {
							collection = insertNewValue(source, indexValue, collection);
						} else {
							return retValue;
						}
					}
				} else {
					throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSource().getClass().getName()), new ClassCastException(collection.getClass().getName()
							+ " can not be converted into List or Array."));
				}
				// Reached only after an insert, so this is the created element, not the
				// collection.
				return collection;
			} else {
				try {
					// The property part is not a plain readable value, so it is read with the
					// index passed as its argument; the finally block restores the previous
					// argument.
					source.pushArgState();
					source.setCurArg(indexValue);
					return property.get(source, false);
				} finally {
					source.popArgState();
				}
			}
		} catch (PropertyException e) {
			throw e;
		} catch (Exception e) {
			// Wraps other failures, including a negative index hitting the array or list.
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSource().getClass().getName()), e);
		}
	}

	/**
	 * Sets the indexed value when source is not null.
	 * <p>
	 * It sets the indexed value as follows :
	 * <ol>
	 * <li>reads the index value using the index part,</li>
	 * <li>reads or instantiates the property instance using the property part,</li>
	 * <li>if property instance is :
	 * <ul>
	 * <li>an array, ensures array is large enough then sets that new array using the property part, finally sets the
	 * value,</li>
	 * <li>a List, ensures List is large enough and casts the value to its generic type if known, finally sets the
	 * value.</li>
	 * </ul>
	 * </li>
	 * </ol>
	 * 
	 * @return the value set
	 */
	@Override
	public Object set(IPropertySource target, Object obj, boolean instanciateNested) throws UtilsException {
		// Unlike get, a null source always fails here.
		if (target.getCurSource() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder().append("Setting IndexedProperty ").append(this).append(" on null value.").toString());
			}
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, target.getCurSourceType()));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("Setting IndexedProperty ").append(this).append(" - Value (").append(obj == null ? "null" : obj.getClass()).append("): ").append(obj).append('.')
					.toString());
		}

		Integer indexValue = getIndexValue(target);
		if (property.isReadable(target)) {
			Object col = property.get(target, instanciateNested);
			if (col == null) {
				// A missing collection is created whatever instanciateNested is.
				col = instantiateProperty(target, indexValue);
			}
			// obj becomes the converted value actually stored.
			obj = insertValue(target, obj, indexValue, col);
		} else {
			try {
				target.pushArgState();
				target.setCurArg(indexValue);
				obj = property.set(target, obj, false);
			} finally {
				target.popArgState();
			}
		}

		return obj;
	}

	/**
	 * Creates a new instance of the generic collection type, if known, and inserts it at the index represented by
	 * <tt>i</tt> into the property part.
	 */
	private Object insertNewValue(IPropertySource target, Integer i, Object col) throws UtilsException {
		// Without a known element type the slot is filled with null.
		Class<?> genericCollectionType = property.getGenericCollectionType(target);
		Object obj = genericCollectionType == null ? null : MBeanUtils.advancedNewInstance(genericCollectionType);
		return insertValue(target, obj, i, col);
	}

	/**
	 * Insert the given object <tt>obj</tt> at the index represented by <tt>i</tt> into the property part.
	 * A too short array is replaced by a larger copy which is set on the property part.
	 */
	private Object insertValue(IPropertySource target, Object obj, Integer i, Object col) throws UtilsException {
		if (col.getClass().isArray()) {
			// The copy is exactly index + 1 long: length 3 and index 5 give length 6, with slots 3
			// and 4 left at the component default.
			if (Array.getLength(col) <= i) {
				Object newCol = Array.newInstance(col.getClass().getComponentType(), i + 1);
				System.arraycopy(col, 0, newCol, 0, Array.getLength(col));
				// The value returned by the property part is kept, so the element is written into
				// the array it holds.
				col = property.set(target, newCol);
			}
			// Converted to the component type first, since Array.set rejects values not matching
			// it, notably for primitive arrays.
			obj = ConvertUtils.getDefaultInstance().cast(col.getClass().getComponentType(), obj);
			Array.set(col, i, obj);
		} else if (col instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) col;
			// Pads with nulls: size 2 and index 4 add three nulls to reach size 5.
			while (list.size() <= i) {
				list.add(null);
			}
			Class<?> genericCollectionType = property.getGenericCollectionType(target);
			if (genericCollectionType != null) {

				obj = ConvertUtils.getDefaultInstance().cast(genericCollectionType, obj);
				list.set(i, obj);
			} else {
				list.set(i, obj);
			}
		} else {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, target.getCurSourceType()));
		}
		return obj;
	}

	/**
	 * Returns the requested property index as an {@link Integer} instance.
	 */
	private Integer getIndexValue(IPropertySource source) throws UtilsException {
		try {
			// The index is read from the base source, not from the current one; popState restores
			// the current source afterwards.
			source.pushState();
			setIndexSource(source);
			Integer retVal = ConvertUtils.getDefaultInstance().cast(Integer.class, index.get(source, false));
			// A null or unconvertible index yields no position, so access fails.
			if (retVal == null) {
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
			}
			return retVal;
		} finally {
			source.popState();
		}
	}

	/**
	 * Creates an instance of this property type if it is of {@link List} / array type and sets it on the property part.
	 * 
	 * @throws UtilsException
	 *             if object can not be instantiated
	 * @see MBeanUtils#newCollectionInstance(Class)
	 */
	private Object instantiateProperty(IPropertySource target, Integer i) throws UtilsException {
		Object retVal;
		Class<?> type = property.getType(target);
		// An unknown property type defaults to a List.
		if (type == null) {
			type = List.class;
		}

		// Creates an array list instance or an array instance
		if (type.isArray()) {
			// Sized to index + 1 so the following insert need not grow it.
			retVal = Array.newInstance(type.getComponentType(), i + 1);
		} else if (List.class.isAssignableFrom(type)) {
			retVal = MBeanUtils.newCollectionInstance(type);
		} else {
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, target.getCurSourceType()));
		}

		// The value returned by the property part is used from here on.
		return property.set(target, retVal);
	}

	/**
	 * Retrieves the property type as named in java bean convention by delegating to the <tt>property</tt>
	 * {@link IProperty} attribute.
	 * <p>
	 * It is also assumed that an indexed property corresponds to a {@link java.util.Collection} type value. Then such a
	 * collection is assumed to have a generic type for all contained objects.<br>
	 * So this returns the generic collection type.
	 */
	@Override
	public Class<?> getType(IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}
		// The element type of the property part, since this property denotes one element.
		return property.getGenericCollectionType(source);
	}

	/**
	 * Retrieves the generic type if this object is a {@link java.util.Collection} value.
	 * 
	 * @return always null.
	 * @throws UtilsException
	 */
	@Override
	public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
		return null;
	}

	/**
	 * Retrieves the generic types if this object is a {@link java.util.Map} value. Should contain two elements : the
	 * key type and the value type respectively at first and second elements.
	 * 
	 * @return always null.
	 * @throws UtilsException
	 */
	@Override
	public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
		return null;
	}

	/**
	 * Retrieves the generic key collection type if this object is a an {@link java.util.Map} type.
	 * 
	 * @return always null.
	 * @throws UtilsException
	 */
	@Override
	public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
		return null;
	}

	/**
	 * Retrieves the generic value collection type if this object is a an {@link java.util.Map} type.
	 * 
	 * @return always null.
	 * @throws UtilsException
	 */
	@Override
	public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
		return null;
	}

	/**
	 * Computes the property as readable by delegating read access checking to both property and index.
	 */
	@Override
	public boolean isReadable(IPropertySource source) throws UtilsException {
		// A directly readable property only needs a readable index.
		if (property.isReadable(source)) {
			return index.isReadable(source);
		} else {
			try {
				Class<?> argType = index.getType(source);
				source.pushArgState();
				// Otherwise readability is checked with the index type as argument, Object when
				// unknown; the argument state is always restored.
				source.setCurArgType(argType == null ? Object.class : argType);
				if (!property.isReadable(source)) {
					return false;
				} else {
					return index.isReadable(source);
				}
			} finally {
				source.popArgState();
			}
		}
	}

	/**
	 * Computes the property as writeable, the same way as it is computed as readable.
	 */
	@Override
	public boolean isWriteable(IPropertySource target) throws UtilsException {
		return isReadable(target);
	}

	/** sets the source of the index. */
	protected void setIndexSource(IPropertySource source) {
		// Subclasses may evaluate the index against another source.
		source.setCurSource(source.getBaseSource());
	}

	/** returns the property part. */
	public IProperty getProperty() {
		return property;
	}

	/** returns the index part. */
	public IProperty getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(property.toString()).append('[').append(index).append(']').toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		IndexedProperty prop = (IndexedProperty) obj;
		return MBeanUtils.eq(property, prop.property) && MBeanUtils.eq(index, prop.index);
	}

	@Override
	public int hashCode() {
		// Sum of both parts, consistent with equals comparing both.
		return MBeanUtils.computeHashCode(property) + MBeanUtils.computeHashCode(index);
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
