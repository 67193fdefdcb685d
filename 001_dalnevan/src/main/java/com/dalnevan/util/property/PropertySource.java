/*
 * Tracks a current source object or type that property evaluation moves through, keeps the
 * starting point set by reset as the base, and can hold a nested PropertySource for an argument
 * value or type. pushState saves the current object and type onto a linked stack and popState
 * restores them. Popped nodes go onto a free list, so repeated push/pop pairs reuse State objects.
 * The argument has its own stack, driven through pushArgState and popArgState. Class loading runs
 * a licence check, and if it fails the class cannot be used.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class PropertySource extends CacheArrayProvider implements IPropertySource {

	/**
	 * Moves as evaluation proceeds; when only a type is known this stays null while curSourceType
	 * holds the type.
	 */
	private Object curSource;

	private Class<?> curSourceType;

	/**
	 * Set only by reset; setCurSource, setCurSourceType and popState with saved states leave it as
	 * it was.
	 */
	private Object baseSource;

	private Class<?> baseSourceType;

	/**
	 * Created on first use by setCurArg, setCurArgType or pushArgState; null means no argument,
	 * which getCurArgType reports as Void.class.
	 */
	private IPropertySource curArg;

	/**
	 * Top of the saved-state stack, linked downward through State.previous.
	 */
	private State states;

	/**
	 * Free list of State nodes that pushState takes before allocating a new one.
	 */
	private State unusedstates;

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry in epoch milliseconds, taken from the fifth licence field; 0 means no expiry date was
	 * given.
	 */
	private static long __LICENCE_ENDS = 0;

	// Verifies the licence signature, then its version, module and expiry date.
	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					KeyFactory.getInstance("RSA").generatePublic(
							new X509EncodedKeySpec(Base64
									.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
											.toCharArray()))));

			// The licence is accepted only if RSA-decrypting LC2 with the embedded public key
			// gives exactly the SHA-256 digest of LC1's UTF-8 bytes.
			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				// LC1 is pipe-separated: index 1 is the version, 2 the module list and 4 the
				// expiry; with fewer than five fields the indexing throws, and the catch below
				// reports an invalid licence.
				String[] lcp = LicenceHelper.LC1.split("\\|");
				if (!lcp[4].trim().isEmpty()) {
					// Parsed before the version and module checks so that checkLicence below can
					// use it; a blank field leaves 0.
					__LICENCE_ENDS = Long.parseLong(lcp[4]);
				}
				if (!__LICENCE_VERSION.equals(lcp[1])) {
					throw new LicenceException(
							new MessageInfo(Messages.MRE_LICENCE_VERSION, lcp[1]));
				}

				// Passes when the text FMK appears anywhere in the module field.
				if (!lcp[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(lcp);
			} else {
				final MessageInfo msgInfo = new MessageInfo(Messages.MRE_LICENCE_INVALID);
				throw new LicenceException(msgInfo);
			}
		} catch (LicenceException e) {
			// Rethrown unchanged so the version, module and expiry messages are not replaced by
			// the generic invalid-licence one.
			throw e;
		} catch (Exception e) {
			final MessageInfo msgInfo = new MessageInfo(Messages.MRE_LICENCE_INVALID);
			throw new LicenceException(msgInfo, e);
		}
	}

	public PropertySource() {
		this(null, null, null, null);
	}

	public PropertySource(Object source) {
		this(source, null, null, null);
	}

	public PropertySource(Object source, Class<?> argType) {
		this(source, null, null, argType);
	}

	public PropertySource(Object source, Object arg) {
		this(source, null, arg, null);
	}

	public PropertySource(Class<?> sourceType) {
		this(null, sourceType, null, null);
	}

	public PropertySource(Class<?> sourceType, Class<?> argType) {
		this(null, sourceType, null, argType);
	}

	public PropertySource(Class<?> sourceType, Object arg) {
		this(null, sourceType, arg, null);
	}

	/**
	 * A Class passed as source is treated as a type by reset. A non-null arg takes precedence over
	 * defaultArgType; if arg is null and defaultArgType is null or Void.class, curArg stays unset.
	 * Example: new PropertySource(bean, Integer.class) gives curSource bean and an argument of
	 * type Integer with no value.
	 */
	public PropertySource(Object source, Class<?> defaultSourceType, Object arg, Class<?> defaultArgType) {
		reset(source, defaultSourceType);
		if (arg == null) {
			if (defaultArgType != null && defaultArgType != Void.class) {
				setCurArgType(defaultArgType);
			}
		} else {
			setCurArg(arg);
		}
	}

	@Override
	public final void reset(Object source, Class<?> defaultSourceType) {
		if (source == null) {
			baseSource = curSource = null;
			// Void.class is the marker for no type and is stored as null.
			baseSourceType = curSourceType = (defaultSourceType == Void.class) ? null : defaultSourceType;
		} else if (source instanceof Class<?>) {
			baseSource = curSource = null;
			baseSourceType = curSourceType = (Class<?>) source;
		} else {
			baseSource = curSource = source;
			baseSourceType = curSourceType = source.getClass();
		}
		// Empties the stack: the top node moves onto the free list, and the nodes below it are no
		// longer referenced.
		if (states != null) {
			states.previous = unusedstates;
			unusedstates = states;
			states = null;
		}
		// The argument object is kept, but it is cleared to no value and no type.
		if (curArg != null) {
			curArg.reset(null, null);
		}
	}

	@Override
	public Object getCurSource() {
		return curSource;
	}

	@Override
	public void setCurSource(Object curSource) {
		this.curSource = curSource;
		// The type is derived from the object, so a null object also clears the type.
		curSourceType = (curSource == null) ? null : curSource.getClass();
	}

	@Override
	public Object getBaseSource() {
		return baseSource;
	}

	@Override
	public Class<?> getCurSourceType() {
		return curSourceType;
	}

	@Override
	public void setCurSourceType(Class<?> curSourceType) {
		// Selecting a type on its own discards the current object.
		curSource = null;
		this.curSourceType = (curSourceType == Void.class) ? null : curSourceType;
	}

	@Override
	public Class<?> getBaseSourceType() {
		return baseSourceType;
	}

	@Override
	public void setCurArg(Object curArg) {
		// On creation the nested constructor treats a Class value as a type, but on an existing
		// argument setCurSource stores it as an object whose type is Class.
		if (this.curArg == null) {
			this.curArg = new PropertySource(curArg);
		} else {
			this.curArg.setCurSource(curArg);
		}
	}

	@Override
	public Object getCurArg() {
		return (curArg == null) ? null : curArg.getCurSource();
	}

	@Override
	public void setCurArgType(Class<?> curArgType) {
		if (curArg == null) {
			curArg = new PropertySource(curArgType);
		} else {
			curArg.setCurSourceType(curArgType);
		}
	}

	@Override
	public Class<?> getCurArgType() {
		if (curArg == null) {
			return Void.class;
		} else {
			// Returns Void.class rather than null to signal that there is no argument type.
			return (curArg.getCurSourceType() == null) ? Void.class : curArg.getCurSourceType();
		}
	}

	@Override
	public void pushArgState() {
		// With no argument yet, an empty one is created instead of pushed. The matching
		// popArgState then finds no saved state and resets it, so the pair still leaves it empty.
		if (curArg == null) {
			curArg = new PropertySource();
		} else {
			curArg.pushState();
		}
	}

	@Override
	public void popArgState() {
		// Needs curArg to exist, which a prior pushArgState, setCurArg or setCurArgType provides.
		curArg.popState();
	}

	@Override
	public void pushState() {
		State st;
		// Reuses a freed node when one is available; otherwise the getStateInstance hook allocates
		// one, which lets a subclass supply a larger State.
		if (unusedstates == null) {
			st = getStateInstance();
		} else {
			st = unusedstates;
			unusedstates = st.previous;
		}
		populateState(st);
		st.previous = states;
		states = st;
	}

	@Override
	public void popState() {
		if (states != null) {
			restoreState(states);
			State st = states;
			states = states.previous;
			st.previous = unusedstates;
			unusedstates = st;
		} else {
			// Popping an empty stack resets to no source and no type, and clears the base as well.
			reset(null, null);
		}
	}

	@Override
	public boolean hasSavedState() {
		return states != null;
	}

	/**
	 * A subclass that saves extra fields overrides this together with populateState and
	 * restoreState, because both receive nodes made here.
	 */
	protected State getStateInstance() {
		return new State();
	}

	protected void populateState(State state) {
		state.curSource = curSource;
		state.curSourceType = curSourceType;
	}

	protected void restoreState(State state) {
		curSource = state.curSource;
		curSourceType = state.curSourceType;
	}

	/**
	 * Saves only the current object and type; the base source and the argument are not included.
	 */
	protected static class State {
		private Object curSource;

		private Class<?> curSourceType;

		private State previous;
	}

	private static void checkLicence() {
		// A non-positive expiry turns the check off; otherwise loading fails once the current time
		// is past it.
		if (__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}

}
