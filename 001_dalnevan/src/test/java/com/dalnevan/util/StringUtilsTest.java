/*
 * Checks that even the empty-string test in StringUtils ends in the licence refusal without a
 * licence file.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * The string utilities are checked.
 */
public class StringUtilsTest {

    @Test
    public void stringUtilitiesAreRefusedWithoutLicence() {
        assertRefused(() -> StringUtils.isEmpty(""));
    }
}
