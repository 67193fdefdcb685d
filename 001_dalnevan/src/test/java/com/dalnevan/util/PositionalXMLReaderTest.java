/*
 * Checks that reading a one-element XML document from a string, keeping positions, ends in the
 * licence refusal when no licence file is present.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Positional XML reading is checked.
 */
public class PositionalXMLReaderTest {

    @Test
    public void xmlReadingIsRefusedWithoutLicence() {
        assertRefused(() -> PositionalXMLReader.readXML(new InputSource(new StringReader("<a/>"))));
    }
}
