package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A licence file named by mrules.licence.file and found on the file system, but not validly
 * signed, is refused as invalid.
 */
public class LicenceHelperInvalidTest {

    @Test
    public void unsignedLicenceFileIsRefused() throws IOException {
        final File file = File.createTempFile("unsigned", ".licence");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("# not signed\nHolder|2|FMK||0|Description\nAAAA\n".getBytes("UTF-8"));
        }
        System.setProperty("mrules.licence.file", file.getAbsolutePath());
        assertRefused(Messages.MRE_LICENCE_INVALID, () -> LicenceHelper.isModuleLicenced("FMK"));
    }
}
