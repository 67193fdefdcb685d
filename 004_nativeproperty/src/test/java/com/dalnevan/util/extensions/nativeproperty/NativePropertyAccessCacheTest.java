package com.dalnevan.util.extensions.nativeproperty;

import static com.dalnevan.util.Refusals.assertRefused;
import static com.dalnevan.util.Registrations.assertDeclared;

import org.junit.Test;

/**
 * The compiled property access, registered by this part's mrules-utils.xml, builds its
 * accessors on the checked reflection accessors.
 */
public class NativePropertyAccessCacheTest {

    /** A bean with a public getter, which gets a compiled accessor. */
    public static class Bean {
        public String getName() {
            return "name";
        }
    }

    @Test
    public void compiledAccessIsRegisteredAndRefusedWithoutLicence() throws Exception {
        assertDeclared("propertyAccessCache", NativePropertyAccessCache.class);
        assertRefused(() -> NativePropertyAccessCache.getInstance().getReadMethod(Bean.class, "name", Void.class));
    }
}
