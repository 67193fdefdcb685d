package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;

/**
 * RuntimeException Wrapper of UtilsException. 
 */
public class RuntimeUtilsException extends RuntimeException {
	private static final long serialVersionUID = 1362728815713285851L;

	/**
	 * Constructor of RuntimeUtilsException with a given UtilsException as cause.
	 * @param ue The UtilsException that is the cause.
	 */
	public RuntimeUtilsException(final UtilsException ue) {
		// Copies the wrapped exception's message so both report the same text.
		super(ue.getMessage(), ue);
	}

	/**
	 * Constructor of RuntimeUtilsException with a given message and cause.
	 * @param message The message.
	 * @param cause The original Exception causing the conversion.
	 */
	public RuntimeUtilsException(final String message, final Exception cause) {
		super(message, cause);
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getCause()
	 */
	@Override
	public Exception getCause() {
		return (Exception) super.getCause();
	}
}
