/*
 * Tests message codes that take their names from the static fields holding them and their text
 * from a resource bundle, then format arguments into that text. A class's codes must be
 * initialised from a bundle before their names or messages are read, and a code with no key in the
 * bundle makes initialisation throw. The tests also check that every field of Messages has a
 * message. They show how UtilsException picks its message: the formatted code, the cause's message
 * when the code's text is empty, or N/A when there is neither.
 */
package com.dalnevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dalnevan.util.commons.RuntimeUtilsException;

import java.lang.reflect.Field;
import java.util.MissingResourceException;

import org.junit.Test;

/**
 * Message codes declared as fields, their messages loaded from a bundle and formatted.
 */
public class MessageCodeTest {

    /** Codes loaded from TestMessages.properties. */
    public static final class Codes {
        /**
         * After initMessages runs over this class, the code's name is GREETING, taken from this
         * field.
         */
        public static final MessageCode GREETING = new MessageCode.MessageCodeFromField();
    }

    /** A code without a key in the bundle. */
    public static final class Missing {
        public static final MessageCode ABSENT = new MessageCode.MessageCodeFromField();
    }

    @Test
    public void declaresAndFormatsCodesFromABundle() throws Exception {
        // initMessages must run before the code's name or message is read.
        MessageCode.initMessages(Codes.class, "com/dalnevan/util/TestMessages", "test");
        assertEquals("GREETING", Codes.GREETING.name());
        // The arguments fill the bundle text's placeholders in order, here Ann and 7.
        assertEquals("Hello Ann, you are 7.", new MessageInfo(Codes.GREETING, "Ann", 7).getMessage());
        // ABSENT has no matching key under the given prefix, so initialisation throws
        // MissingResourceException.
        assertThrows(MissingResourceException.class,
                () -> MessageCode.initMessages(Missing.class, "com/dalnevan/util/TestMessages", "test."));
    }

    @Test
    public void everyCodeOfTheLibraryHasItsMessage() throws Exception {
        // Every public field of Messages must hold a code whose name equals the field name and
        // whose message is present.
        for (Field field : Messages.class.getFields()) {
            final MessageCode code = (MessageCode) field.get(null);
            assertEquals(field.getName(), code.name());
            assertNotNull(field.getName(), code.getMessage());
        }
        // Arguments are formatted as given: the class name as a string, the value quoted, and the
        // Class through its toString, which adds the word class.
        assertEquals("Impossible to convert the java.lang.String value 'x' to class java.lang.Integer.",
                new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, String.class.getName(), "x", Integer.class).getMessage());
    }

    @Test
    public void exceptionsCarryTheMessageOrTheirCauses() {
        final MessageInfo info = new MessageInfo(Messages.XML_EXPECTED_ATTR, "priority").addLineAndColumnNumbers(3, 9);
        assertEquals("Line 3, column 9: The attribute priority is expected.", new UtilsException(info).getMessage());
        // A code with empty text makes the exception fall back to its cause's message, or to N/A
        // when there is no cause.
        final MessageInfo empty = new MessageInfo(new MessageCode.DynamicMessageCode("EMPTY", ""));
        assertEquals("cause", new UtilsException(empty, new IllegalStateException("cause")).getMessage());
        assertEquals("N/A", new UtilsException(empty).getMessage());
        final UtilsException wrapped = new UtilsException(info);
        // The cause of RuntimeUtilsException is the very exception it wraps.
        assertSame(wrapped, new RuntimeUtilsException(wrapped).getCause());
        // A dynamic code carries its own pattern, so 2 fills {0} without a bundle.
        assertEquals("Dynamic 2", new MessageInfo(new MessageCode.DynamicMessageCode("DYN", "Dynamic {0}"), 2).getMessage());
    }
}
