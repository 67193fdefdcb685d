/*
 * Checks that rounding a decimal with a Rounder built from 2 ends in the licence refusal when no
 * licence file is found.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Rounding is checked.
 */
public class RounderTest {

    @Test
    public void roundingIsRefusedWithoutLicence() {
        assertRefused(() -> new Rounder(2).round(new BigDecimal("1.005")));
    }
}
