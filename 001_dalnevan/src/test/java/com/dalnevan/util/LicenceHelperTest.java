package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * With no licence file on the class path or the file system, the check refuses.
 */
public class LicenceHelperTest {

    @Test
    public void noLicenceFileIsRefused() {
        assertRefused(Messages.MRE_LICENCE_NONE, () -> LicenceHelper.isModuleLicenced("FMK"));
    }
}
