package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Convertionneur de Number
 * </p>
 * 
 * <ul>
 * <li>Si le pattern est définit ou useLocaleFormat est positionné à true une
 * mise en forme intermédiaire est effectuée en utilisant la classe
 * NumberFormat</li>
 * </ul>
 * 
 */
public class NumberConverter extends AbstractConverter {

	/** Instance de l'entier 'zero' */
	private static final Integer ZERO = Integer.valueOf(0);

	/** Instance de l'entier 'un' */
	private static final Integer ONE = Integer.valueOf(1);

	/** Pattern de formatage des nombres */
	private String pattern;

	/** Locale de formatage des nombres */
	private Locale locale;

	/** Indique si l'on utilise NumberFormat pour la convertion */
	private boolean useLocaleFormat;

	public NumberConverter(){
	}

	/**
	 * A primitive target cannot hold null, so null becomes the primitive default (0, 0.0, false)
	 * boxed in its wrapper.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object typeConversion(Class<?> type, Object value) throws UtilsException {
		// valeur par défaut pour un type primitif null
		if (value == null && type.isPrimitive())
			return MBeanUtils.getWrapper(type).cast(MBeanUtils.getDefaultPrimitiveValue(type));
		else
			return super.typeConversion(type, value);
	}

	/** {@inheritDoc} */
	@Override
	protected String internalConvertToString(Object value) throws UtilsException {
		String strVal = null;
		if (useLocaleFormat && (value instanceof Number)) {
			NumberFormat format = getFormat();
			// Grouping is disabled so 1234567 formats as "1234567", not "1,234,567".
			format.setGroupingUsed(false);
			strVal = format.format(value);
		} else
			strVal = value.toString();
		return strVal;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> T internalConvertToType(Class<T> type, Object value) throws UtilsException {
		// si le type demandé est Number, on choisi une implémentation par défaut
		if (type == Number.class) {
			// A request for the abstract Number type is resolved to the default implementation,
			// BigDecimal unless a subclass overrides it.
			type = (Class<T>) getDefaultNumberImplem();
		}
		Number resultNumber;
		// on commence par regarder si la valeur est déjà un Number
		if (value instanceof Number)
			return toNumber(type, (Number) value);
		else if (value instanceof Boolean)
			return toNumber(type, ((Boolean) value) ? ONE : ZERO);
		else if (value instanceof AtomicBoolean) // AtomicBoolean => 1 ou 0
			return toNumber(type, ((AtomicBoolean) value).get() ? ONE : ZERO);
		else
		// sinon on essai de le convertir
		if (value instanceof Date) {
			// Dates become epoch milliseconds, so converting one to Integer usually fails the
			// range check in toNumber.
			resultNumber = Long.valueOf(((Date) value).getTime());
		} else if (value instanceof Calendar) {
			resultNumber = Long.valueOf(((Calendar) value).getTime().getTime());
		} else if (value instanceof XMLGregorianCalendar){
			resultNumber = Long.valueOf(((XMLGregorianCalendar) value).toGregorianCalendar().getTime().getTime());
		} else {
			// This conversion runs before the null/empty test below.
			String strValue = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(value);
			// retourne null si la chaine est vide
			if (value == null || "".equals(strValue)) {
				return null;
			} else if (!useLocaleFormat)
				return toNumber(type, strValue);
			else
			// si on a mis un pattern, on tente le parse avec
				resultNumber = parse(type, strValue, getFormat());
		}
		return toNumber(type, resultNumber);
	}

	/**
	 * Converti un Number dans le type spécifié
	 * 
	 * @param <T>
	 *            type attendu
	 * @param type
	 *            type attendu
	 * @param value
	 *            valeur
	 * @return valeur dans le type voulut
	 * @throws UtilsException
	 *             en cas d'erreur de convertion
	 */
	@SuppressWarnings("unchecked")
	private <T> T toNumber(Class<T> type, Number value) throws UtilsException {
		// A value already of the target class is returned as the same instance, not a copy; an
		// AtomicInteger in means the same AtomicInteger out.
		if (type.equals(value.getClass())) {
			return (T) value;
		} else if (type.equals(Byte.class)) {
			// The range is checked on longValue(), which drops fractions: 3.9 to Byte gives 3,
			// while 200 is rejected.
			long l = value.longValue();
			if (l <= Byte.MAX_VALUE && l >= Byte.MIN_VALUE)
				return (T) (Byte) value.byteValue();
			throw convertionException(value, type);
		} else if (type.equals(Short.class)) {
			long l = value.longValue();
			if (l <= Short.MAX_VALUE && l >= Short.MIN_VALUE)
				return (T) (Short) value.shortValue();
			throw convertionException(value, type);
		} else if (type.equals(Integer.class)) {
			long l = value.longValue();
			if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
				return (T) (Integer) value.intValue();
			throw convertionException(value, type);
		} else if (type.equals(AtomicInteger.class)) {
			long l = value.longValue();
			if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
				return (T) new AtomicInteger(value.intValue());
			throw convertionException(value, type);
		} else if (type.equals(Long.class)) {
			// Long and AtomicLong get no range check; the value is simply narrowed by longValue().
			return (T) (Long) value.longValue();
		} else if (type.equals(AtomicLong.class)) {
			return (T) new AtomicLong(value.longValue());
		} else if (type.equals(Float.class)) {
			double d = value.doubleValue();
			// Only the magnitude is checked: Infinity is rejected, but NaN passes because both
			// comparisons are false, and tiny values round to 0.
			if (d > Float.MAX_VALUE || d < -Float.MAX_VALUE)
				throw convertionException(value, type);
			else
				return (T) (Float) value.floatValue();
		} else if (type.equals(Double.class)) {
			return (T) (Double) value.doubleValue();
		} else if (type.equals(BigDecimal.class)) {
			// Going through toString() gives 0.1 for a double 0.1 instead of its full binary
			// expansion.
			if (value instanceof Float || value instanceof Double) {
				// on ajoute la stripDecimalZeros pour avoir la bonne
				// precision
				// sur l'objet BigDecimal
				return (T) Rounder.stripDecimalZeros(new BigDecimal(value.toString()));
			} else if (value instanceof BigInteger) {
				return (T) new BigDecimal((BigInteger) value);
			} else {
				// Every other Number goes through longValue(), so any fractional part is lost
				// here.
				return (T) BigDecimal.valueOf(value.longValue());
			}
		} else if (type.equals(BigInteger.class)) {
			// toBigInteger() truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
			if (value instanceof BigDecimal)
				return (T) ((BigDecimal) value).toBigInteger();
			else if (value instanceof Float || value instanceof Double)
				return (T) new BigDecimal(value.toString()).toBigInteger();
			else
				return (T) BigInteger.valueOf(value.longValue());
		} else
			throw convertionException(value, type);
	}

	/**
	 * Converti une valeur en Number du type spécifié
	 * 
	 * @param <T>
	 *            type attendu
	 * @param type
	 *            type attendu
	 * @param value
	 *            valeur
	 * @return valeur dans le type voulut
	 * @throws UtilsException
	 *             en cas d'erreur de convertion
	 */
	@SuppressWarnings("unchecked")
	private <T> T toNumber(Class<T> type, String value) throws UtilsException {
		// Strict parsing without a format: surrounding spaces or "1,5" throw
		// NumberFormatException, which is wrapped as a conversion error.
		try {
			if (type.equals(Byte.class)) {
				return (T) Byte.valueOf(value);
			} else if (type.equals(Short.class)) {
				return (T) Short.valueOf(value);
			} else if (type.equals(Integer.class)) {
				return (T) Integer.valueOf(value);
			} else if (type.equals(Long.class)) {
				return (T) Long.valueOf(value);
			} else if (type.equals(Float.class)) {
				return (T) Float.valueOf(value);
			} else if (type.equals(Double.class)) {
				return (T) Double.valueOf(value);
			} else if (type.equals(BigDecimal.class)) {
				return (T) new BigDecimal(value);
			} else if (type.equals(BigInteger.class)) {
				return (T) new BigInteger(value);
			} else if (type.equals(AtomicInteger.class)) {
				return (T) new AtomicInteger(Integer.parseInt(value));
			} else if (type.equals(AtomicLong.class)) {
				return (T) new AtomicLong(Long.parseLong(value));
			} else
				throw convertionException(value, type);
		} catch (NumberFormatException nfe) {
			throw convertionException(value, type, nfe);
		}
	}

	/**
	 * Retourne la classe d'implémentation standard des Number<br>
	 * Sous classes pour modifier le type par défaut des Number (par défaut
	 * BigDecimal)
	 * 
	 * @return la classe d'implém,tation standard des Number
	 */
	public Class<? extends Number> getDefaultNumberImplem() {
		return BigDecimal.class;
	}

	/**
	 * @return retourne un format numérique en fonction des paramètres définits
	 *         sur le convertionneur
	 */
	private NumberFormat getFormat() {
		// A new format is built on every call, so setGroupingUsed in internalConvertToString only
		// affects that call and no instance is shared between threads.
		NumberFormat format;
		if (pattern != null) {
			if (locale == null)
				format = new DecimalFormat(pattern);
			else {
				// With a locale, the pattern uses that locale's symbols: "#0.00" with
				// Locale.FRANCE formats and parses "1,50" rather than "1.50".
				DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
				format = new DecimalFormat(pattern, dfs);
			}
		} else {
			if (locale != null)
				format = NumberFormat.getInstance(locale);
			else
				format = NumberFormat.getInstance();
		}
		return format;
	}

	/**
	 * Parse une valeur en entrée avec la NumberFormat spécifiée. Contrairement
	 * à {@link NumberFormat#parse(String)} le format doit correspondre
	 * à toute la chaine
	 * 
	 * @param targetType
	 *            class cible
	 * @param value
	 *            valeur à parser
	 * @param format
	 *            le format à utiliser pour parser
	 * @return le nombre extrait
	 * @throws ConvertException
	 *             si la valeur en entrée ne peut être parsée
	 */
	private Number parse(Class<?> targetType, String value, NumberFormat format)
				throws ConvertException {
		ParsePosition position = new ParsePosition(0);
		Number number = format.parse(value, position);
		// parse(String, ParsePosition) stops at the first character it cannot read, so the whole
		// string must be consumed: "12abc" stops at index 2, not 5, and is rejected.
		if (position.getErrorIndex()<0 && position.getIndex() == value.length() && number != null) {
			return number;
		} else {
			throw convertionException(value, targetType);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?>[] getTypes() {
		// Primitive types are listed so that typeConversion can supply their defaults for null.
		return new Class[] { byte.class, short.class, int.class, long.class, float.class, double.class, Number.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigDecimal.class, BigInteger.class, AtomicInteger.class, AtomicLong.class };
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern to set
	 */
	public void setPattern(String pattern) {
		// Setting a pattern turns locale formatting on; calling setUseLocaleFormat(false)
		// afterwards keeps the pattern but ignores it.
		this.pattern = pattern;
		setUseLocaleFormat(true);
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale
	 *            the locale to set
	 */
	public void setLocale(Locale locale) {
		// Setting a locale also turns locale formatting on, even with no pattern.
		this.locale = locale;
		setUseLocaleFormat(true);
	}

	/**
	 * @return the useLocaleFormat
	 */
	public boolean isUseLocaleFormat() {
		return useLocaleFormat;
	}

	/**
	 * @param useLocaleFormat
	 *            the useLocaleFormat to set
	 */
	public void setUseLocaleFormat(boolean useLocaleFormat) {
		this.useLocaleFormat = useLocaleFormat;
	}

	/** module name */
	private static final String __MODULE_NAME = "FMK";

	/** module licence version */
	private static final String __LICENCE_VERSION = "2";

	/** date d'expiration de la version */
	private static long __LICENCE_ENDS = 0;

	private static void checkLicence() {
		// 0 means no expiry date; otherwise the current time in milliseconds is compared with the
		// stored expiry.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}

	static{
		try {
			Cipher cipher;
			(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if(Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				// Licence fields are separated by '|': index 1 is the version, 2 the module list,
				// 4 the expiry in epoch milliseconds; fewer than five fields fails here and is
				// reported as an invalid licence.
				String[] thismodules = LicenceHelper.LC1.split("\\|");
				// A blank expiry field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
				// expiry.
				if(!thismodules[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(thismodules[4]); 
				if(!__LICENCE_VERSION.equals(thismodules[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, thismodules[1]));
				// Because of the surrounding ".*", this matches whenever "FMK" appears anywhere in
				// the module field.
				if(!thismodules[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				checkLicence();
				LicenceHelper.printLicence(thismodules);
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch(LicenceException e) {
			throw e;
		} catch(Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
}
