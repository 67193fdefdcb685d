/*
 * Checks, in one test, that Jdk7PathConverter is declared as a "converter" and that converting a
 * string to Path through the default ConvertUtils instance is refused.
 */
package com.dalnevan.util.extensions.jdk7.convert;

import static com.dalnevan.util.Refusals.assertRefused;
import static com.dalnevan.util.Registrations.assertDeclared;

import com.dalnevan.util.convert.ConvertUtils;

import java.nio.file.Path;

import org.junit.Test;

/**
 * The Path converter, registered by this part's mrules-utils.xml, is checked.
 */
public class Jdk7PathConverterTest {

    @Test
    public void pathConversionIsRegisteredAndRefusedWithoutLicence() throws Exception {
        assertDeclared("converter", Jdk7PathConverter.class);
        // The conversion sits in a lambda so that it runs inside assertRefused.
        assertRefused(() -> ConvertUtils.getDefaultInstance().convert(Path.class, "a/b"));
    }
}
