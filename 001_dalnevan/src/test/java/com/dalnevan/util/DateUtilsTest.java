/*
 * Checks that getting the default date utilities instance ends in the licence refusal when no
 * licence file exists.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * The date utilities are checked.
 */
public class DateUtilsTest {

    @Test
    public void dateUtilitiesAreRefusedWithoutLicence() {
        assertRefused(DateUtils::getDefaultInstance);
    }
}
