package com.dalnevan.util.commons;

import static com.dalnevan.util.Refusals.assertRefused;

import java.util.Collections;

import org.junit.Test;

/**
 * The commons-beanutils bridge is free, and reaches the checked property access.
 */
public class MBeanUtilsBeanTest {

    @Test
    public void bridgeReachesTheRefusalWithoutLicence() {
        assertRefused(() -> new MBeanUtilsBean().getProperty(Collections.singletonMap("a", "b"), "a"));
    }
}
