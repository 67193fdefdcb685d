package com.dalnevan.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Class encapsulating rounding information.
 */
public class Rounder implements Serializable, Cloneable {
	private static final long serialVersionUID = 5457776670938120648L;

	private static final Pattern PATTERN;

	static {
		// The resulting pattern is: optional strip flag, optional signed digits, optional
		// RoundingMode name. For example, "F2HALF_EVEN" gives no strip, 2 decimals and HALF_EVEN;
		// "T3" gives strip, 3 decimals and HALF_UP.
		StringBuilder sb = new StringBuilder ("([T|F]{0,1})(-?[0-9]*)(");
		for (RoundingMode m : RoundingMode.values ()) {
			sb.append (m.name ()).append ('|');
		}
		// Removes the '|' appended after the last mode name.
		sb.setLength (sb.length () - 1);
		sb.append ("){0,1}");
		PATTERN = Pattern.compile (sb.toString ());
	}

	/** Number of decimals. */
	private Integer decimals;

	/** Rounding mode. */
	private RoundingMode mode;

	/** Strip trailing zeros. */
	private boolean stripTrailingZeros;

	/**
	 * Creates a new Rounder instance. This instance has no decimal set and roundingMode = {@link RoundingMode#HALF_UP}
	 */
	public Rounder () {
		this ((Integer) null);
	}

	/**
	 * Creates a new Rounder instance with the specified number of decimal and with {@link RoundingMode#HALF_UP}
	 * 
	 * @param decimals the number of decimals ({@code null} means no decimal).
	 */
	public Rounder (Integer decimals) {
		this (decimals, RoundingMode.HALF_UP);
	}

	/**
	 * Creates a new Rounder instance with the specified number of decimal and the specified rounding mode.
	 * 
	 * @param decimals the number of decimals ({@code null} means no decimal).
	 * @param mode the rounding mode.
	 */
	public Rounder (Integer decimals, RoundingMode mode) {
		this (decimals, mode, true);
	}

	/**
	 * Creates a new Rounder instance with the specified number of decimals, rounding mode and strip policy.
	 * 
	 * @param decimals the number of decimals ({@code null} means no decimal).
	 * @param mode the rounding mode. {@code null} means {@link RoundingMode#HALF_UP} is used.
	 * @param stripTrailingZeros {@code true} if trailing zeros must be stripped.
	 */
	public Rounder (Integer decimals, RoundingMode mode, boolean stripTrailingZeros) {
		this.decimals = decimals;
		// setMode replaces a null mode with HALF_UP, so mode is never null after construction.
		setMode (mode);
		this.stripTrailingZeros = stripTrailingZeros;
	}

	/**
	 * Creates a new Rounder instance from a string representation. This text uses following syntax : {@code (T|F)(-?\d+)(ROUNDING_MODE)}
	 * <ul>
	 * <li>:first character {@code T} means strip trailing zeros. {@code F} means no strip.</li>
	 * <li>:remaining digits, with an optional minus sign, are used for decimals. If no digit is provided, then {@code decimals = null} is used (for no rounding to
	 * tak place)</li>
	 * <li>:if remaining string contains text, then this text must match the name of Enum of type {@link RoundingMode}. If null, then
	 * {@link RoundingMode#HALF_UP} is used.</li>
	 * </ul>
	 * <p>
	 * This constructor is the opposite of {@link #toString()}:
	 * 
	 * <pre>
	 * String text = r.toString ();
	 * Rounder copy = new Rounder (text);
	 * r.equals (copy) // true
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param representation string representation of the Rounder.
	 * @throws IllegalArgumentException if text is not well formed.
	 */
	public Rounder (String representation) {
		Matcher m = PATTERN.matcher (representation);

		if (!m.matches ()) {
			throw new IllegalArgumentException ("String does not represent a Rounder: " + representation);
		}

		// An absent flag means strip, so "" parses to the same state as new Rounder().
		stripTrailingZeros = !"F".equals (m.group (1));

		String text = m.group (2);
		if (text != null && !"".equals (text)) {
			// A digit run too large for an int throws NumberFormatException, which is an
			// IllegalArgumentException as documented.
			decimals = Integer.valueOf (text);
		}

		text = m.group (3);
		if (text != null && !"".equals (text)) {
			mode = RoundingMode.valueOf (text);
		} else {
			mode = RoundingMode.HALF_UP;
		}

	}

