/*
 * Checks that dumping a one-element list to a string ends in the licence refusal when no licence
 * file is found.
 */
package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import java.util.Collections;

import org.junit.Test;

/**
 * Dumping an object graph is checked.
 */
public class ObjOutTest {

    @Test
    public void dumpIsRefusedWithoutLicence() {
        assertRefused(() -> ObjOut.toString(Collections.singletonList("a")));
    }
}
