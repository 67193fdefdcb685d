package com.dalnevan.util.convert;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * Converting a value with the registered converters is checked.
 */
public class ConvertUtilsTest {

    @Test
    public void conversionIsRefusedWithoutLicence() {
        assertRefused(() -> ConvertUtils.getDefaultInstance().convert(Integer.class, "42"));
    }
}
