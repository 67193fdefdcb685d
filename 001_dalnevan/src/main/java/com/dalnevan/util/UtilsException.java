package com.dalnevan.util;

/**
 * Exception générique pour les couches traitement
 *
 * @see #UtilsException(MessageInfo)
 */
public class UtilsException extends Exception
{
    private static final long serialVersionUID = -5300272153116948724L;

    private final MessageInfo messageInfo;

    /**
     * Copy constructor
     *
     * @param e
     */
    @SuppressWarnings("javadoc")
    public UtilsException(UtilsException e)
    {
        // Keeps the same MessageInfo and chains the original as cause, so both report the same
        // message.
        this(e.messageInfo, e);
    }

    /**
     * Exception déportant pour traitement le code de l'exception, les erreurs checkées, etc.
     *
     * @param messageInfo
     *            encapsulant le code {@link MessageCode} et ses différentes {@link MessageParam}.
     */
    public UtilsException(MessageInfo messageInfo)
    {
        this(messageInfo, null);
    }

    /**
     * Exception déportant pour traitement le code de l'exception, les erreurs checkées, etc.
     *
     * @param messageInfo
     *            encapsulant le code {@link MessageCode} et ses différentes {@link MessageParam}.
     * @param cause
     *            L'exception source.
     */
    @SuppressWarnings("javadoc")
    public UtilsException(MessageInfo messageInfo, Throwable cause)
    {
        // The message is fixed here at construction; later changes to messageInfo do not alter
        // getMessage().
        super(computeMessage(messageInfo, cause), cause);
        this.messageInfo = messageInfo;
    }

    /**
     * Construit une exception avec un code et un message.
     *
     * @see MessageInfo
     */
    @SuppressWarnings("javadoc")
    public UtilsException(String messageCode, String message)
    {
        this(new MessageInfo(new MessageCode.DynamicMessageCode(messageCode, message)));
    }

    /**
     * Construit une exception avec un code, un message et une cause.
     *
     * @see MessageInfo
     */
    @SuppressWarnings("javadoc")
    public UtilsException(String messageCode, String message, Throwable cause)
    {
        this(new MessageInfo(new MessageCode.DynamicMessageCode(messageCode, message)), cause);
    }

    /**
     * Computes the exception message from the message info, falling back on the cause.
     */
    public static String computeMessage(MessageInfo messageInfo, Throwable cause) {
        String msg = null;
        // A null messageInfo is allowed and falls through to the cause.
        if(messageInfo != null) msg = messageInfo.getMessage();
        if(msg == null || msg.length() == 0) {
            // If the cause itself has no message, the result is null, not "N/A"; "N/A" is used
            // only when there is no cause.
            if(cause != null) msg = cause.getLocalizedMessage();
            else msg = "N/A";
        }
        return msg;
    }

    /**
     * @return the internal {@link MessageInfo}
     */
    @SuppressWarnings("javadoc")
    public MessageInfo getMessageInfo()
    {
        return messageInfo;
    }

}
