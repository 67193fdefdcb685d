/*
 * Checks that reading from the look-ahead reader over a string holding a comment ends in the
 * licence refusal when no licence file exists.
 */
package com.dalnevan.util.io;

import static com.dalnevan.util.Refusals.assertRefused;

import com.dalnevan.util.AdvancedReader;

import java.io.StringReader;

import org.junit.Test;

/**
 * The look-ahead reader is checked.
 */
public class AdvancedReaderTest {

    @Test
    public void readerIsRefusedWithoutLicence() {
        assertRefused(() -> new AdvancedReader(new StringReader("a # comment")).read());
    }
}
