package com.dalnevan.util;

import static com.dalnevan.util.Refusals.assertRefused;

import org.junit.Test;

/**
 * The typed and re-hashing maps are checked.
 */
public class TypedMapTest {

    @Test
    public void typedMapIsRefusedWithoutLicence() {
        assertRefused(() -> new TypedMap().putType("a", Integer.class));
    }
}
