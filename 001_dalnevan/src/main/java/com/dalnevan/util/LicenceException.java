/*
 * An unchecked exception that carries a MessageInfo. Every constructor chains into the
 * (MessageInfo, Exception) one, which derives the exception text through UtilsException and logs
 * it as fatal.
 */
package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;

public class LicenceException extends RuntimeException
{
	private static final long serialVersionUID = -5300272153116948724L;

	private static final Log LOG = LogFactory.getLog(LicenceException.class.getName());

	private final MessageInfo messageInfo;

	public LicenceException(LicenceException src)
	{
		// Reuses the source's MessageInfo and keeps the source as the cause.
		this(src.messageInfo, src);
	}

	public LicenceException(MessageInfo messageInfo)
	{
		this(messageInfo, null);
	}

	public LicenceException(String messageCode, String defaultMessage)
	{
		this(new MessageInfo(new MessageCode.DynamicMessageCode(messageCode, defaultMessage)));
	}

	public LicenceException(String messageCode, String defaultMessage, Exception cause)
	{
		this(new MessageInfo(new MessageCode.DynamicMessageCode(messageCode, defaultMessage)), cause);
	}

	public LicenceException(MessageInfo messageInfo, Exception cause)
	{
		super(UtilsException.computeMessage(messageInfo, cause), cause);
		this.messageInfo = messageInfo;

		// This runs on every construction, so wrapping an existing LicenceException logs a second
		// fatal entry.
		LOG.fatal(this.messageInfo.getMessage(), this);
	}

	public MessageInfo getMessageInfo()
	{
		return messageInfo;
	}
}
