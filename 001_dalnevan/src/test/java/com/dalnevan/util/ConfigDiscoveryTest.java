/*
 * Checks that loading the discovered configuration ends in the licence refusal when no licence
 * file is found.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * Discovering the configuration is checked.
 */
public class ConfigDiscoveryTest {

    @Test
    public void discoveryIsRefusedWithoutLicence() {
        assertRefused(ConfigDiscovery::load);
    }
}