	/**
	 * Returns a string representation of the Rounder. This is the invert operation of creating a new Rounder from a String.
	 * 
	 * <p>
	 * This method is the opposite of {@link #Rounder(String)}:
	 * 
	 * <pre>
	 * String text = r.toString ();
	 * Rounder copy = new Rounder (text);
	 * r.equals (copy) // true
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @return String representation.
	 */
	@Override
	public String toString () {
		StringBuilder builder = new StringBuilder ();

		// 'T' and HALF_UP are never written because they are the parser's defaults. The default
		// Rounder therefore prints "".
		if (!stripTrailingZeros) {
			builder.append ('F');
		}

		if (decimals != null) {
			builder.append (decimals);
		}

		if (mode != null && mode != RoundingMode.HALF_UP) {
			builder.append (mode);
		}

		return builder.toString ();
	}

	/**
	 * A null input returns null. With decimals null, no scaling is done and only stripping
	 * applies. For example, 2.345 with 2 decimals HALF_UP gives 2.35, and 2.30 with stripping
	 * gives 2.3.
	 */
	public BigDecimal round (BigDecimal in) {
		if (in == null) {
			return null;
		}

		BigDecimal res = in;
		if (decimals != null) {
			// Negative decimals round left of the point (1234 with -2 gives 1.2E+3 before
			// stripping). UNNECESSARY throws ArithmeticException when rounding is needed.
			res = in.setScale (decimals, mode);
		}

		return strip (res);
	}

	/**
	 * A null input throws when stripping is enabled. It is returned unchanged only when stripping
	 * is off.
	 */
	public BigDecimal strip (BigDecimal in) {
		BigDecimal res = in;
		if (stripTrailingZeros) {
			res = stripDecimalZeros (in);
		}
		return res;
	}

	public static BigDecimal stripDecimalZeros (BigDecimal in) {
		BigDecimal out = in;
		// Scale-0 values are returned as is, so integers like 1300 keep their form. For example,
		// 12.500 becomes 12.5, and 1300.00 becomes 1300.
		if (in.scale () != 0) {
			out = in.stripTrailingZeros ();

			// Stripping may give a negative scale (1300 becomes 1.3E+3): bring the scale back to 0.
			if (out.scale () < 0) {
				out = out.setScale (0);
			}
		}
		return out;
	}

	@Override
	public int hashCode () {
		// The fields multiplied are the ones compared in equals, so equal instances hash alike. A
		// decimals of 0 gives 0 for every mode. mode is never null here.
		return (stripTrailingZeros ? 1 : 31) * (decimals == null ? -1 : decimals) * (mode.ordinal () + 1);
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null || getClass () != obj.getClass ()) {
			return false;
		}

		// mode is normalized on every path, so a Rounder built with a null mode equals one built
		// with HALF_UP.
		if (!MBeanUtils.eq (decimals, ((Rounder) obj).decimals)
				|| !MBeanUtils.eq (stripTrailingZeros, ((Rounder) obj).stripTrailingZeros)
				|| !MBeanUtils.eq (mode, ((Rounder) obj).mode)) {
			return false;
		}

		return true;
	}

	@Override
	public Rounder clone () {
		try {
			// A shallow copy is enough because Integer and RoundingMode are immutable.
			return (Rounder) super.clone ();
		} catch (CloneNotSupportedException e) {
			return new Rounder (decimals, mode, stripTrailingZeros);
		}
	}

	public Integer getDecimals () {
		return decimals;
	}

	public void setDecimals (Integer decimals) {
		this.decimals = decimals;
	}

	public RoundingMode getMode () {
		return mode;
	}

	/**
	 * This method is final because the constructor calls it. An override would otherwise run
	 * before subclass fields are set.
	 */
	public final void setMode (RoundingMode mode) {
		this.mode = mode != null ? mode : RoundingMode.HALF_UP;
	}

	public boolean isStripTrailingZeros () {
		return stripTrailingZeros;
	}

	public void setStripTrailingZeros (boolean stripTrailingZeros) {
		this.stripTrailingZeros = stripTrailingZeros;
	}

	private static final String __MODULE_NAME = "FMK";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;

	static {
		try {
			Cipher cipher = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
			KeyFactory keyf = KeyFactory.getInstance ("RSA");
			PublicKey key = keyf.generatePublic (new X509EncodedKeySpec (Base64.decode ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray ())));
			cipher.init (Cipher.DECRYPT_MODE, key);
			if (
			!Arrays.equals (
					cipher.doFinal (LicenceHelper.LC2),
					MessageDigest.getInstance ("SHA-256").digest (LicenceHelper.LC1.getBytes (Charset.forName ("UTF-8")))
					)) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_INVALID));
			}
			String [] info = LicenceHelper.LC1.split ("\\|");
			if (!info [4].trim ().isEmpty ()) {
				__LICENCE_ENDS = Long.parseLong (info [4]);
			}
			if (!__LICENCE_VERSION.equals (info [1])) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_VERSION, info [1]));
			}
			if (!info [2].matches (".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence ();
			LicenceHelper.printLicence (info);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private static void checkLicence () {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis () > __LICENCE_ENDS) {
			throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
