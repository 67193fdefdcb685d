package com.dalnevan.util.property;

import static com.dalnevan.util.Refusals.assertRefused;

import java.util.Collections;

import org.junit.Test;

/**
 * Reading a bean property by a path expression is checked.
 */
public class PropertyUtilsTest {

    @Test
    public void propertyReadIsRefusedWithoutLicence() {
        assertRefused(() -> PropertyUtils.get(Collections.singletonMap("a", "b"), "a"));
    }
}
