/*
 * Checks that asking whether a given security manager class is registered ends in the licence
 * refusal without a licence file.
 */
package com.dalnevan.util.security;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * The security managers are checked.
 */
public class MRulesSecurityManagersTest {

    @Test
    public void securityManagersAreRefusedWithoutLicence() {
        assertRefused(() -> MRulesSecurityManagers.hasManager(MRulesUtilsSecurityManager.class));
    }
}
