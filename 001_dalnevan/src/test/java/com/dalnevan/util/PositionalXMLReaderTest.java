package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Job 10: positional XML reading is checked.
 */
public class PositionalXMLReaderTest {

    @Test
    public void xmlReadingIsRefusedWithoutLicence() {
        assertRefused(() -> PositionalXMLReader.readXML(new InputSource(new StringReader("<a/>"))));
    }
}
