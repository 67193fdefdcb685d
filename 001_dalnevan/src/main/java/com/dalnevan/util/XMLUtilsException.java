package com.dalnevan.util;

/**
 * Exception class for XML utilities, optionally carrying the line number where the error occured.
 *
 */
public class XMLUtilsException extends UtilsException
{
    private static final long serialVersionUID = 6360080651868244190L;
    /**
     * null whenever the exception was built without a line number.
     */
    private final Integer line;

    /**
     * Exception générique pour les couches applicatives
     *
     * @param messageInfo
     *            La clé de l'erreur
     */
    public XMLUtilsException(MessageInfo messageInfo)
    {
        super(messageInfo);
        this.line = null;
    }

    /**
     * Exception générique pour les couches applicatives
     *
     * @param messageInfo
     *            La clé de l'erreur
     * @param line
     *            The line number where the error occured
     */
    public XMLUtilsException(MessageInfo messageInfo,Integer line)
    {
        // messageInfo must be non-null here because addLineNumber is called on it.
        super(messageInfo.addLineNumber(line));
        this.line = line;
    }

    /**
     * Exception générique pour les couches applicatives
     *
     * @param messageInfo
     *            La clé de l'erreur
     * @param cause The original cause exception
     */
    public XMLUtilsException(MessageInfo messageInfo, Throwable cause)
    {
        super(messageInfo, cause);
        this.line = null;
    }

    /**
     * Exception générique pour les couches applicatives
     *
     * @param messageInfo
     *            La clé de l'erreur
     * @param line
     *            The line number where the error occured
     * @param cause The original cause exception
     */
    public XMLUtilsException(MessageInfo messageInfo,Integer line,Throwable cause)
    {
        super(messageInfo.addLineNumber(line),cause);
        this.line = line;
    }

    /**
     * Exception générique pour les couches applicatives
     *
     * @param cause
     *            La source de l'erreur
     */
    public XMLUtilsException(UtilsException cause)
    {
        // Reuses the cause's MessageInfo, so the message matches the wrapped exception's, and no
        // line is recorded.
        this(cause.getMessageInfo(), cause);
    }

    /**
     * Exception générique pour les couches applicatives
     *
     * @param cause
     *            La source de l'erreur
     * @param line
     *            The line number where the error occured
     */
    public XMLUtilsException(UtilsException cause,Integer line)
    {
        // The line number is added to the MessageInfo taken from cause, not to a new one.
        this(cause.getMessageInfo(), line, cause);
    }


    /**
     * Returns the line number where the exception occured
     *
     * @return the line number
     */
    public Integer getLine()
    {
        return line;
    }

}
