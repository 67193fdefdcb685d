/*
 * Declares the message code for native-property compilation failures and binds it on class load
 * through MessageCode.initMessages.
 */
package com.dalnevan.util.extensions.nativeproperty;

import com.dalnevan.util.MessageCode;
import com.dalnevan.util.UtilsException;

/**
 * Messages for the native properties extensions.
 */
public final class Messages {
    /**
     * Error while compiling native property class.
     */
    public static final MessageCode ADD_NATIVE_COMPILATION_FAILED = new MessageCode.MessageCodeFromField();

    static {
        try {
            MessageCode.initMessages(Messages.class, "com/dalnevan/util/extensions/nativeproperty/MessageCode", "massa.extensions.nativeproperty");
        } catch (final UtilsException e) {
            // Failed message loading aborts class initialization, so later uses of Messages fail
            // with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Constructor.
     */
    private Messages() {
    }
}
