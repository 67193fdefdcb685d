package com.dalnevan.util;

import java.io.Serializable;

/**
 * Message information class, containing message and code.
 * 
 */
public class MessageInfo implements Serializable {

  /** default serial version. */
  private static final long serialVersionUID = -3619468980210840479L;

  
  /** corresponding message code. */
  private final MessageCode messageCode;

  /** final message. */
  private String message;

  /**
   * Instantiates a new message info.
   * 
   * @param messageCode1
   *          message code
   */
  public MessageInfo(final MessageCode messageCode1) {
    // The text is resolved once, here, from the code; a null code throws NullPointerException
    // before any field is set.
    this(messageCode1.getMessage(), messageCode1);
  }

  /**
   * Instantiates a new message info.
   * 
   * @param messageCode1
   *          message code
   * @param replacement
   *          replacement information for parameter 1
   */
  public MessageInfo(final MessageCode messageCode1, final Object replacement) {
    // With a single argument Java picks this overload over the varargs one, so the replacement is
    // never wrapped in an array here.
    this(messageCode1.getMessage(replacement), messageCode1);
  }

  /**
   * Instantiates a new message info.
   * 
   * @param messageCode1
   *          message code
   * @param replacement1
   *          replacement information for parameter 1
   * @param replacement2
   *          replacement information for parameter 2
   */
  public MessageInfo(final MessageCode messageCode1, final Object replacement1,
      final Object replacement2) {
    this(messageCode1.getMessage(replacement1, replacement2), messageCode1);
  }

  /**
   * Instantiates a new message info.
   * 
   * @param messageCode1
   *          message code
   * @param replacement1
   *          replacement information for parameter 1
   * @param replacement2
   *          replacement information for parameter 2
   * @param replacement3
   *          replacement information for parameter 3
   */
  public MessageInfo(final MessageCode messageCode1, final Object replacement1,
      final Object replacement2, final Object replacement3) {
    this(messageCode1.getMessage(replacement1, replacement2, replacement3),
        messageCode1);
  }

  /**
   * Instantiates a new message info.
   * 
   * @param messageCode1
   *          message code
   * @param replacements
   *          replacement information for all parameters
   */
  public MessageInfo(final MessageCode messageCode1,
      final Object... replacements) {
    // Reached with no replacement, with more than three, or with an explicit array.
    this(messageCode1.getMessage(replacements), messageCode1);
  }

  /**
   * Instantiates a new message info.
   * 
   * @param message1
   *          message
   * @param messageCode1
   *          code corresponding to this message
   */
  private MessageInfo(final String message1, final MessageCode messageCode1) {
    // Kept private so every message comes from a code; message is not final because the add
    // methods prefix it.
    messageCode = messageCode1;
    message = message1;
  }

  // -------------- Public methods -------------- //

  /**
   * Get message code.
   * 
   * @return message code
   */
  public MessageCode getMessageCode() {
    return messageCode;
  }

  /**
   * Get message.
   * 
   * @return message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Add the line number to the message.
   * 
   * @param lineNumber
   *          line number, if null, nothing is done
   * @return fluent mode
   */
  public MessageInfo addLineNumber(final Integer lineNumber) {
    if (lineNumber != null) {
      // Modifies this instance in place, so calling twice prefixes twice: 12 then 12 gives "Line
      // 12: Line 12: Bad value".
      message = "Line " + lineNumber + ": " + message;
    }
    return this;
  }

  /**
   * Add the line number to the message.
   * 
   * @param lineNumber
   *          line number, if null, nothing is done
   * @param columnNumber
   *          column number, if no line number, nothing is done
   * @return fluent mode
   */
  public MessageInfo addLineAndColumnNumbers(final Integer lineNumber,
      final Integer columnNumber) {
    if (lineNumber != null) {
      // The column is not checked: line 12 with a null column gives "Line 12, column null: Bad
      // value".
      message = "Line " + lineNumber + ", column " + columnNumber + ": "
          + message;
    }
    return this;
  }
}
