/*
 * Checks, in one test, that Jdk8DateTimeConverter is declared as a "converter" and that converting
 * an ISO date string to LocalDate through the default ConvertUtils instance is refused.
 */
package com.dalnevan.util.extensions.jdk8.convert;

import static com.dalnevan.util.Refusals.assertRefused;
import static com.dalnevan.util.Registrations.assertDeclared;

import com.dalnevan.util.convert.ConvertUtils;

import java.time.LocalDate;

import org.junit.Test;

/**
 * The java.time converter, registered by this part's mrules-utils.xml, is checked.
 */
public class Jdk8DateTimeConverterTest {

    @Test
    public void dateTimeConversionIsRegisteredAndRefusedWithoutLicence() throws Exception {
        assertDeclared("converter", Jdk8DateTimeConverter.class);
        // The conversion sits in a lambda so that it runs inside assertRefused.
        assertRefused(() -> ConvertUtils.getDefaultInstance().convert(LocalDate.class, "2026-12-17"));
    }
}
